/*
 * Opens a TLS socket through Conscrypt, either directly or inside an HTTP CONNECT tunnel through a
 * proxy, with an optional SNI override and an optional upgrade request sent to a realm host.
 * Setters fill the fields and must be called before connect. connect builds the SSL context, opens
 * the raw or proxied socket, sets SNI, runs the handshake, and in realm mode sends a request and
 * requires status 101. After connect, the stream and socket getters return those of the TLS
 * socket.
 */
package app.fast.ssh.core.connection;

import app.fast.ssh.core.InternalSSLSocketFactory;
import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.core.connection.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

public class SSLTunnelConnection implements Connection
{
	/**
	 * Static list shared by all instances; connect reads it only when layering TLS on a proxy
	 * tunnel.
	 */
	public static final ArrayList<String> TLS_VERSIONS = new ArrayList<String>();
	// support for Conscrypt provider
	static
	{
		// Position 1 makes Conscrypt the first provider consulted; connect also requests it by
		// name.
		Security.insertProviderAt(Conscrypt.newProvider(), 1);
	}
	
	private final String targetHost;
	private final int targetPort;
	private ConnectionEventListener connectionEventListener;
	private SocketProtector socketProtector;
	private InternalSSLSocketFactory factory;
	private HttpsURLConnection conn;
	/**
	 * SNI to send; empty means none is set, unless connect substitutes the realm host.
	 */
	private String sniHost = "";
	private SSLSocket connectionSocket;
	private boolean useRealmHost = false;
	private String realmHost = "";
	private boolean preserveSni = false;
	private String customHost;
	private int customPort = 0;
	private String customPayload;
	private String proxyHost = "";
	private int proxyPort = 0;
	private Socket proxySocket;
	
	// custom trust manager, always returns success validations
	private TrustManager[] trustManagers = new TrustManager[] {
		new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] certs, String authType)
			{ }

			public void checkServerTrusted(X509Certificate[] certs, String authType)
			{ }

			public java.security.cert.X509Certificate[] getAcceptedIssuers()
			{
				return null;
			}
		}
	};

	public SSLTunnelConnection(String targetHost, int targetPort)
	{
		this.targetHost = targetHost;
		this.targetPort = targetPort;
	}

	/**
	 * Returns false when no protector is set; connect ignores the result.
	 */
	private boolean protect(Socket socket)
	{
		if (socketProtector != null)
			return socketProtector.protect(socket);

		return false;
	}

	/**
	 * Each close is tried on its own; null fields throw NullPointerException, which is swallowed.
	 */
	public void close()
	{
		try
		{
			conn.disconnect();
		}
		catch (Exception ignored)
		{ }

		try
		{
			connectionSocket.close();
		}
		catch (Exception ignored)
		{ }

		try
		{
			proxySocket.close();
		}
		catch (Exception ignored)
		{ }
	}

	public void connect() throws IOException
	{
		connect(30000);
	}

	public void connect(int timeout) throws IOException
	{
		try
		{
			final SSLContext sslContext = SSLContext.getInstance("TLS", "Conscrypt");
			sslContext.init(null, trustManagers, null);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			
			this.factory = new InternalSSLSocketFactory(factory);
			this.factory.setSocketProtector(socketProtector);

			// In proxy mode a raw socket is bound, protected, connected to the proxy and sent
			// CONNECT; only on a 200 reply is it wrapped in TLS, with autoClose true, so closing
			// the TLS socket also closes the proxy socket.
			if (!proxyHost.equals("")) // payload mode
			{
				proxySocket = new Socket();
				proxySocket.bind(new InetSocketAddress(0));
				protect(proxySocket);
				String request = String.format("CONNECT %s:%s HTTP/1.1\r\n\r\n", targetHost, targetPort);
				
				proxySocket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
				proxySocket.getOutputStream().write(request.getBytes());
				int code = StreamReader.readProxyResponseCode(proxySocket.getInputStream());
				if (code == 200) // Connection established
				{
					VpnStatus.logDebug("Proxy Response Code: " + code);
					
					// layered on the proxy's tunnel, with the TLS versions that Settings chose
					connectionSocket = (SSLSocket) factory.createSocket(proxySocket, targetHost, targetPort, true);
					connectionSocket.setEnabledProtocols(TLS_VERSIONS.toArray(new String[0]));
					protect(connectionSocket);
				}
				else // request rejected
				{
					throw new IOException("Proxy returned error code: " + code);
				}
			}
			else
			{
				// In direct mode the unconnected socket comes from the internal factory and is
				// bound and protected before it connects.
				connectionSocket = (SSLSocket) this.factory.createSocket();
				String[] supportedByAPI = connectionSocket.getSupportedProtocols();
				HashSet<String> supportedSet = new HashSet<>(Arrays.asList(supportedByAPI));
				ArrayList<String> supportedByXray = new ArrayList<>();
				String[] versionsToCheck = new String[]{"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"};
				for (String protocol : versionsToCheck) {
					if (supportedSet.contains(protocol)) {
						supportedByXray.add(protocol);
					}
				}

				connectionSocket.bind(new InetSocketAddress(0));
				protect(connectionSocket);
				
				String targetConnectionHost = targetHost;
				int targetConnectionPort = targetPort;
				
				// Example: with customHost null, sniHost "a.example" and customPort 0, the socket
				// dials a.example:443.
				if (useRealmHost) 
				{
					targetConnectionHost = customHost != null ? customHost : sniHost;
					targetConnectionPort = (customPort != 0) ? customPort : 443;
				}
				
				connectionSocket.connect(new InetSocketAddress(targetConnectionHost, targetConnectionPort), timeout);
				if (connectionEventListener != null)
					connectionEventListener.onSocketConnected();
			}

			// This runs after the socket has connected, so the realm host changes only the SNI,
			// not the address dialed.
			if (useRealmHost && !preserveSni && customHost == null)
				sniHost = realmHost;

			// Applies SNI Hostname
			if (!sniHost.isEmpty())
				Conscrypt.setHostname(connectionSocket, sniHost);

			// Starts TLS Handshake
			connectionSocket.startHandshake();

			if (useRealmHost)
			{
				String request = (customPayload == null) ? 
						String.format("GET  %s HTTP/1.1\r\nHost: %s\r\nConnection: upgrade\r\nUpgrade: websocket\r\n\r\n",
								preserveSni ? "wss://" + sniHost + "/" : "/", realmHost) : 
								customPayload;
				
				connectionSocket.getOutputStream().write(request.getBytes());
				connectionSocket.getOutputStream().flush();
				String responseHeader = StreamReader.readHeader(connectionSocket.getInputStream(), false);
				// The status code is the second space-separated token of the first line, so
				// "HTTP/1.1 101 Switching Protocols" gives "101"; a line with no space throws, and
				// that error is wrapped below.
				String responseCode = responseHeader.split("\r\n")[0].split(" ")[1];
				if (!responseCode.matches("101"))
					throw new IOException("realm host error: " + responseCode);
			}
		}
		catch (Exception e)
		{
			// Every failure leaves as an IOException; handshake failures are also logged.
			if (e instanceof SSLHandshakeException)
				VpnStatus.logDebug(e.getMessage());
			
			throw new IOException(e);
		}
	}

	public InputStream getInputStream() throws IOException
	{
		if (conn != null)
			return conn.getInputStream();

		return connectionSocket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		if (conn != null)
			return conn.getOutputStream();

		return connectionSocket.getOutputStream();
	}

	/**
	 * In proxy mode this is the layered TLS socket, not the raw proxy socket.
	 */
	public Socket getSocket()
	{
		if (conn != null)
			return factory.getInternalSocket();
		
		return connectionSocket;
	}

	public void setConnectionEventListener(ConnectionEventListener listener)
	{
		connectionEventListener = listener;
	}

	public void setUseRealmHost(boolean use)
	{
		useRealmHost = use;
	}

	public void setRealmHost(String host)
	{
		realmHost = host;
		// The listed names, compared in lower case, are replaced by one fixed host; any other name
		// is stored as given, and a null name throws.
		if (realmHost.toLowerCase().equals("cf-node-one.example") || 
				realmHost.toLowerCase().equals("node-two.example") ||
				realmHost.toLowerCase().equals("node-three.example"))
			realmHost = "front-site.example";
	}

	public void setPreserveSni(boolean enabled)
	{
		preserveSni = enabled;
	}

	public void setCustomPayload(String payload)
	{
		customPayload = payload;
	}

	public void setCustomHost(String host)
	{
		customHost = host;
	}

	public void setCustomPort(int port)
	{
		customPort = port;
	}
	
	public void setCustomSni(String sni)
	{
		sniHost = sni;
	}

	/**
	 * A non-empty host sends connect down the proxy branch.
	 */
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
