/*
 * Runs a minimal SOCKS5 listener. Each accepted connection gets a thread that performs the
 * no-authentication greeting and a CONNECT request and replies with success. It then passes the
 * parsed target and the still-open client socket to the EndPointHandler. startListening blocks in
 * its accept loop until stop closes the server socket, and getPort is meaningful only after the
 * bind in startListening.
 */
package app.fast.ssh.core.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocksServer {
    private final int port;
    private final EndPointHandler handler;
    public SocksServer(int port, EndPointHandler endPointHandler){
        this.port = port;
        this.handler = endPointHandler;
    }

    private ServerSocket serverSocket;
    /**
     * address is text, a dotted IPv4 address, domain or full-form IPv6 address; addressType keeps
     * the raw SOCKS address-type number.
     */
    public static class EndPoint{
        final String address;
        final int addressType;
        final int port;

        EndPoint(final String address, final int addressType, final int port) {
            this.address = address;
            this.addressType = addressType;
            this.port = port;
        }

        @Override
        public String toString() {
            return "EndPoint{" +
                    "address='" + address + '\'' +
                    ", addressType=" + addressType +
                    ", port=" + port +
                    '}';
        }
    }

    /**
     * The implementation takes over the socket; handleSocket closes it only if parsing or this
     * call throws.
     */
    public interface EndPointHandler{
        void handleEndPoint(EndPoint endPoint, Socket sourceSocket);
    }

    /**
     * Returns null whenever the version is not 5, a read comes up short, or the command is not
     * CONNECT.
     */
    private static EndPoint handleSocks5(final Socket socket) throws IOException {
        final InputStream ins = socket.getInputStream();
        final OutputStream os = socket.getOutputStream();

        int b = ins.read();
        if (b == 5) {
            StringBuilder host = null;
            b = ins.read();
            int nmethod = b;
            // The offered method list is read and ignored; the reply always selects method 0, no
            // authentication.
            byte[] methods = new byte[nmethod]; // skip methods
            if (ins.read(methods) == nmethod) {
                // respond greeting
                os.write(new byte[]{5, 0});
                byte[] req = new byte[4];
                // VER, CMD, RSRV, ATYP
                if (ins.read(req, 0, req.length) == req.length && req[1] == 1) {
                    byte type = req[3];
                    if (type == 1) { // ipv4
                        byte[] ip4 = new byte[4];
                        if (ins.read(ip4) == 4) {
                            host = new StringBuilder()
                                    .append(ip4[0] & 0xFF).append('.')
                                    .append(ip4[1] & 0xFF).append('.')
                                    .append(ip4[2] & 0xFF).append('.')
                                    .append(ip4[3] & 0xFF);
                        }
                    } else if (type == 3) { // domain
                        b = ins.read();
                        // The length byte gives 0 to 255 domain bytes.
                        byte[] domain = new byte[b];
                        if (ins.read(domain) == b) {
                            host = new StringBuilder().append(new String(domain));
                        }
                    } else if (type == 4) { // ipv6
                        byte[] ipv6 = new byte[16];
                        if (ins.read(ipv6) == 16) {
                            host = new StringBuilder();
                            for (int i = 0; i < 8; i++) {
                                // Each byte pair is printed as four hex digits without zero
                                // compression; bytes 0x20 0x01 give "2001".
                                host.append(String.format("%02x%02x", ipv6[i * 2], ipv6[i * 2 + 1]));
                                if (i < 7) host.append(":");
                            }
                        }
                    }

                    byte[] port = new byte[2];
                    if (ins.read(port) == 2) {
                        int nport = ((port[0] & 0xFF) << 8) | (port[1] & 0xFF);
                        // reply to connect request
                        os.write(new byte[]{5, 0, 0, 1});
                        os.write(InetAddress.getLocalHost().getAddress());
                        os.write(new byte[]{(byte) (nport >> 8), (byte) nport});

                        // host is null for an unrecognized address type or a short address read.
                        return new EndPoint(
                                host != null ? host.toString() : null,
                                type,
                                nport
                        );
                    }
                }
            }
        }
        return null;
    }

    private Runnable handleSocket(Socket socket){
        return () -> {
            try {
                final EndPoint endPoint = handleSocks5(socket);
                if (endPoint == null){
                    throw new IOException("NO ENDPOINT DEFINED!");
                }
                handler.handleEndPoint(endPoint, socket);
            } catch (Exception ex) {
                try {
                    socket.close();
                } catch (Exception e) {

                }
            }
        };
    }

    public int getPort(){
        return  serverSocket.getLocalPort();
    }

    public void startListening() throws IOException{
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(port));
        // After stop closes the socket, accept throws, and that is how this loop ends.
        while (serverSocket.isBound()){
            final Socket socket = serverSocket.accept();
            new Thread(handleSocket(socket)).start();
        }
    }

    public void stop(){
        try {
            this.serverSocket.close();
        } catch (Exception e) {

        }
    }
}
