/*
 * URL stream handler that opens connections through an inner handler and wraps each HTTP or HTTPS
 * connection in its own wrapper type, with an optional proxy. Nested instances are collapsed, so
 * the stored handler is never another UnwrappingStreamHandler. The port is fixed when the handler
 * is built.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

public class UnwrappingStreamHandler extends URLStreamHandler {

    private final transient URLStreamHandler originalHandler;
    private final int defaultPort;

    public UnwrappingStreamHandler(URLStreamHandler handler, int defaultPort) {
        super();
        originalHandler = unwrap(handler);
        this.defaultPort = defaultPort;
    }

    /**
     * Recursion strips any depth of nesting; for example, a wrapper around a wrapper around
     * handler H yields H.
     */
    public static URLStreamHandler unwrap(URLStreamHandler handler) {
        return handler instanceof UnwrappingStreamHandler
            ? unwrap(((UnwrappingStreamHandler) handler).originalHandler) : handler;
    }

    @Override
    protected int getDefaultPort() {
        return defaultPort;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The inner connection is opened before the protocol check, so any protocol other than
        // http or https fails with RuntimeException only after that call.
        URLConnection urlConnection = ConnectionOpener.openConnection(url, originalHandler);
        if (url.getProtocol().equals("http")) {
            return new HttpConnectionWrapper(url, (HttpURLConnection) urlConnection, null);
        } else if (url.getProtocol().equals("https")) {
            return new HttpsConnectionWrapper(url, (HttpsURLConnection) urlConnection, null);
        } else {
            throw new RuntimeException("Protocol " + url.getProtocol() + " not supported");
        }
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // The proxy goes both to the opener and to the wrapper, so the wrapper can reuse it; the
        // other overload passes null.
        URLConnection urlConnection =
            ConnectionOpener.openConnection(url, proxy, originalHandler);
        if (url.getProtocol().equals("http")) {
            return new HttpConnectionWrapper(url, (HttpURLConnection) urlConnection, proxy);
        } else if (url.getProtocol().equals("https")) {
            return new HttpsConnectionWrapper(url, (HttpsURLConnection) urlConnection, proxy);
        } else {
            throw new RuntimeException("Protocol " + url.getProtocol() + " not supported");
        }
    }
}
