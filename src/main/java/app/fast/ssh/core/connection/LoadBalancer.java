/*
 * Picks the next server address for the profile's node from a server list shared by all instances,
 * and fetches that list from the primary host when it is empty or used up. getHost reads the
 * static list and the per-node index; when they run out, renewList opens a ConnectionProvider to
 * the primary host, sends an init packet through write, checks the reply through read, requests
 * the list with interact, stores it and closes. Outgoing packets are padded to 8-byte blocks, and
 * replies are read as one block holding the length, followed by the body. needRenew and rewind let
 * callers test whether the list is exhausted or step back one entry.
 */
package app.fast.ssh.core.connection;

import app.fast.ssh.HomeFragment;
import app.fast.ssh.TimerConf;
import app.fast.ssh.core.Buffer;
import app.fast.ssh.core.Packet;
import app.fast.ssh.core.VpnProfile;
import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.core.connection.util.StreamReader;
import app.fast.ssh.util.AESEncryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadBalancer implements Connection
{
	/**
	 * Upper bound for a reply's declared length; read rejects anything larger, or smaller than 5,
	 * as corrupt.
	 */
	private static final int PACKET_MAX_SIZE = 262144;
	private static final int MSG_INIT_TUNNEL = 1;
	private static final int MSG_INIT_TUNNEL_OK = 2;
	private static final int MSG_GET_SERVERS = 4;
	private static final int MSG_SERVER_LIST = 5;
	/**
	 * Block size: write pads packets to a multiple of it, and read fetches one block first, then
	 * requires the rest to be whole blocks.
	 */
	private static final int cipherSize = 8;
	/**
	 * These three statics hold the primary host the cached list came from, the list itself (node
	 * name to array of hosts) and the next index for each node; every instance shares them.
	 */
	private static String mLastHost = "";
	private static JSONObject mServerList = new JSONObject();
	private static JSONObject mIndexList = new JSONObject();
	private final VpnProfile vpnProfile;
	private InputStream connectionInputStream;
	private OutputStream connectionOutputStream;
	private ConnectionProvider connectionProvider;
	/**
	 * Realm host captured on first use in getHost, so later calls set the same primary host.
	 */
	private String tempHost = "";

	public LoadBalancer(VpnProfile profile)
	{
		vpnProfile = profile;
		connectionProvider = new ConnectionProvider(vpnProfile);
	}
	
	/**
	 * Sends MSG_INIT_TUNNEL with an encrypted JSON of node and profile, then requires the reply
	 * command to be MSG_INIT_TUNNEL_OK; renewList runs it before interact on the same streams.
	 */
	private void authenticateStream() throws Exception
	{
		Buffer buffer = new Buffer();
		Packet packet = new Packet(buffer);
		packet.reset();
		buffer.putByte((byte)MSG_INIT_TUNNEL);
		JSONObject json = new JSONObject();
		json.put("primary_node", vpnProfile.primaryNode());
		json.put("connection_profile", vpnProfile.toString());
		json.put("sdk31",true);
		String finalText=AESEncryption.encrypt(json.toString(),"REPLACE_WITH_KEY");
		buffer.putString(finalText);
		write(packet);
		Buffer bufferInit = new Buffer();
		read(bufferInit);
		// Masking with 0xff turns the signed byte into 0..255 so it compares with the positive
		// constants.
		int authReply  = (bufferInit.getCommand() & 0xff) ;
		if (authReply != MSG_INIT_TUNNEL_OK)
			throw new IOException("Tunnel: bad status");
	}

	/**
	 * Requests the list and returns the decrypted JSON text; when that text has server_conf and
	 * timer_conf, it also publishes the timer settings to HomeFragment.GlobalTimerConf and returns
	 * only the server_conf object.
	 */
	private String interact() throws Exception
	{
		Buffer buffer = new Buffer();
		Packet packet = new Packet(buffer);
		packet.reset();

		buffer.putByte((byte)MSG_GET_SERVERS);
		JSONObject json = new JSONObject();
		json.put("receive_timer_conf", "true");		
		buffer.putString(json.toString());
		write(packet);

		Buffer bufferServerList = new Buffer();
		read(bufferServerList);

		int replyCommand = (bufferServerList.getCommand() & 0xff) ;

		if (replyCommand != MSG_SERVER_LIST)
			throw new IOException("Tunnel: bad reply");

		// skip header fields
		bufferServerList.getInt();
		bufferServerList.getByte(); 
		bufferServerList.getByte();
		
		byte[] data =  bufferServerList.getString();

		String text=AESEncryption.decrypt(new String(data),"REPLACE_WITH_KEY");
		try {
			JSONObject jsonObject = new JSONObject(text);
			JSONObject server_conf = jsonObject.getJSONObject("server_conf");
			JSONObject timer_conf = jsonObject.getJSONObject("timer_conf");
			String action_text = timer_conf.getString("action_text");
			String message_text= timer_conf.getString("message_text");
			String button_text = timer_conf.getString("button_text");
			int max_hours = timer_conf.getInt("max_hours");
			int per_hours = timer_conf.getInt("per_hours");
			int cool_min = timer_conf.getInt("cool_min");
			HomeFragment.GlobalTimerConf=new TimerConf(action_text,message_text,button_text,max_hours,per_hours,cool_min);
			text = server_conf.toString();
		}catch (Exception e){
			VpnStatus.logDebug(e.getMessage());
		}
		return text;
	}

	/**
	 * Reads one framed reply; the first four bytes are a big-endian length counting the bytes
	 * after the length field.
	 */
	private Buffer read(Buffer buffer) throws Exception
	{
		buffer.reset();
		
		// read the first 8-byte block, which holds the packet length
		StreamReader.readIntoByte(connectionInputStream, buffer.buffer, buffer.index, cipherSize);
		VpnStatus.updateByteRx(cipherSize);
		// update rx stats

		buffer.index += cipherSize;

		// Example: length bytes 00 00 00 14 give 20; four of those bytes already came in the first
		// block, so 20 - (8 - 4) = 16 remain, which is two blocks.
		int packetLength = ((buffer.buffer[0] << 24) & ~0xffffff)
				| ((buffer.buffer[1] << 16) & 0xff0000) | ((buffer.buffer[2] << 8) & 0xff00)
				| ((buffer.buffer[3]) & 0xff); 

		if (packetLength < 5 || packetLength > PACKET_MAX_SIZE)
			throw new IOException("Corrupt packet received");
		
		packetLength -= (cipherSize-4);
					
		// Grows the array, keeping the 8 bytes already read, so the body fits after them.
		if (buffer.index + packetLength > buffer.buffer.length)
		{
			byte[] tmp = new byte[buffer.index + packetLength];
			System.arraycopy(buffer.buffer, 0, tmp, 0, buffer.index);
			buffer.buffer = tmp;
		}

		// A declared length of 21 leaves 17, not a whole number of blocks, and is rejected.
		if(packetLength % cipherSize != 0)
			throw new IOException("Corrupt packet received");
		
		StreamReader.readIntoByte(connectionInputStream, buffer.buffer, buffer.index, packetLength);
		buffer.index += packetLength;
		VpnStatus.updateByteRx(packetLength);
		// update rx stats

		return buffer;
	}

	/**
	 * Always fetches from the primary host, overwriting the server host, and records it in
	 * mLastHost so getHost can clear the cache if the primary host changes later.
	 */
	private void renewList() throws Exception
	{
		vpnProfile.setServerHost(vpnProfile.primaryHost()); // no custom
		connectionProvider = new ConnectionProvider(vpnProfile);
		connectionProvider.connect();
		connectionInputStream = connectionProvider.getInputStream();
		connectionOutputStream = connectionProvider.getOutputStream();
		authenticateStream();
		mServerList = new JSONObject(interact());
		mLastHost = vpnProfile.primaryHost();
		connectionProvider.close();
	}
	
	public static void reset()
	{
		mServerList = new JSONObject();
		mIndexList = new JSONObject();
	}

	/**
	 * Pads first, so the bytes written and counted in tx stats are the padded length.
	 */
	private synchronized void write(Packet packet) throws Exception
	{
		packet.padding(cipherSize);
		connectionOutputStream.write(packet.buffer.buffer, 0, packet.buffer.index);
		connectionOutputStream.flush();
		VpnStatus.updateByteTx(packet.buffer.index);
		// update tx stats
	}

	/**
	 * Each resource is closed on its own; errors, including null streams when renewList never ran,
	 * are ignored.
	 */
	public void close()
	{
		try
		{
			connectionProvider.close();
		}
		catch (Exception ignored)
		{
		}

		try
		{
			connectionInputStream.close();
		}
		catch (Exception ignored)
		{
		}

		try
		{
			connectionOutputStream.close();
		}
		catch (Exception ignored)
		{
		}
	}

	public void connect() throws IOException
	{
		throw new IOException("not implemented!");
	}

	public void connect(int timeout) throws IOException
	{
		throw new IOException("not implemented!");
	}

	/**
	 * Returns the next host for the primary node and advances its index, or returns null after a
	 * user message. Example: with list {"n1":["a","b"]}, the first call returns "a" and stores 1,
	 * the second returns "b" and stores 2, and the third finds 2 not below 2, fetches a new list
	 * and calls itself again.
	 */
	public String getHost() throws Exception
	{
		String node = vpnProfile.primaryNode();
		// In connection mode 3 with the realm host enabled, the primary host is replaced by the
		// realm host before it is compared with mLastHost.
		if (vpnProfile.useRealmHost() && vpnProfile.connectionMode() == 3)
		{
			if(tempHost.equals(""))
				tempHost = vpnProfile.realmHost();

			vpnProfile.setPrimaryHost(tempHost);
		}
		
		// An empty mLastHost means no list has been fetched yet, so nothing is cleared.
		if (!mLastHost.matches("") && !mLastHost.matches(vpnProfile.primaryHost())){ // host selection changed
			reset();
		}
		JSONArray jsonArray = mServerList.optJSONArray(node);
		int index = mIndexList.optInt(node, 0);
		if (index == 0 && jsonArray != null){
			mIndexList.put(node, index);
		}

		// A non-empty list without this node fails at once, without refetching.
		if (jsonArray == null && mServerList.length() != 0){
			VpnStatus.sendMessage("Cannot find selected server");
			return null;
		}

		if (jsonArray != null && index < jsonArray.length())
		{
			mIndexList.put(node, (index+1));
			return jsonArray.getString(index);
		}
		else
		{
			mServerList = new JSONObject();
			mIndexList = new JSONObject();
			renewList();
			// Stops the recursion when even a fresh list has no usable host; otherwise the
			// recursive call returns index 0 of the new array.
			if (needRenew()) // the renewed list has no server for this node either
			{
				VpnStatus.sendMessage("Cannot find selected server");
				return null;
			}
			return getHost();
		}
	}

	public InputStream getInputStream()
	{
		return null;
	}

	public OutputStream getOutputStream()
	{
		return null;
	}

	public Socket getSocket()
	{
		return null;
	}

	/**
	 * True when the node has no array or its index has reached the array's length.
	 */
	public boolean needRenew()
	{
		String node = vpnProfile.primaryNode();
		JSONArray jsonArray = mServerList.optJSONArray(node);
		//doesn't have any
		if(jsonArray == null)
			return true;

		int index = mIndexList.optInt(node, 0);
		if(index >= jsonArray.length())
			return true;
		else
			return false;
	}

	/**
	 * Steps the index back by one, never below 0, so the host getHost returned last is returned
	 * again.
	 */
	public void rewind() throws JSONException
	{
		String node = vpnProfile.primaryNode();
		int index = mIndexList.optInt(node, 0);
		mIndexList.putOpt(node, (index == 0?0:(index-1)));
	}

	public void setConnectionEventListener(ConnectionEventListener listener)
	{
		// Applies only to the provider held now; renewList creates a new one.
		connectionProvider.setConnectionEventListener(listener);
	}

	/**
	 * setProxy and setSocketProtector have no effect here.
	 */
	@Override
	public void setProxy(String host, int port)
	{ }
	
	@Override
	public void setSocketProtector(SocketProtector socketProtector)
	{ }
}
