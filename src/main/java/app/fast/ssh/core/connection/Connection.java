/*
 * Common contract for tunnel transports: callers set the proxy, socket protector and listener,
 * call connect, then use the streams and finally close.
 */
package app.fast.ssh.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface Connection {
    void connect() throws IOException;

    void connect(int connectTimeout) throws IOException;

    void setProxy(String proxyHost, int proxyPort);

    Socket getSocket();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close();

    void setConnectionEventListener(ConnectionEventListener listener);

    void setSocketProtector(SocketProtector protector);

}
