package app.fast.ssh.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import app.fast.ssh.core.connection.ConnectionProvider;
import app.fast.ssh.core.connection.DNSTTClient;
import app.fast.ssh.core.connection.LoadBalancer;
import app.fast.ssh.core.v2.SocksServer;
import app.fast.ssh.core.v2.SshEndPointHandler;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * One VPN session: load balancer, transport, SSH, a local SOCKS5 port served through SSH, the
 * TUN interface and tun2socks between them, and the server's access events.
 */
public class VpnConnection {
    private static final int MAX_RECONNECTS = 3;

    public interface RedeemCallback {
        void onResult(int status);
    }

    private static native void TProxyStartService(String configPath, int fd);

    private static native void TProxyStopService();

    private final SSHTunnelService service;
    private VpnProfile profile;
    private boolean running = false;
    private int generation = 0;
    private Thread worker;
    private LoadBalancer loadBalancer;
    private DNSTTClient dnsttClient;
    private ConnectionProvider transport;
    private Session session;
    private SocksServer socksServer;
    private ParcelFileDescriptor tun;
    private boolean tunnelStarted = false;

    public VpnConnection(SSHTunnelService service) {
        this.service = service;
    }

    public static String getFirstActiveNetworkDnsResolver(Context context) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
        if (properties == null || properties.getDnsServers().isEmpty())
            throw new IOException("No DNS server on the active network");
        return properties.getDnsServers().get(0).getHostAddress();
    }

    /** Ignored while a session runs. */
    public synchronized void startVpn(VpnProfile vpnProfile) {
        if (running) return;
        running = true;
        profile = vpnProfile;
        final int gen = ++generation;
        worker = new Thread(() -> run(gen), "vpn-connection");
        worker.start();
    }

    private synchronized boolean active(int gen) {
        return running && generation == gen;
    }

    private void check(int gen) throws IOException {
        if (!active(gen)) throw new IOException("Stopped");
    }

    private void run(int gen) {
        try {
            VpnStatus.setLastConnectedProfile(profile);
            report(VpnStatus.VpnState.CONNECTING, "Connecting");
            if (profile.connectionMode() == 4) {
                DNSTTClient client = new DNSTTClient(profile.customResolver(), profile.dnsPrimaryHost(), profile.serverPort());
                synchronized (this) {
                    dnsttClient = client;
                }
                client.start();
                VpnStatus.logDebug("DNS tunnel listening on port " + DNSTTClient.forwardingPort);
            }
            loadBalancer = new LoadBalancer(profile);
            int reconnects = 0;
            while (active(gen)) {
                try {
                    connect(gen);
                    watchAccess(gen);
                    if (!active(gen) || ++reconnects > MAX_RECONNECTS) break;
                    closeSession();
                    report(VpnStatus.VpnState.RECONNECTING, "Reconnecting");
                    loadBalancer.rewind();
                } catch (Exception e) {
                    if (!active(gen)) break;
                    VpnStatus.logDebug("Connection failed: " + e.getMessage());
                    if (e instanceof JSchException && e.getMessage().startsWith("Auth fail"))
                        VpnStatus.sendMessage("Authentication failed");
                    closeSession();
                    if (loadBalancer.needRenew()) break;
                    VpnStatus.logDebug("Trying the next server");
                }
            }
        } catch (Exception e) {
            VpnStatus.logDebug("Connection failed: " + e.getMessage());
        } finally {
            if (active(gen)) stopVpn();
        }
    }

    private void connect(int gen) throws Exception {
        String host = loadBalancer.getHost();
        if (host == null) throw new IOException("No server for " + profile.primaryNode());
        int at = host.lastIndexOf('@');
        String[] credentials = host.substring(0, at).split(":", 2);
        profile.mUsername = credentials[0];
        profile.mPassword = credentials[1];
        profile.setServerHost(host.substring(at + 1));
        VpnStatus.logDebug("Server: " + profile.serverHost() + ":" + profile.serverPort());

        ConnectionProvider connection = new ConnectionProvider(profile);
        connection.setSocketProtector(service::protect);
        synchronized (this) {
            transport = connection;
        }
        connection.connect();
        check(gen);

        report(VpnStatus.VpnState.AUTHENTICATING, "Authenticating");
        Session ssh = new JSch().getSession(profile.mUsername, profile.serverHost(), profile.serverPort());
        ssh.setPassword(profile.mPassword);
        ssh.setConfig("StrictHostKeyChecking", "no");
        ssh.setProxy(new TransportProxy(connection));
        ssh.setServerAliveInterval(15000);
        ssh.setServerAliveCountMax(3);
        synchronized (this) {
            session = ssh;
        }
        ssh.connect(30000);
        check(gen);
        VpnStatus.logDebug("SSH connected as " + profile.mUsername);

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SocksServer socks = new SocksServer(port, new SshEndPointHandler(ssh));
        synchronized (this) {
            socksServer = socks;
        }
        Thread listener = new Thread(() -> {
            try {
                socks.startListening();
            } catch (IOException ignored) {
            }
        }, "socks-server");
        listener.setDaemon(true);
        listener.start();
        for (int i = 0; i < 100 && !isListening(socks, port); i++) Thread.sleep(20);
        VpnStatus.logDebug("SOCKS5 port " + port);

        ParcelFileDescriptor fd = establishVpn();
        synchronized (this) {
            tun = fd;
        }
        check(gen);
        File config = new File(service.getCacheDir(), "tun2socks.yml");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write(String.format("tunnel:\n  mtu: 1500\nsocks5:\n  port: %d\n  address: 127.0.0.1\n  udp: 'udp'\n", port));
        }
        TProxyStartService(config.getAbsolutePath(), fd.getFd());
        synchronized (this) {
            tunnelStarted = true;
        }
        check(gen);
        report(VpnStatus.VpnState.CONNECTED, "Connected");
        VpnStatus.startCountdown(TimeUnit.HOURS.toMillis(24));
    }

    private static boolean isListening(SocksServer socks, int port) {
        try {
            return socks.getPort() == port;
        } catch (NullPointerException notYetBound) {
            return false;
        }
    }

    private ParcelFileDescriptor establishVpn() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        VpnService.Builder builder = service.new Builder();
        builder.setSession(profile.mSession);
        builder.setMtu(1500);
        builder.addAddress("10.255.0.2", 32);
        builder.addRoute("0.0.0.0", 0);
        if (prefs.getBoolean("custom_dns", false)) {
            builder.addDnsServer(prefs.getString("primary_dns", "1.1.1.1"));
            builder.addDnsServer(prefs.getString("secondary_dns", "1.0.0.1"));
        } else {
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("8.8.8.8");
        }
        if (profile.allowedApps != null) {
            for (String app : profile.allowedApps) {
                try {
                    builder.addAllowedApplication(app);
                } catch (Exception e) {
                    VpnStatus.logDebug("Not installed: " + app);
                }
            }
        } else {
            builder.addDisallowedApplication(service.getPackageName());
            for (String app : VpnProfile.USER_DISALLOWED_APPS) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (Exception e) {
                    VpnStatus.logDebug("Not installed: " + app);
                }
            }
        }
        ParcelFileDescriptor fd = builder.establish();
        if (fd == null) throw new IOException("VPN interface not established");
        return fd;
    }

    /** Reads the server's access events until the session ends. */
    private void watchAccess(int gen) throws Exception {
        ChannelExec access = (ChannelExec) session.openChannel("exec");
        access.setCommand("access");
        InputStream in = access.getInputStream();
        access.connect(30000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            switch (line.trim()) {
                case "remind":
                    VpnStatus.remindState();
                    service.remindAccess(false);
                    break;
                case "topup":
                    VpnStatus.broadcastAccessTopUp();
                    service.remindAccess(true);
                    break;
                case "expired":
                    VpnStatus.expiredState();
                    VpnStatus.logDebug("Access expired");
                    stopVpn();
                    return;
                default:
                    VpnStatus.logDebug(line);
            }
        }
        while (active(gen) && session.isConnected()) Thread.sleep(200);
        VpnStatus.logDebug("Session closed");
    }

    private void report(VpnStatus.VpnState state, String title) {
        VpnStatus.logDebug(title);
        VpnStatus.updateState(state);
        service.notify(profile.mServerName, title, state);
    }

    private synchronized void closeSession() {
        if (tunnelStarted) TProxyStopService();
        tunnelStarted = false;
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {
        }
        if (socksServer != null) socksServer.stop();
        if (session != null) session.disconnect();
        if (transport != null) transport.close();
        tun = null;
        socksServer = null;
        session = null;
        transport = null;
    }

    public void stopVpn() {
        DNSTTClient client;
        synchronized (this) {
            running = false;
            client = dnsttClient;
            dnsttClient = null;
        }
        closeSession();
        if (client != null) client.stop();
        VpnStatus.logDebug("Disconnected");
        VpnStatus.updateState(VpnStatus.VpnState.DISCONNECTED);
        service.stopForeground(true);
    }

    public void stopService() {
        stopVpn();
        service.stopSelf();
    }

    public void reconnect() {
        VpnProfile last = VpnStatus.getLastConnectedProfile();
        if (last == null) return;
        stopVpn();
        Thread previous = worker;
        try {
            if (previous != null && previous != Thread.currentThread()) previous.join(5000);
        } catch (InterruptedException ignored) {
        }
        startVpn(last);
    }

    /** Runs "voucher <hex code>" on the live session; the server answers 1 (redeemed) or 0. */
    public void beginRedeemVoucher(byte[] code, RedeemCallback callback) throws Exception {
        Session ssh = session;
        if (ssh == null || !ssh.isConnected()) throw new IOException("Not connected");
        StringBuilder hex = new StringBuilder();
        for (byte b : code) hex.append(String.format("%02x", b));
        ChannelExec channel = (ChannelExec) ssh.openChannel("exec");
        channel.setCommand("voucher " + hex);
        InputStream in = channel.getInputStream();
        channel.connect(30000);
        String answer = new BufferedReader(new InputStreamReader(in)).readLine();
        channel.disconnect();
        callback.onResult(answer != null && answer.trim().equals("1") ? 1 : 0);
    }

    /** Runs SSH over the transport's streams, counting the bytes each way. */
    private static class TransportProxy implements Proxy {
        private final ConnectionProvider connection;

        TransportProxy(ConnectionProvider connection) {
            this.connection = connection;
        }

        @Override
        public void connect(SocketFactory socketFactory, String host, int port, int timeout) {
            // VpnConnection.connect has already opened the transport before JSch calls this.
        }

        @Override
        public InputStream getInputStream() {
            try {
                return new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        if (n > 0) VpnStatus.updateByteRx(n);
                        return n;
                    }
                };
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                return new FilterOutputStream(connection.getOutputStream()) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                        VpnStatus.updateByteTx(len);
                    }
                };
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public Socket getSocket() {
            return connection.getSocket();
        }

        @Override
        public void close() {
            connection.close();
        }
    }
}
