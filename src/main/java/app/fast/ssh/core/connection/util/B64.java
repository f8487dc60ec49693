/*
 * Wraps Android Base64 so that encoding yields a single line with no breaks, while decoding uses
 * the default flags.
 */
package app.fast.ssh.core.connection.util;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, padded). Decoding tolerates line breaks in the input.
 */
public class B64 {

    public static byte[] toBase64(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] fromBase64(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
