package app.fast.ssh.core.connection.util;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, padded). Decoding tolerates line breaks in the input.
 */
public class B64 {

    public static byte[] toBase64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] fromBase64(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
