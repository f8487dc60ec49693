/*
 * Wraps another SSLSocketFactory so every SSL socket it returns has its enabled protocols limited
 * to SSLTunnelConnection.TLS_VERSIONS. Two overloads also record their socket in internalSocket
 * and hand it to the SocketProtector: the InetAddress-and-port one, and the layering one, which
 * drops the socket it is given, dials the host and port set through setTargetHost and
 * setTargetPort on a new protected socket, and runs TLS over that. setSocketProtector and both
 * target setters must therefore be called before those overloads are used, and getInternalSocket
 * returns whichever socket was recorded last.
 */
package app.fast.ssh.core;

import app.fast.ssh.core.connection.SSLTunnelConnection;
import app.fast.ssh.core.connection.SocketProtector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class InternalSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory mSSLSocketFactory;
    private SocketProtector socketProtector;
    /**
     * Last socket made by either recording overload; null until one of them runs, and replaced on
     * every such call.
     */
    private Socket internalSocket;
    private String targetHost;
    private int targetPort;

    public InternalSSLSocketFactory(SSLSocketFactory factory) {
        mSSLSocketFactory = factory;
    }

    /**
     * Null and non-SSL sockets come back untouched; setEnabledProtocols throws
     * IllegalArgumentException if a listed protocol is not supported by the socket.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && socket instanceof SSLSocket)
            ((SSLSocket) socket).setEnabledProtocols(SSLTunnelConnection.TLS_VERSIONS.toArray(new String[0]));
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        internalSocket = enableTLSOnSocket(mSSLSocketFactory.createSocket(host, port));
        // Without a protector the socket is still recorded and returned, just never passed to
        // protect.
        if (socketProtector != null)
            socketProtector.protect(internalSocket);
        return internalSocket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The caller's socket is closed without being used; the TLS session runs over the new
        // socket instead.
        socket.close();
        // Protect the new socket before connecting it to the target
        internalSocket = new Socket();
        // Binding to port 0 takes an ephemeral local port, so the socket exists and can be
        // protected before connect makes any connection.
        internalSocket.bind(new InetSocketAddress(0));
        if (socketProtector != null)
            socketProtector.protect(internalSocket);
        // InetSocketAddress throws IllegalArgumentException for a null host, so setTargetHost must
        // have been called first.
        internalSocket.connect(new InetSocketAddress(targetHost, targetPort));
        // The host and port given here, not the target, are what the TLS layer is told it talks
        // to, so they can differ from the address actually dialed.
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(internalSocket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mSSLSocketFactory.getDefaultCipherSuites();
    }

    public Socket getInternalSocket() {
        return internalSocket;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mSSLSocketFactory.getSupportedCipherSuites();
    }

    public void setSocketProtector(SocketProtector protector) {
        socketProtector = protector;
    }

    public void setTargetHost(String host) {
        targetHost = host;
    }

    public void setTargetPort(int port) {
        targetPort = port;
    }
}
