/*
 * Runs the app end to end against stub servers. Each test writes settings, launches the main
 * screen through AppHost, presses connect and waits for VpnStatus to reach a given state. A
 * successful connect is proven by echoing bytes through the SOCKS port named in the tun2socks
 * config and by growth of both byte counters; after disconnect, that port must refuse connections.
 * Failure tests check the final toast, and the last tests drive ConnectionProvider directly with a
 * profile built from JSON.
 */
package app.fast.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import android.preference.PreferenceManager;

import app.fast.ssh.core.VpnProfile;
import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.core.connection.ConnectionProvider;
import app.fast.ssh.stubs.ShadowVpnServiceBuilder;
import app.fast.ssh.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Server location indexes in the stub list, each named for the case the stub serves at that
     * index.
     */
    static final int SERVER_SG = 0, SERVER_WRONG_PASSWORD = 1, SERVER_GAMING = 2, SERVER_UNKNOWN_NODE = 3, SERVER_EMPTY_NODE = 5;

    @Before
    public void startStubs() throws Exception {
        StubServers.start();
    }

    /** Settings as a user makes them: the stub as primary host, custom setup with the given method. */
    static SharedPreferences.Editor customSetup(int method, int server) {
        // Clears the debug log, so failure messages from awaitState contain only this test's
        // lines.
        VpnStatus.clearDebug();
        // Returned uncommitted so that callers can add keys; nothing takes effect until commit.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("override_primary_host", true)
                .putString("primary_host", "front.stub.example")
                .putBoolean("CUSTOM_SWITCH", true)
                .putInt("KEY_METHOD_INDEX_1", method)
                .putInt("KEY_PORT_INDEX", 4)
                .putInt("KEY_LOCATION_INDEX", server)
                .putBoolean("sound", false)
                .putBoolean("vibrate", false);
    }

    static void awaitState(VpnStatus.VpnState state) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s; idling the main looper in each round runs status
        // updates posted to it.
        for (int i = 0; i < 300 && VpnStatus.mLastState != state; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        // The joined debug log serves as the failure message.
        assertEquals(String.join("\n", VpnStatus.mLastDebug), state, VpnStatus.mLastState);
    }

    static void press(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The SOCKS port that VpnConnection wrote into the tun2socks config. */
    static int socksPort() throws Exception {
        // Reads the config that the connection wrote to the cache dir and takes the first "port:
        // N" match.
        String config = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun2socks.yml").toPath()));
        Matcher port = Pattern.compile("port: (\\d+)").matcher(config);
        assertTrue(port.find());
        return Integer.parseInt(port.group(1));
    }

    /** Sends bytes through the app's SOCKS port to a loopback echo server, by address and by name. */
    static void echoThroughSocks(int socksPort) throws Exception {
        // The unresolved name makes the SOCKS request carry a host name rather than an address.
        echoThroughSocks(socksPort, false);
        echoThroughSocks(socksPort, true);
    }

    static void echoThroughSocks(int socksPort, boolean byName) throws Exception {
        try (ServerSocket echo = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    // Echoes back exactly the five bytes of "hello", then closes.
                    s.getOutputStream().write(s.getInputStream().readNBytes(5));
                } catch (Exception ignored) {
                }
            });
            server.start();
            try (Socket client = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
                // Bounds the read, so a stalled tunnel fails the test after 10 s instead of
                // hanging.
                client.setSoTimeout(10000);
                client.connect(byName ? InetSocketAddress.createUnresolved("localhost", echo.getLocalPort())
                        : new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
                OutputStream out = client.getOutputStream();
                out.write("hello".getBytes());
                out.flush();
                InputStream in = client.getInputStream();
                assertArrayEquals("hello".getBytes(), in.readNBytes(5));
            }
        }
    }

    private void connectEchoAndStop(int method) throws Exception {
        connectEchoAndStop(customSetup(method, SERVER_SG));
    }

    private void connectEchoAndStop(SharedPreferences.Editor setup) throws Exception {
        setup.commit();
        MainActivity activity = AppHost.launch().get();
        // Index 0 counts bytes sent and index 1 bytes received; both are captured before
        // connecting so that their growth can be checked.
        long rx = VpnStatus.mLastByteCount[1], tx = VpnStatus.mLastByteCount[0];
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.CONNECTED);
        // Only the app's own package may be excluded from the VPN.
        assertEquals(Collections.singletonList("app.fast.ssh"), ShadowVpnServiceBuilder.disallowed);
        int port = socksPort();
        echoThroughSocks(port);
        // Both counters must grow from the echo traffic.
        assertTrue(VpnStatus.mLastByteCount[0] > tx && VpnStatus.mLastByteCount[1] > rx);

        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
        // A refused connection proves that the SOCKS listener closed on disconnect; a successful
        // connection fails the test.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("SOCKS port still open");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void tcpPayloadConnectsAndStops() throws Exception {
        connectEchoAndStop(1);
    }

    @Test
    public void httpHostConnectsAndStops() throws Exception {
        connectEchoAndStop(2);
    }

    @Test
    public void sslSniConnectsAndStops() throws Exception {
        connectEchoAndStop(3);
    }

    @Test
    public void realmHostOverTcpConnectsAndStops() throws Exception {
        // Method 3 with a realm host, where the custom SNI names the stub front host and port.
        connectEchoAndStop(customSetup(3, SERVER_SG).putBoolean("KEY_USE_REALM_HOST", true)
                .putString("KEY_CUSTOM_SNI", "front.stub.example:2087"));
    }

    @Test
    public void realmHostOverTlsWithPayloadConnectsAndStops() throws Exception {
        // Adds a TCP payload carrying a [host] token on top of the realm host setup.
        connectEchoAndStop(customSetup(3, SERVER_SG).putBoolean("KEY_USE_REALM_HOST", true).putBoolean("KEY_USE_TCP_PAYLOAD", true)
                .putString("KEY_CUSTOM_SNI", "front.stub.example:2087@www.freesite.com:2087")
                .putString("KEY_CUSTOM_PAYLOAD", "GET / HTTP/1.1[crlf]Host: [host][crlf]Upgrade: websocket[crlf][crlf]"));
    }

    @Test
    public void dnsTunnelConnectsAndStops() throws Exception {
        connectEchoAndStop(4);
    }

    @Test
    public void serverAppsAndCustomDnsShapeTheVpn() throws Exception {
        // Server index 2 carries an app list, so only those apps are allowed; custom DNS replaces
        // the servers given to the builder.
        customSetup(1, SERVER_GAMING).putString("base_tunnel", "1").putBoolean("custom_dns", true)
                .putString("primary_dns", "9.9.9.9").putString("secondary_dns", "8.8.4.4").commit();
        MainActivity activity = AppHost.launch().get();
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.CONNECTED);
        assertEquals(Arrays.asList("com.mobile.legends", "com.tencent.ig"), ShadowVpnServiceBuilder.allowed);
        assertEquals(Arrays.asList("9.9.9.9", "8.8.4.4"), ShadowVpnServiceBuilder.dnsServers);
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
    }

    @Test
    public void parentProxyFromSettingsConnects() throws Exception {
        connectsThroughParentProxy(1);
    }

    @Test
    public void sslThroughParentProxyConnects() throws Exception {
        connectsThroughParentProxy(3);
    }

    private void connectsThroughParentProxy(int method) throws Exception {
        // Turns on the parent proxy; its host and port are then set through the settings dialog.
        customSetup(method, SERVER_SG).putBoolean("proxy_connection", true).commit();
        MainActivity activity = AppHost.launch().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container)).findPreference("configure_proxy").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.proxy_host)).setText("front.stub.example");
        ((EditText) dialog.findViewById(R.id.proxy_port)).setText("2087");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.CONNECTED);
        // The debug log must show that the proxy answered with 200.
        assertTrue(VpnStatus.mLastDebug.toString(), VpnStatus.mLastDebug.toString().contains("Proxy Response Code: 200"));
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
    }

    private void failsWithMessage(int server, String message) throws Exception {
        // base_tunnel as the P2P hint advises, so that no hint stays queued for later screens
        customSetup(1, server).putString("base_tunnel", "1").commit();
        MainActivity activity = AppHost.launch().get();
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
        // The toast can arrive after the state change, so this waits up to 100 rounds of 50 ms for
        // it.
        for (int i = 0; i < 100 && !message.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordEndsDisconnected() throws Exception {
        failsWithMessage(SERVER_WRONG_PASSWORD, "Authentication failed");
    }

    @Test
    public void unknownNodeEndsDisconnected() throws Exception {
        failsWithMessage(SERVER_UNKNOWN_NODE, "Cannot find selected server");
    }

    @Test
    public void emptyNodeEndsDisconnected() throws Exception {
        failsWithMessage(SERVER_EMPTY_NODE, "Cannot find selected server");
    }

    @Test
    public void listenerLeavingInItsCallbackSparesTheOthers() {
        // A listener that removes itself during a callback must not stop the remaining listeners
        // from hearing the same update.
        long start = VpnStatus.mLastByteCount[1];
        long[] seen = {0};
        VpnStatus.ByteCountListener[] leaving = new VpnStatus.ByteCountListener[1];
        leaving[0] = (tx, rx) -> {
            // Removes itself once it sees a count past start, which happens during the first
            // update.
            if (rx > start) VpnStatus.removeByteCountListener(leaving[0]);
        };
        VpnStatus.ByteCountListener staying = (tx, rx) -> seen[0] = rx;
        VpnStatus.addByteCountListener(leaving[0]);
        VpnStatus.addByteCountListener(staying);
        VpnStatus.updateByteRx(5);
        VpnStatus.removeByteCountListener(staying);
        // The received count rose by 5, and the staying listener still saw it.
        assertEquals(start + 5, seen[0]);
    }

    @Test
    public void httpTunnelTakesSingleBytesAndReportsItsSocket() throws Exception {
        // A mode 2 profile pointing at the stub front host; connect is called directly, without
        // the VPN service.
        ConnectionProvider connection = new ConnectionProvider(new VpnProfile(new JSONObject()
                .put("connection_mode", 2).put("server_host", "front.stub.example").put("server_port", 2087)));
        boolean[] connected = {false};
        connection.setConnectionEventListener(() -> connected[0] = true);
        connection.connect();
        try {
            // Writes the banner one byte at a time; the first four bytes read back must be "SSH-".
            for (byte b : "SSH-2.0-test\r\n".getBytes()) connection.getOutputStream().write(b);
            assertArrayEquals("SSH-".getBytes(), connection.getInputStream().readNBytes(4));
        } finally {
            connection.close();
        }
        // The event listener must have fired during connect.
        assertTrue(connected[0]);
    }

    /** A realm host's split payload whose replies carry bodies, by length in lower case and chunked. */
    @Test
    public void realmHostSplitRepliesAreSkippedWhole() throws Exception {
        // Listens on loopback only, with a backlog of 1.
        try (ServerSocket realm = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = realm.accept()) {
                    // Two 200 replies with bodies, one sized by a lower-case content-length and
                    // one chunked, then a 101 reply followed by the first SSH bytes.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\ncontent-length: 5\r\n\r\nhello"
                            + "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"
                            + "HTTP/1.1 101 Switching Protocols\r\n\r\nSSH-").getBytes());
                    // Keeps the socket open until the client closes it.
                    s.getInputStream().readAllBytes();
                } catch (Exception ignored) {
                }
            });
            server.start();
            // Three requests separated by [split], one for each reply; the custom SNI points at
            // the local listener.
            ConnectionProvider connection = new ConnectionProvider(new VpnProfile(new JSONObject()
                    .put("connection_mode", 3).put("use_realm_host", true).put("use_tcp_payload", true)
                    .put("custom_sni", "127.0.0.1:" + realm.getLocalPort()).put("server_host", "ssh1.stub.example").put("server_port", 22)
                    .put("custom_payload", "GET / HTTP/1.1[crlf][crlf][split]GET / HTTP/1.1[crlf][crlf][split]GET / HTTP/1.1[crlf]Upgrade: websocket[crlf][crlf]")));
            try {
                connection.connect();
                // Only the bytes after the last reply may reach the reader, so the first four must
                // be "SSH-".
                assertArrayEquals("SSH-".getBytes(), connection.getInputStream().readNBytes(4));
            } finally {
                connection.close();
            }
        }
    }
}
