/*
 * Chooses and drives a concrete tunnel transport from a VpnProfile, then delegates streams, socket
 * and close to it. connect first runs the profile's protextras checks, then builds an HTTP, TCP,
 * loopback DNS-forwarding or SSL-based connection and connects it. The protector and listener must
 * be set before connect, because they are copied or captured at that point. Stream and socket
 * getters dereference mConnection, so they throw NullPointerException until connect has assigned
 * it.
 */
package app.fast.ssh.core.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.fast.ssh.FastSSH;
import app.fast.ssh.core.VpnProfile;
import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.core.connection.util.RootChecker;
import app.fast.ssh.core.connection.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class ConnectionProvider implements Connection {

    private static final int TCP_MODE = 1;
    private static final int HTTP_MODE = 2;
    private static final int SSL_MODE = 3;
    private static final int DNS_MODE = 4;

    private final VpnProfile vpnProfile;

    private Connection mConnection;
    private SocketProtector socketProtector;
    private ConnectionEventListener connectionEventListener;

    public ConnectionProvider(VpnProfile vpnProfile) {
        this.vpnProfile = vpnProfile;
    }

    /**
     * Root-check cache shared by all instances. It is only set when blocking is on and the device
     * is rooted, so a non-rooted result is never cached and the check runs again on every connect.
     */
    static boolean ROOTED_CHECKED = false;
    static int ROOTED_RESULT = 0;

    public static boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) FastSSH.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Expands placeholder tokens in a payload. For example, "CONNECT [host_port]
     * HTTP/1.1[crlf][crlf]" with example.com and 22 becomes "CONNECT example.com:22
     * HTTP/1.1\r\n\r\n". The tokens do not overlap: "[host]" never matches inside "[host_port]",
     * and "[cr]" never matches inside "[crlf]".
     */
    private static String parsePayload(String payload, String host, int port) {
        String parsedPayload = payload
                .replace("[host]", host)
                .replace("[port]", "" + port)
                .replace("[host_port]", host + ":" + port);

        // Uses the JVM's http.agent property for [ua] and falls back to a fixed string when it is
        // unset.
        String UA = System.getProperty("http.agent");
        if (UA == null) { UA = "Fast SSH"; }

        return parsedPayload
                .replace("[ua]", UA)
                .replace("[cr]", "\r")
                .replace("[lf]", "\n")
                .replace("[crlf]", "\r\n")
                .replace("[lfcr]", "\n\r");
    }

    /**
     * Applies up to three profile restrictions before any socket opens. Each failure sends a user
     * message and throws IOException("ProtextraException"), which aborts connect.
     */
    private void protextrasChallenge() throws IOException {
        JSONObject protextras = vpnProfile.getProtextras();
        if (protextras != null) {
            // The mobile-data rule rejects the connection while Wi-Fi is connected or still
            // connecting.
            if (protextras.optBoolean("mobile_data", false) && isWifiConnected()) {
                VpnStatus.sendMessage("please connect using mobile data.");
                VpnStatus.logDebug("please connect using mobile data.");
                throw new IOException("ProtextraException");
            }

            boolean blockRoot = vpnProfile.getProtextras().optBoolean("block_root", false);
            // Once a rooted result is cached, later calls skip the RootChecker call and rely on
            // the cached value.
            if (ROOTED_CHECKED) {
                if (blockRoot && ROOTED_RESULT == 1) {
                    VpnStatus.sendMessage("please connect using a non-rooted device.");
                    VpnStatus.logDebug("please connect using a non-rooted device.");
                    throw new IOException("ProtextraException");
                }
            } else {
                if (blockRoot && RootChecker.isRooted(FastSSH.getContext())) {
                    ROOTED_CHECKED = true;
                    ROOTED_RESULT = 1;

                    VpnStatus.sendMessage("please connect using a non-rooted device.");
                    VpnStatus.logDebug("please connect using a non-rooted device.");
                    throw new IOException("ProtextraException");
                }
            }

            if (protextras.optBoolean("expiry", false)) {
                // The expiry is compared as epoch milliseconds. Calendar.getTimeInMillis is
                // epoch-based whatever the time zone. A missing expiry_value defaults to 0, so any
                // current time exceeds it and the config counts as expired.
                long expiryValue = protextras.optLong("expiry_value", 0);
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long utc = calendar.getTimeInMillis();
                if (utc > expiryValue) {
                    VpnStatus.sendMessage("config have expired.");
                    VpnStatus.logDebug("config have expired.");
                    throw new IOException("ProtextraException");
                }
            }
        }
    }

    @Override
    public void close() {
        if (mConnection != null) {
            mConnection.close();
        }
    }

    @Override
    public void connect() throws IOException {
        // Defaults the connect timeout to 30000 ms.
        connect(30000);
    }

    @Override
    public void connect(int connectTimeout) throws IOException {
        // The restrictions are checked first, so a rejected profile never opens a socket.
        protextrasChallenge();

        /* initialize parent layers */
        switch (vpnProfile.connectionMode()) {
            // HTTP, TCP and DNS modes return straight from the switch. Only modes 0 and 3 continue
            // to the SNI handling below.
            case HTTP_MODE: {
                // fix-me: right now you can't have ssl or tcp from inside of http
                mConnection = new HTTPTunnelConnection(vpnProfile.serverHost(), vpnProfile.serverPort());
                ((HTTPTunnelConnection) mConnection).setCustomHost(vpnProfile.customHost());
                mConnection.setProxy(vpnProfile.proxyHost(), vpnProfile.proxyPort());
                mConnection.setSocketProtector(socketProtector);
                // Passes the listener held at this moment; a listener set later is not seen by
                // this transport.
                mConnection.setConnectionEventListener(connectionEventListener);
                mConnection.connect(connectTimeout);
                return;
            }
            case TCP_MODE: {
                mConnection = new TCPTunnelConnection(vpnProfile.serverHost(), vpnProfile.serverPort());
                ((TCPTunnelConnection) mConnection).setCustomPayload(vpnProfile.customPayload());
                mConnection.setProxy(vpnProfile.proxyHost(), vpnProfile.proxyPort());
                mConnection.setSocketProtector(socketProtector);
                mConnection.setConnectionEventListener(connectionEventListener);
                mConnection.connect(connectTimeout);
                return;
            }
            case DNS_MODE: {
                // Connects to the local DNSTT forwarding port on loopback. Only the timeout is
                // applied here, and Nagle's algorithm is disabled on the resulting socket.
                mConnection = new TCPTunnelConnection("127.0.0.1", DNSTTClient.forwardingPort);
                mConnection.connect(connectTimeout);
                mConnection.getSocket().setTcpNoDelay(true);
                return;
            }
            // mode 0 falls through to the SSL setup below
            case 0:
            case SSL_MODE:
                break;
            default:
                throw new IOException("Unknown Protocol!");
        }

        String sni = vpnProfile.customSni();

        // inject data for ssh over sni split
        String hostname = null;
        int port = 443;

        if (vpnProfile.useRealmHost() && vpnProfile.useTcpPayload() && sni.contains("@")) {
            String[] split = sni.split("@");
            hostname = split[0].trim();
            sni = split[1].trim();

            if (hostname.contains(":")) {
                String[] splitHostname = hostname.split(":");
                hostname = splitHostname[0];
                port = Integer.parseInt(splitHostname[1]);
            }

            if (sni.contains(":")) {
                String[] splitSni = sni.split(":");
                sni = splitSni[0];
                port = Integer.parseInt(splitSni[1]);
            }
        }

        // After the split form, the SNI has no colon left, so this branch is reached only when
        // that form was not used. It then treats the SNI as the host:port of a realm endpoint.
        if (sni.contains(":") && vpnProfile.useRealmHost()) {
            String[] pair = sni.split(":");
            mConnection = new TCPTunnelConnection(pair[0], Integer.parseInt(pair[1])) {
                @Override
                public void connect(int connectTimeout) throws IOException {
                    // Replaces the normal connect: it binds to any local port, lets the protector
                    // mark the socket, and connects to the realm endpoint.
                    socket = new Socket();
                    socket.bind(new InetSocketAddress(0));
                    if (ConnectionProvider.this.socketProtector != null) ConnectionProvider.this.socketProtector.protect(socket);
                    socket.connect(new InetSocketAddress(pair[0], Integer.parseInt(pair[1])), connectTimeout);

                    if (ConnectionProvider.this.connectionEventListener != null) {
                        ConnectionProvider.this.connectionEventListener.onSocketConnected();
                    }

                    //next hop
                    String next = String.format("GET / HTTP/1.1\r\nHost: %s\r\nUpgrade: websocket\r\n\r\n", vpnProfile.realmHost());

                    // Without a TCP payload, it sends a fixed WebSocket upgrade GET whose Host is
                    // the realm host.
                    if (!vpnProfile.useTcpPayload()) {
                        socket.getOutputStream().write(next.getBytes());
                        socket.getOutputStream().flush();
                    } else {
                        String sld = vpnProfile.serverHost();
                        int serverPort = vpnProfile.serverPort();

                        String realmPayload = ConnectionProvider.parsePayload(vpnProfile.customPayload(), sld, serverPort);

                        if (realmPayload.contains("[split]")) {
                            // Every "[split]" part except the last is sent with its response read
                            // and discarded; the last part is sent below. String.split drops
                            // trailing empty parts, so "A[split]B[split]" sends A, reads a reply,
                            // then sends B.
                            String[] subpackets = realmPayload.split("\\[split]");

                            for (int i = 0; i < subpackets.length - 1; i++) {
                                String _subpayload = subpackets[i];

                                socket.getOutputStream().write(_subpayload.getBytes());
                                socket.getOutputStream().flush();

                                // read the response
                                StreamReader.readResponse(socket.getInputStream());
                            }

                            next = subpackets[subpackets.length - 1];
                        } else {
                            next = realmPayload;
                        }

                        socket.getOutputStream().write(next.getBytes());
                        socket.getOutputStream().flush();
                    }

                    // The status code is the second space-separated token of the first header
                    // line. matches requires the whole token to equal "101", so any other code,
                    // such as 200, fails the connect.
                    String response = StreamReader.readHeader(socket.getInputStream(), false);
                    String statusLine = response.split("\r\n")[0];
                    String inputStatus = statusLine.split(" ")[1];

                    // we need (for now) a 101 and only a 101 to continue so we need to check
                    if (!inputStatus.matches("101")) {
                        throw new IOException("realm host error: " + inputStatus);
                    }
                }
            };

        } else {
            // Builds the SSL tunnel to the profile's server, using the SNI left after parsing
            // along with the realm and SNI-preservation settings.
            mConnection = new SSLTunnelConnection(vpnProfile.serverHost(), vpnProfile.serverPort());

            ((SSLTunnelConnection) mConnection).setCustomSni(sni);
            ((SSLTunnelConnection) mConnection).setUseRealmHost(vpnProfile.useRealmHost());
            ((SSLTunnelConnection) mConnection).setRealmHost(vpnProfile.realmHost());
            ((SSLTunnelConnection) mConnection).setPreserveSni(vpnProfile.preserveSni());

            // The payload is expanded against the server host and port only when TCP payloads are
            // enabled.
            if (vpnProfile.useTcpPayload()) {
                ((SSLTunnelConnection) mConnection).setCustomPayload(ConnectionProvider.parsePayload(vpnProfile.customPayload(), vpnProfile.serverHost(), vpnProfile.serverPort()));
            }

            // A custom host and port are set only when the split form supplied a hostname.
            // Otherwise the SSL connection keeps its own defaults.
            if (hostname != null) {
                ((SSLTunnelConnection) mConnection).setCustomHost(hostname);
                ((SSLTunnelConnection) mConnection).setCustomPort(port);
            }

            mConnection.setProxy(vpnProfile.proxyHost(), vpnProfile.proxyPort());
            mConnection.setSocketProtector(socketProtector);

            // The wrapper reads the outer listener field when the callback fires, so this mode
            // notifies whatever listener is current at connect time rather than a copy.
            mConnection.setConnectionEventListener(new ConnectionEventListener() {
                @Override
                public void onSocketConnected() {
                    if (connectionEventListener != null) {
                        connectionEventListener.onSocketConnected();
                    }
                }
            });
        }

        mConnection.connect(connectTimeout);
    }

    /**
     * Deliberately empty: proxy settings come from the profile inside connect, not from callers.
     */
    @Override
    public void setProxy(String proxyHost, int proxyPort) {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mConnection.getOutputStream();
    }

    @Override
    public Socket getSocket() {
        return mConnection.getSocket();
    }

    @Override
    public void setConnectionEventListener(ConnectionEventListener connectionEventListener) {
        this.connectionEventListener = connectionEventListener;
    }

    @Override
    public void setSocketProtector(SocketProtector protector) {
        this.socketProtector = protector;
    }

}
