/*
 * Encrypts and decrypts strings with AES under a key derived from a passphrase, and computes MD5
 * hex digests. encrypt and decrypt derive the identical 16-byte key, so text from encrypt decrypts
 * only with the same passphrase. encrypt emits Base64 text, which is exactly what decrypt expects
 * as input. DBHelper passes KEY as the passphrase for everything it stores.
 */
package app.fast.ssh.util;

import app.fast.ssh.core.connection.util.B64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
    /**
     * Passphrase DBHelper uses for both writing and reading resources; values stored under a
     * different passphrase cannot be read back through decrypt.
     */
    public static final String KEY = "3A0183FADC903782";

    public static String decrypt(String value, String key) throws Exception {
        // The input is Base64 text, so its bytes go through B64.fromBase64 before decryption.
        byte[] encryptedBytes = value.getBytes();
        // AES key is the first 16 bytes of the SHA-1 digest of the passphrase
        Key secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-1").
                digest(key.getBytes(StandardCharsets.UTF_8)), 16), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // Ciphertext whose length is not a multiple of 16 bytes makes doFinal throw, which reaches
        // callers as the declared Exception.
        byte[] decryptedBytes = cipher.doFinal(B64.fromBase64(encryptedBytes));
        return new String(decryptedBytes);
    }

    public static String encrypt(String value, String key) throws Exception {
        byte[] encryptedBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-1").
                digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Key secretKey = new SecretKeySpec(encryptedBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // PKCS5 padding rounds up to whole 16-byte blocks, for example a 5-byte value becomes 16
        // bytes and a 16-byte value becomes 32.
        encryptedBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return new String(B64.toBase64(encryptedBytes));
    }

    /**
     * Returns 32 lowercase hex characters, or an empty string when the MD5 algorithm is
     * unavailable.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            // lowercase hex, two digits per byte
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : hash) {
                // Masking with 0xf0 before the shift drops sign-extended bits of negative bytes;
                // byte 0x3C appends '3' then 'c'.
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
