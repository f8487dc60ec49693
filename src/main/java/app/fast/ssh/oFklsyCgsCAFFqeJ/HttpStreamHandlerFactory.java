/*
 * Supplies URL stream handlers: "http" and "https" get handlers built once at construction by
 * wrapping the platform default handler with default ports 80 and 443. Any other protocol goes to
 * the delegate factory, or yields null when there is none, which makes URL fall back to its
 * built-in lookup.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

public class HttpStreamHandlerFactory implements URLStreamHandlerFactory {
    /**
     * Filled only in the constructor and only read afterwards; lookup is an exact string match on
     * the protocol.
     */
    private final Map<String,PortedStreamHandler> handlers = new HashMap<String, PortedStreamHandler>();
    private final URLStreamHandlerFactory otherFactory;

    /**
     * Any Throwable from fetching a default handler escapes here, so no factory is built.
     */
    public HttpStreamHandlerFactory(URLStreamHandlerFactory otherFactory) throws Throwable {
        this.otherFactory = otherFactory;
        handlers.put("http", create("http", 80));
        handlers.put("https", create("https", 443));
    }

    private static PortedStreamHandler create(String protocol, int defaultPort) throws Throwable {
        // The protocol is passed with a trailing colon.
        return new PortedStreamHandler(StreamHandlerDefaults.getDefaultURLStreamHandler(protocol + ":"), defaultPort);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URLStreamHandler handler = handlers.get(protocol);
        if (handler == null) {
            if (otherFactory != null) {
                handler = otherFactory.createURLStreamHandler(protocol);
            } else {
                handler = null;
            }
        }
        return handler;
    }
}
