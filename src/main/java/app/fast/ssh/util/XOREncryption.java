/*
 * Applies a repeating-key XOR to strings one character at a time, so applying it twice restores
 * the input.
 */
package app.fast.ssh.util;

public class XOREncryption {
    private static final String key = "**rVg7EkL~c2`D[aNn";

    // XORs each character with the key, repeating the key as needed
    public static void xor_value_with_key(String value, StringBuilder to_append) {
        char[] key_chars = key.toCharArray();
        for (int c = 0; c < value.length(); ++c) {
            // Output character c uses key character c mod key length, so with a key of length 18,
            // c=20 uses index 2.
            int index = c % key_chars.length;
            char output_character = value.charAt(c);
            to_append.append((char) (key_chars[index] ^ output_character));
        }
    }
}
