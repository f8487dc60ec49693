/*
 * A GeneralSecurityException subtype with only the implicit no-argument constructor.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.security.GeneralSecurityException;

public class KeyGenerationException extends GeneralSecurityException {

}
