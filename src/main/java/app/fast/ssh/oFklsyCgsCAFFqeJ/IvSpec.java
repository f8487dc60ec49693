/*
 * Thin IvParameterSpec subclass that passes the IV straight to the superclass.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import javax.crypto.spec.IvParameterSpec;

public class IvSpec extends IvParameterSpec {

    public IvSpec(byte[] iv) {
        super(iv);
    }
}
