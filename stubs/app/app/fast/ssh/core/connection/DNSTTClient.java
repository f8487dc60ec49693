/* Stand-in for the DNS-tunnel client library, which no registry serves. The real client carries
 * each connection inside DNS queries sent through the resolver to the tunnel's name server; this
 * one listens on the same local port and relays each connection over plain TCP to that name
 * server's host at the server port. */
package app.fast.ssh.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DNSTTClient {
    /** The local port ConnectionProvider dials in DNS mode; 0 until a client listens. */
    public static int forwardingPort = 0;

    private final String resolver;
    private final String nameServer;
    private final int port;
    private ServerSocket serverSocket;

    public DNSTTClient(String resolver, String nameServer, int port) {
        this.resolver = resolver;
        this.nameServer = nameServer;
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        forwardingPort = serverSocket.getLocalPort();
        // The resolver only names the acceptor thread here; no query ever goes through it.
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    relay(serverSocket.accept());
                } catch (IOException ignored) {
                }
            }
        }, "dnstt-" + resolver);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void relay(Socket local) throws IOException {
        Socket remote = new Socket();
        try {
            remote.connect(new InetSocketAddress(nameServer, port), 30000);
        } catch (IOException e) {
            local.close();
            throw e;
        }
        pipe(local, remote);
        pipe(remote, local);
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
    }
}
