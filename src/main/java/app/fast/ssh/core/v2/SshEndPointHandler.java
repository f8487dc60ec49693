/*
 * Relays one SOCKS client per call over the given SSH session. A direct-tcpip channel is opened to
 * the requested address and port, and the local socket's streams are handed to the channel. The
 * calling thread then waits until the channel closes, and the socket is released on every path.
 */
package app.fast.ssh.core.v2;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;

import java.net.Socket;

/**
 * Serves each SOCKS request through an SSH direct-tcpip channel to the requested host and port,
 * piping the local socket both ways until the channel closes.
 */
public class SshEndPointHandler implements SocksServer.EndPointHandler {
    private final Session session;

    public SshEndPointHandler(Session session) {
        this.session = session;
    }

    @Override
    public void handleEndPoint(SocksServer.EndPoint endPoint, Socket socket) {
        ChannelDirectTCPIP channel = null;
        try {
            channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            channel.setHost(endPoint.address);
            channel.setPort(endPoint.port);
            channel.setInputStream(socket.getInputStream());
            channel.setOutputStream(socket.getOutputStream());
            // Waits at most 30000 ms for the channel to open.
            channel.connect(30000);
            // Polls every 100 ms, so the call holds its thread for the whole life of the
            // connection.
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }
        } catch (Exception ignored) {
        } finally {
            // Runs whether or not the channel opened, so the socket is also closed after any
            // failure.
            if (channel != null) channel.disconnect();
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
