/* Stand-ins for the servers the app talks to, on loopback only, with data from stubs/stub-data.json:
 * the tunnel front (HTTP payloads, TLS, websocket upgrades and the GET/POST HTTP tunnel, all on one
 * port), the load balancer behind it, an SSH server (Apache MINA SSHD) and the HTTPS server of the
 * update and news URLs. Names reach them through the hosts file the build writes (target/hosts). */
package app.fast.ssh.stubs;

import app.fast.ssh.util.AESEncryption;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServers {
    private static StubServers running;

    private final JSONObject data;
    private final SSLContext tls;
    private final SshServer ssh;
    private final Set<String> vouchers = new HashSet<>();
    private final Map<String, OutputStream> tunnelDownstreams = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<AccessChannel> accessChannels = new CopyOnWriteArrayList<>();

    /** Starts the servers once per JVM and returns them. */
    public static synchronized StubServers start() throws Exception {
        if (running == null) running = new StubServers();
        return running;
    }

    private StubServers() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "stub-data.json")), StandardCharsets.UTF_8));
        JSONArray codes = data.getJSONArray("vouchers");
        for (int i = 0; i < codes.length(); i++) vouchers.add(codes.getString(i));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        // The JDK's TLS classes set up their EC groups once, which fails while Conscrypt (installed by
        // Robolectric and by the app) is the first provider: they are set up here without it.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) Security.removeProvider(provider.getName());
        for (Provider provider : providers) if (!provider.getName().equals("Conscrypt")) Security.addProvider(provider);
        tls.createSSLEngine();
        for (Provider provider : providers) Security.removeProvider(provider.getName());
        for (Provider provider : providers) Security.addProvider(provider);

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(0);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        JSONObject users = data.getJSONObject("users");
        ssh.setPasswordAuthenticator((user, pass, session) -> pass.equals(users.optString(user, null)));
        ssh.setForwardingFilter(new StaticDecisionForwardingFilter(true) {
            @Override
            protected boolean checkAcceptance(String request, Session session, SshdSocketAddress target) {
                return target == null || SshdSocketAddress.isLoopback(target.getHostName());
            }
        });
        ssh.setCommandFactory((channel, command) -> command.equals("access") ? new AccessChannel() : new VoucherCommand(command));
        ssh.start();

        ServerSocket front = new ServerSocket(data.getInt("front_port"), 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket socket = front.accept();
                daemon(() -> {
                    try {
                        dispatch(socket.getInputStream(), socket.getOutputStream(), socket);
                    } catch (Exception e) {
                        socket.close();
                        throw e;
                    }
                });
            }
        });

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/resources/main.txt", exchange -> reply(exchange, "update"));
        https.createContext("/ticker/feed.json", exchange -> reply(exchange, "ticker"));
        https.start();
    }

    /** Waits up to 10 s for a client's access channel to open. */
    public void awaitAccessChannel() throws InterruptedException {
        for (int i = 0; i < 200 && accessChannels.isEmpty(); i++) Thread.sleep(50);
    }

    /** Sends an access event ("remind", "topup", "expired") to every open access channel. */
    public void sendAccessEvent(String event) throws IOException, InterruptedException {
        awaitAccessChannel();
        for (AccessChannel channel : accessChannels) channel.send(event);
    }

    /** Closes every SSH session, as a server restart would. */
    public void dropSessions() {
        ssh.getActiveSessions().forEach(session -> session.close(true));
    }

    private void reply(com.sun.net.httpserver.HttpExchange exchange, String key) throws IOException {
        byte[] bytes = data.optJSONObject(key).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pipe(InputStream in, OutputStream out, Socket closeAtEnd) {
        daemon(() -> {
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } finally {
                closeAtEnd.close();
            }
        });
    }

    /**
     * Answers each HTTP header block (200, or 101 for a websocket upgrade) and hands the stream on
     * by its first bytes: "SSH-" to the SSH server, a TLS record to a TLS layer that dispatches in
     * turn, anything else to the load balancer.
     */
    private void dispatch(InputStream raw, OutputStream out, Socket socket) throws Exception {
        PushbackInputStream in = new PushbackInputStream(raw, 4);
        while (true) {
            byte[] head = new byte[4];
            int n = in.readNBytes(head, 0, 4);
            if (n < 4) {
                socket.close();
                return;
            }
            in.unread(head);
            String start = new String(head, StandardCharsets.ISO_8859_1);
            if (start.equals("SSH-")) {
                Socket server = new Socket("127.0.0.1", ssh.getPort());
                pipe(in, server.getOutputStream(), server);
                pipe(server.getInputStream(), out, socket);
                return;
            }
            if (head[0] == 0x16) { // TLS, at the start or after a CONNECT
                in.readNBytes(4);
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, new ByteArrayInputStream(head), true);
                secure.setUseClientMode(false);
                secure.startHandshake();
                dispatch(secure.getInputStream(), secure.getOutputStream(), secure);
                return;
            }
            if (head[0] < 'A' || head[0] > 'Z') {
                serveLoadBalancer(in, out);
                socket.close();
                return;
            }
            String header = readHeader(in);
            String[] request = header.split("\r\n")[0].split(" ");
            if (request[0].equals("GET") && request[1].endsWith(".html")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000000\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                tunnelDownstreams.put(tunnelId(request[1]), out);
                return;
            }
            if (request[0].equals("POST") && request[1].endsWith(".cgi")) {
                dispatch(in, tunnelDownstreams.get(tunnelId(request[1])), socket);
                return;
            }
            // A bare 101 is sent here, without the Upgrade, Connection and Sec-WebSocket-Accept
            // headers the websocket standard requires of a server, and no websocket framing
            // follows: the loop reads the next bytes unframed.
            boolean upgrade = header.toLowerCase().contains("upgrade: websocket");
            out.write((upgrade ? "HTTP/1.1 101 Switching Protocols\r\n\r\n" : "HTTP/1.1 200 Connection established\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    private static String tunnelId(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
    }

    private static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            header.append((char) c);
            if (header.indexOf("\r\n\r\n") != -1) break;
        }
        return header.toString();
    }

    /** LoadBalancer's packets: a 4-byte length, the padding count, the command, a string, padding. */
    private void serveLoadBalancer(InputStream raw, OutputStream raw_out) throws Exception {
        DataInputStream in = new DataInputStream(raw);
        DataOutputStream out = new DataOutputStream(raw_out);
        String key = data.getString("key");
        while (true) {
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            int command = body[1];
            if (command == 1) {
                writePacket(out, 2, null);
            } else if (command == 4) {
                JSONObject answer = new JSONObject();
                answer.put("server_conf", data.getJSONObject("server_conf"));
                answer.put("timer_conf", data.getJSONObject("timer_conf"));
                writePacket(out, 5, AESEncryption.encrypt(answer.toString(), key));
            } else {
                return;
            }
        }
    }

    private static void writePacket(DataOutputStream out, int command, String payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(body);
        writer.writeByte(command);
        if (payload != null) {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            writer.writeInt(bytes.length);
            writer.write(bytes);
        }
        int pad = 8 - (5 + body.size()) % 8;
        if (pad < 4) pad += 8;
        out.writeInt(1 + body.size() + pad);
        out.writeByte(pad);
        out.write(body.toByteArray());
        out.write(new byte[pad]);
        out.flush();
    }

    private abstract static class SimpleCommand implements Command {
        OutputStream out;
        ExitCallback exit;

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            exit = callback;
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }

    /** "access": stays open and carries the server's events, one per line. */
    private class AccessChannel extends SimpleCommand {
        Session session;

        @Override
        public void start(ChannelSession channel, Environment env) {
            session = channel.getSession();
            accessChannels.add(this);
        }

        synchronized void send(String event) throws IOException {
            out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void destroy(ChannelSession channel) {
            accessChannels.remove(this);
        }
    }

    /** "voucher <32 hex digits>": 1 for a code redeemed now, 0 for an unknown or used one. */
    private class VoucherCommand extends SimpleCommand {
        private final String command;

        VoucherCommand(String command) {
            this.command = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            String[] words = command.split(" ");
            boolean redeemed;
            synchronized (vouchers) {
                redeemed = words.length == 2 && words[0].equals("voucher") && vouchers.remove(words[1]);
            }
            out.write((redeemed ? "1\n" : "0\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (redeemed) {
                for (AccessChannel access : accessChannels) {
                    if (access.session == channel.getSession()) access.send("topup");
                }
            }
            exit.onExit(redeemed ? 0 : 1);
        }
    }
}
