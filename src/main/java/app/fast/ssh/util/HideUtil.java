/*
 * Scrambles strings reversibly with XOREncryption's repeating-key XOR and wraps the result in
 * Base64. unhide reverses hide because XOR with the same key undoes itself.
 */
package app.fast.ssh.util;

import android.util.Base64;

public class HideUtil {

    public static String hide(String data) {
        StringBuilder builder = new StringBuilder();
        XOREncryption.xor_value_with_key(data, builder);
        data = new String(Base64.encodeToString(builder.toString().getBytes(), Base64.DEFAULT));
        return data;
    }

    public static String unhide(String data) {
        data = new String(Base64.decode(data, Base64.DEFAULT));
        StringBuilder builder = new StringBuilder();
        XOREncryption.xor_value_with_key(data, builder);
        data = builder.toString();
        return data;
    }
}
