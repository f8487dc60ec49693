/*
 * A NoSuchAlgorithmException subtype that adds no fields or constructors.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.security.NoSuchAlgorithmException;

public class KeyAlgorithmException extends NoSuchAlgorithmException {

}
