/*
 * Parses the text of an HTTP header block into a request line, a case-insensitive map of header
 * fields, and the host and port that a proxy request is aimed at. create parses a request,
 * including its method, URL, version and target. tryParseResponse only fills the header map,
 * leaving the request fields empty and the port 0. Parsing errors are swallowed, so any field not
 * yet reached keeps its default empty string or zero, and the getters never throw because of
 * malformed input.
 */
package app.fast.ssh.core.connection.util;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestContext {

    private String _fullHeaders = "";
    private String _headerString = "";
    private String _requestLine = "";
    private String _targetHost = "";
    private int _targetPort = 0;
    private String _method = "";
    private String _url = "";
    private String _version = "";

    /**
     * With CASE_INSENSITIVE_ORDER, "content-length" and "Content-Length" find the same entry; a
     * repeated header keeps its last value.
     */
    TreeMap<String, String> _headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // header names in any case

    private RequestContext(String headers) {
        _fullHeaders = headers;
    }

    public static RequestContext create(String headers) {
    	RequestContext r = new RequestContext(headers);
    	r.parseHeaders();
        return r;
    }

    private void parseHeaders() {
        try {
            _headerString = _fullHeaders;
            // Splits only at the first CRLF, separating the request line from all header lines;
            // with no CRLF, parts[1] throws and the header map stays empty.
            String[] parts = _fullHeaders.split("\r\n", 2);
            // A request line with fewer than three space-separated words throws on the index and
            // ends parsing, leaving the remaining fields and the target at their defaults.
            String[] firstLine = parts[0].split(" ");
            _requestLine = parts[0];
            _method = firstLine[0];
            _url = firstLine[1];
            _version = firstLine[2];
            // Removing the blank-line terminator first keeps an empty entry out of the lines; a
            // line without ": " is ignored.
            parts = parts[1].replace("\r\n\r\n", "").split("\r\n");
            for (int i = 0; i < parts.length; i++) {
                String[] keyValues = parts[i].split(": ", 2);
                if (keyValues.length == 2) _headers.put(keyValues[0], keyValues[1]);
            }

            // without a Host header, the authority of the request's URL
            String authority = _headers.containsKey("Host") ? _headers.get("Host") : _url.replaceFirst("^\\w+://", "").split("/")[0];
            // A CONNECT without Host takes the host from its host:port URL, so "example.com:443"
            // gives "example.com"; otherwise the host is the authority with its ":port" removed,
            // so "Host: a.com:8080" gives "a.com".
            if (!_headers.containsKey("Host") && _method.equals("CONNECT")) {
                if (_url.contains(":"))
                    this._targetHost = _url.substring(0, _url.indexOf(":"));
                else
                    this._targetHost = _url;
            } else
                this._targetHost = authority.replaceAll(":([\\d]+)", "");

            String test = _method.equals("CONNECT") ? _url : authority;
            Pattern pattern = Pattern.compile(":([\\d]+)"); // Host:Port
            Matcher matcher = pattern.matcher(test);
            this._targetPort = matcher.find() ? Integer.parseInt(matcher.group(1)) :
                    _method.equals("CONNECT") ? 443 : 80;
        } catch (Exception ignored) {
        }
    }

    private void parseKeyValues() {
        try {
            // Uses the same header-line parsing as parseHeaders but reads no request line, so it
            // also works when the first line is a response status line.
            String[] parts = _fullHeaders.split("\r\n", 2);
            if (parts.length > 1) {
                parts = parts[1].replace("\r\n\r\n", "").split("\r\n");
                for (int i = 0; i < parts.length; i++) {
                    String[] keyValues = parts[i].split(": ", 2);
                    if (keyValues.length == 2) _headers.put(keyValues[0], keyValues[1]);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static RequestContext tryParseResponse(String headers) {
        RequestContext r = new RequestContext(headers);
        r.parseKeyValues();
        return r;
    }

    public int contentLength() {
        // Returns 0 when the header is missing, empty or not a positive number, and the parsed
        // Content-Length otherwise.
        if (!hasBody()) return 0;
        return Integer.parseInt(this.headers("Content-Length"));
    }

    public boolean hasBody() {
        int contentLength = 0;
        // A missing header reads as "", which makes parseInt throw, so hasBody returns false
        // instead of failing.
        try {
            contentLength = Integer.parseInt(this.headers("Content-Length"));
        } catch (NumberFormatException ignored) {
        }
        return contentLength > 0;
    }

    public String headerString() {
        // Only create sets this; after tryParseResponse it stays empty, while toString still
        // returns the full text.
        return _headerString;
    }

    public String headers(String header) {
        // Returns "" rather than null for a missing header, so callers can parse or compare the
        // result directly.
        if (!_headers.containsKey(header)) return "";
        String value = _headers.get(header);
        if (value != null)
            return value;
        else return "";
    }

    public String method() {
        return _method;
    }

    public String requestLine() {
        return _requestLine;
    }

    public String targetHost() {
        return _targetHost;
    }

    public int targetPort() {
        return _targetPort;
    }

    @Override
    public String toString() {
        return _fullHeaders;
    }

    public String url() {
        return _url;
    }

    public String version() {
        return _version;
    }

}
