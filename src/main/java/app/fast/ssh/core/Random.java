/*
 * Fills byte ranges of an array with SecureRandom output, using SHA1PRNG when it is available and
 * the platform default otherwise.
 */
package app.fast.ssh.core;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Random {
    private byte[] tmp = new byte[16];
    private SecureRandom mSecureRandom;

    public Random() {
        try {
            mSecureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ignore) {
            mSecureRandom = new SecureRandom();
        }
    }

    /**
     * The scratch array only grows and is refilled whole before the first len bytes are copied, so
     * one instance must not be used by two threads at once.
     */
    public void fill(byte[] target, int start, int len) {
        if (len > this.tmp.length) {
            this.tmp = new byte[len];
        }
        mSecureRandom.nextBytes(this.tmp);
        System.arraycopy(this.tmp, 0, target, start, len);
    }
}
