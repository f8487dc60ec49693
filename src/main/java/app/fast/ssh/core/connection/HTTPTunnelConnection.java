/*
 * Emulates one duplex stream over two HTTP requests that share a random session id. A GET for
 * "<id>.html" carries downstream data in its response body, and a POST for "<id>.cgi" with a large
 * Content-Length carries upstream data. Each stream tracks how many body bytes remain and reopens
 * its request when that budget reaches zero. connect must run before the streams are used, because
 * it creates both stream objects and opens the first GET. getSocket returns null because the data
 * flows over two sockets.
 */
package app.fast.ssh.core.connection;

import app.fast.ssh.core.connection.util.B64;
import app.fast.ssh.core.connection.util.RequestContext;
import app.fast.ssh.core.connection.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HTTPTunnelConnection implements Connection {

    public String customHost = "";

    private Socket inSocket;

    private Socket outSocket;

    /**
     * 130 random bits rendered in base 32 give an id of at most 26 characters.
     */
    private String sessionId = HTTPTunnelConnection.idGen.nextSessionId();

    private String serverHost;

    private String proxyHost;
    private int serverPort;
    private int proxyPort;
    private OutputStream destinOutputStream;
    private InputStream sourceInputStream;
    private SocketProtector socketProtector = null;
    private int connectTimeout = 30000;
    private InternalInputStream internalInputStream;
    private InternalOutputStream internalOutputStream;
    private ConnectionEventListener connectionEventListener;

    public HTTPTunnelConnection(String serverHost, int serverPort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;

        // Without setProxy, sockets connect straight to the server, because the proxy address
        // defaults to it.
        this.proxyHost = serverHost;
        this.proxyPort = serverPort;
    }

    private static class SessionIdGenerator {
        private static SecureRandom random = new SecureRandom();

        String nextSessionId() {
            return new BigInteger(130, random).toString(32);
        }
    }

    private static SessionIdGenerator idGen = new SessionIdGenerator();

    private static class HeaderBuilder {

        private List<Header> headers = new ArrayList<>();

        public void addHeader(Header header) {
            this.headers.add(header);
        }

        /**
         * Emits "Name: value\r\n" per header plus the blank line that ends the header block.
         */
        public String compile() {
            StringBuilder rspBuilder = new StringBuilder();
            for (Header header : headers) {
                rspBuilder.append(String.format("%s: %s\r\n", header.name, header.value));
            }
            rspBuilder.append("\r\n");
            return rspBuilder.toString();
        }

    }

    private static class Header {
        final String name, value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    // min/max POST size
    int minPost = 100000000;
    /**
     * Bounds, in bytes, for the Content-Length announced on each upstream POST.
     */
    int maxPost = 150000000;

    private boolean usingProxy = false;
    private boolean removePort = true;

    private void prepRequestIn() throws IOException {

        String txt = sessionId + ".html";
        String request = "/" + txt;

        // Through a proxy the request line carries an absolute URI, and the port is appended only
        // when removePort is false.
        if (usingProxy) {
            String host = "http://" + serverHost;

            if (!removePort) {
                host += ":" + serverPort;
            }

            request = host + request;
        }

        String req = String.format("GET %s HTTP/1.1\r\n", request);
        HeaderBuilder hb = new HeaderBuilder();
        // The Host header uses customHost when it is non-empty; otherwise it uses the server host.
        String host = customHost.equals("") ? serverHost : customHost;
        hb.addHeader(new Header("Host", host));
        hb.addHeader(new Header("Cache-Control", "no-cache"));
        hb.addHeader(new Header("Pragma", "no-cache"));
        hb.addHeader(new Header("Connection", "close"));
        req += hb.compile();

        try {
            // Drops the previous GET socket before reopening. The first call hits a null socket,
            // and the resulting exception is swallowed.
            inSocket.close();
        } catch (Exception ignored) { }

        inSocket = new Socket();
        inSocket.bind(new InetSocketAddress(0));

        if (this.socketProtector != null) {
            this.socketProtector.protect(inSocket);
        }

        inSocket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);

        // The listener fires only on the first GET and is then cleared, so later reopenings do not
        // signal again.
        if (connectionEventListener != null) {
            connectionEventListener.onSocketConnected();
            setConnectionEventListener(null);
        }

        inSocket.setTcpNoDelay(true);
        // Only the downstream socket gets a 5-second read timeout.
        inSocket.setSoTimeout(5000);
        inSocket.setKeepAlive(true);

        sourceInputStream = inSocket.getInputStream();
        OutputStream in = inSocket.getOutputStream();
        in.write(req.getBytes());
        in.flush();

        String response = StreamReader.readHeader(sourceInputStream);

        RequestContext ctx = RequestContext.tryParseResponse(response);

        // The response's Content-Length becomes the downstream byte budget. A missing or
        // non-positive length aborts with IOException.
        int len = ctx.contentLength();
        if (len <= 0) len = -1;
        if (len == -1) {
            throw new IOException();
        }
        internalInputStream.size = len;
    }

    private void prepRequestOut() throws IOException {

        int size = maxPost;

        // When min is below max, the size is random. For 100000000 and 150000000, the formula
        // yields a value from 100000001 to 150000001. Otherwise the size is fixed at maxPost.
        if (minPost < maxPost) {
            size = 0;
        }

        if (size == 0) {
            Random rand = new Random();
            size = minPost + rand.nextInt(maxPost - minPost + 1) + 1;
        }

        String txt = sessionId + ".cgi";
        String request = "/" + txt;

        if (usingProxy) {
            String host = "http://" + serverHost;

            if (!removePort) {
                host += ":" + serverPort;
            }

            request = host + request;
        }

        String req = String.format("POST %s HTTP/1.1\r\n", request);

        HeaderBuilder hb = new HeaderBuilder();
        final String host = customHost.equals("") ? serverHost : customHost;
        hb.addHeader(new Header("Host", host));
        hb.addHeader(new Header("Content-Length", size + ""));
        hb.addHeader(new Header("Cache-Control", "no-cache"));
        hb.addHeader(new Header("Pragma", "no-cache"));
        hb.addHeader(new Header("Connection", "close"));
        req += hb.compile();

        try {
            outSocket.close();
        } catch (Exception ignored) { }

        outSocket = new Socket();
        outSocket.bind(new InetSocketAddress(0));
        if (this.socketProtector != null) {
            this.socketProtector.protect(outSocket);
        }
        outSocket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
        outSocket.setTcpNoDelay(true);
        outSocket.setKeepAlive(true);

        outSocket.getInputStream();
        destinOutputStream = outSocket.getOutputStream();
        InputStream in = outSocket.getInputStream();

        destinOutputStream.write(req.getBytes());
        destinOutputStream.flush();

        // Stores the POST body budget that write counts down.
        internalOutputStream.size = size;
        internalOutputStream._in = in;
    }

    void cleanUp() {
        try {
            inSocket.close();
        } catch (Exception ignored) {}

        try {
            outSocket.close();
        } catch (Exception ignored) {}
    }

    @Override
    public void close() {
        cleanUp();
    }

    class InternalInputStream extends InputStream {

        int size = 0;

        @Override
        public void close() throws IOException {
            cleanUp();
        }

        public int read() throws IOException {
            byte[] tmp = new byte[1];
            if (this.read(tmp, 0, 1) != -1) return tmp[0] & 0xFF;
            return -1;
        }

        public int read(byte[] b) throws IOException {
            return this.read(b, 0, b.length);
        }

        /**
         * Reopens the GET once the budget is spent and never reads past the remaining budget. For
         * example, with 10 bytes left and maxlen 4096, it reads at most 10.
         */
        public int read(byte[] b, int offset, int maxlen) throws IOException {
            if (size == 0) {
                prepRequestIn();
            }

            int r = sourceInputStream.read(b, offset, Math.min(size, maxlen));

            size -= r;

            return r;
        }
    }

    class InternalOutputStream extends OutputStream {

        int size = 0;

        InputStream _in;

        @Override
        public void close() throws IOException {
            cleanUp();
        }

        @Override
        public void flush() throws IOException {
            destinOutputStream.flush();
        }

        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        public void write(byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int bufferSize) throws IOException {
            System.out.println("SEND LEN: " + bufferSize);

            System.out.println(new String(B64.toBase64(new String(buffer, offset, bufferSize).getBytes())));
            // Opens a new POST lazily, on the first write and whenever the previous body is full.
            if (this.size == 0) {
                prepRequestOut();
            }

            int pktlen = this.size;

            // Caps this chunk at the bytes left in the current POST body.
            if (pktlen > bufferSize) {
                pktlen = bufferSize;
            }

            destinOutputStream.write(buffer, offset, pktlen);
            this.flush();
            this.size -= pktlen;

            int rest = bufferSize - pktlen;
            // Writes the overflow recursively, which triggers a fresh POST. For example, with 3
            // bytes left, a 5-byte write sends 3 bytes now and the remaining 2 on a new request.
            if (rest > 0) {
                write(buffer, offset + pktlen, rest);
            }
        }
    }

    @Override
    public void connect() throws IOException {
        this.connectTimeout = 30000;
        connect(this.connectTimeout);
    }

    @Override
    public void connect(int connectTimeoutMillis) throws IOException {
        this.connectTimeout = connectTimeoutMillis;
        // Creates fresh streams with zero budgets on every connect. prepRequestIn then sets the
        // input budget, so it must run after the streams are created.
        internalInputStream = new InternalInputStream();
        internalOutputStream = new InternalOutputStream();
        prepRequestIn();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return internalInputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return internalOutputStream;
    }

    @Override
    public Socket getSocket() {
        return null;
    }

    @Override
    public void setConnectionEventListener(ConnectionEventListener connectionEventListener) {
        this.connectionEventListener = connectionEventListener;
    }

    public void setCustomHost(String host) {
        this.customHost = host;
    }

    @Override
    public void setProxy(String proxyHost, int proxyPort) {
        // An empty proxy host keeps the direct mode; a null host throws NullPointerException.
        if (!proxyHost.equals("")) {
            this.usingProxy = true;
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
        }
    }

    @Override
    public void setSocketProtector(SocketProtector protector) {
        this.socketProtector = protector;
    }

}
