/*
 * Runs a minimal local TCP listener that answers every client with an HTTP "200 CONNECTED" status
 * line and then closes that client. The constructor binds the socket right away, so a bind failure
 * surfaces as an IOException from construction. start runs the accept loop on a new thread, and
 * stop ends it by clearing the flag and closing the listening socket.
 */
package app.fast.ssh.core.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class ChildServer implements Runnable {

    private final String host;
    private final int port;
    private final boolean daemon;

    private ServerSocket socket;

    private Thread thread;

    private volatile boolean started = false;

    public ChildServer(String host, int port) throws IOException {
        this(host, port, false);
    }

    public ChildServer(String host, int port, boolean daemon) throws IOException {
        this.host = host;
        this.port = port;
        this.daemon = daemon;
        prepareSocket();
    }

    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    public boolean isRunning() {
        return started;
    }

    public void prepareSocket() throws  IOException {
        this.socket = new ServerSocket();
        // Address reuse only takes effect if set before bind, so it must stay ahead of the bind
        // call.
        this.socket.setReuseAddress(true);
        try {
            // The backlog is 50. A port of 0 binds an ephemeral port, which getLocalPort then
            // reports.
            this.socket.bind(new InetSocketAddress(host, port), 50);
        } catch (IOException e) {
            // Closes the unbound socket before rethrowing so a failed bind does not leak it.
            this.socket.close();
            throw e;
        }
        this.socket.getLocalPort();
    }

    @Override
    public void run() {
        try {
            started = true;
            while (started && !socket.isClosed()) {
                // try-with-resources closes each accepted socket once the reply is flushed, so
                // every client gets exactly one status line followed by end of stream.
                try (Socket accept = socket.accept()) {
                    accept.getOutputStream().write("HTTP/1.1 200 CONNECTED\r\n\r\n".getBytes());
                    accept.getOutputStream().flush();
                } catch (Exception e) {
                    // A failed accept does not end the loop; only stop, which clears started and
                    // closes the socket, does.
                    continue;
                }
            }
        } finally {
            // Runs even if the loop exits through an unchecked exception, so isRunning reports
            // false afterwards.
            started = false;
        }
    }

    public void start() {
        // Each call creates and starts a fresh thread on this same instance and listening socket.
        thread = new Thread(this);
        thread.setDaemon(daemon);
        thread.start();
    }

    public void stop() {
        if (started) {
            started = false;
        }

        if (socket != null) {
            try {
                // Closing the socket makes a blocked accept throw, which lets the loop re-check
                // its condition and exit.
                socket.close();
            } catch (Exception ignored) {}
        }
    }

}
