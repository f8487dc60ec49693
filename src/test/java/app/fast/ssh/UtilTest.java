/*
 * Plain JUnit tests, with no Robolectric runner, for helpers that need no Android: version
 * comparison, AES decryption that ignores line breaks, request host and port parsing, and split
 * payload writing.
 */
package app.fast.ssh;

import static org.junit.Assert.assertEquals;

import app.fast.ssh.core.connection.util.RequestContext;
import app.fast.ssh.core.connection.util.StreamReader;
import app.fast.ssh.util.AESEncryption;
import app.fast.ssh.util.ApkInfoExtractor;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class UtilTest {

    @Test
    public void compareVersionComparesNumbersPartByPart() {
        // Parts compare as numbers, so 10 > 9 gives 1 where a string compare would rank "1.10"
        // lower. "2.0" equals "2", so a missing part acts as 0.
        assertEquals(1, ApkInfoExtractor.compareVersion("1.10", "1.9"));
        assertEquals(-1, ApkInfoExtractor.compareVersion("1.0", "2.0"));
        assertEquals(0, ApkInfoExtractor.compareVersion("2.0", "2"));
    }

    @Test
    public void encryptedConfigsSurviveLineBreaks() throws Exception {
        String sealed = AESEncryption.encrypt("{\"profilev5\":{}}", "AES_KEY_16_CHARS");
        // A CRLF is inserted after 10 characters of the ciphertext, and decryption must still
        // return the original JSON.
        String wrapped = sealed.substring(0, 10) + "\r\n" + sealed.substring(10);
        assertEquals("{\"profilev5\":{}}", AESEncryption.decrypt(wrapped, "AES_KEY_16_CHARS"));
    }

    @Test
    public void requestsAndSplitPayloadsAreReadWhole() throws Exception {
        // Host and port come from the Host header, with port 80 when none is given. A header with
        // no space after its colon and a Referer naming another host and port must not change
        // them.
        RequestContext request = RequestContext.create("GET / HTTP/1.1\r\nX-Note:plain\r\nHost: example.com\r\nReferer: http://other.example:8080/\r\n\r\n");
        assertEquals("example.com", request.targetHost());
        assertEquals(80, request.targetPort());
        // An absolute request URI supplies both host and port, here example.com and 8080, without
        // a Host header.
        RequestContext absolute = RequestContext.create("GET http://example.com:8080/ HTTP/1.1\r\n\r\n");
        assertEquals("example.com", absolute.targetHost());
        assertEquals(8080, absolute.targetPort());

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The [instant_split] marker is dropped from the written bytes, while other bracketed text
        // such as [x] is written as is.
        StreamReader.splitWrite(sent, "GET /[x] HTTP/1.1[instant_split]rest");
        assertEquals("GET /[x] HTTP/1.1rest", sent.toString());
    }
}
