/*
 * Static hook that takes a method signature and discards it.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

public class Reporter {

    /** Does nothing. */
    public static void reportMethod(String methodSignature) {}
}
