/*
 * Opens a plain TCP socket to the target, directly or through an HTTP proxy with CONNECT, then
 * sends a payload built from a template and reads one response header. Placeholders in the
 * template are expanded, [split] divides it into parts that are each followed by reading a
 * response, and an empty template becomes a CONNECT request. Setters must be called before
 * connect.
 */
package app.fast.ssh.core.connection;

import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.core.connection.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPTunnelConnection implements Connection
{
	protected Socket socket;
	private final String targetHost;
	private final int targetPort;
	private ConnectionEventListener connectionEventListener;
	private SocketProtector socketProtector;
	private String proxyHost;
	private int proxyPort = 0;
	private String customPayload = "";

	public TCPTunnelConnection(String targetHost, int targetPort)
	{
		this.targetHost = targetHost;
		this.targetPort = targetPort;
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (Exception ignored)
		{
		}
	}

	public void connect() throws IOException
	{
		connect(30000);
	}

	public void connect(int timeout) throws IOException
	{
		socket = new Socket();
		socket.bind(new InetSocketAddress(0));
		if (socketProtector != null)
			socketProtector.protect(socket);
		
		// Without a proxy, the proxy fields are overwritten with the target, so one connect call
		// dials either kind.
		boolean useProxy = (proxyHost != null && !proxyHost.equals(""));
		
		if (!useProxy)
		{
			proxyHost = targetHost;
			proxyPort = targetPort;
		}
		socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);

		if (connectionEventListener != null)
			connectionEventListener.onSocketConnected();

		// Through a proxy, CONNECT is answered first, and the payload then travels inside the
		// tunnel.
		if (useProxy)
		{
			String request = String.format("CONNECT %s:%s HTTP/1.1\r\n\r\n", targetHost, targetPort);
			
			socket.getOutputStream().write(request.getBytes());
			int code = StreamReader.readProxyResponseCode(socket.getInputStream());
			if (code == 200)
			{
				VpnStatus.logDebug("Proxy Response Code: " + code);
			}
			else
			{
				throw new IOException("Proxy returned error code: " + code);
			}
		}
		
		// expand payload placeholders
		String payload = customPayload.replace("[host]", targetHost); // host
		payload = payload.replace("[port]", targetPort + ""); // port
		payload = payload.replace("[host_port]", targetHost + ":" + targetPort); // host:port
		String ua = System.getProperty("http.agent");
		payload = payload.replace("[ua]", ua == null ? "Fast SSH":ua); // user agent
		payload = payload.replace("[cr]", "\r"); //carriage return
		payload = payload.replace("[lf]", "\n"); //line feed
		payload = payload.replace("[crlf]", "\r\n"); //carriage return + line feed
		payload = payload.replace("[lfcr]", "\n\r"); //line feed + carriage return
		
		// Without a proxy, this default CONNECT goes straight to the target.
		if (payload.equals(""))
		{
			// default proxy request
			payload = String.format("CONNECT %s:%s HTTP/1.1\r\n\r\n", targetHost, targetPort);
		}

		// Example: "A[split]B[split]C" sends A, reads a response, sends B, reads a response, and
		// leaves C to be sent below.
		if (payload.contains("[split]"))
		{
			String[] payloads = payload.split("\\[split]");
			for (int i=0; i<payloads.length-1; i++)
			{
				socket.getOutputStream().write(payloads[i].getBytes());
				socket.getOutputStream().flush();
				StreamReader.readResponse(socket.getInputStream()); // skip response
			}
			payload = payloads[payloads.length-1]; // last payload
		}

		// Tx stats count only the last part; the split parts sent earlier are not counted.
		socket.getOutputStream().write(payload.getBytes());
		VpnStatus.updateByteTx(payload.getBytes().length); // update tx stats
		
		// Only the header is read, and its status is not checked before returning.
		String responseHeader = StreamReader.readHeader(socket.getInputStream());
		VpnStatus.updateByteRx(responseHeader.getBytes().length); // count response header bytes
	}

	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	public Socket getSocket()
	{
		return socket;
	}

	public void setConnectionEventListener(ConnectionEventListener listener)
	{
		connectionEventListener = listener;
	}

	public void setCustomPayload(String payload)
	{
		customPayload = payload;
	}

	@Override
	public void setProxy(String host, int port)
	{
		proxyHost = host;
		proxyPort = port;
	}
	
	public void setSocketProtector(SocketProtector socketProtector)
	{
		this.socketProtector = socketProtector;
	}
}
