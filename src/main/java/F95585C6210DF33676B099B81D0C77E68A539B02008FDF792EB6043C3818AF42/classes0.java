/*
 * Declares an empty public class with no fields or methods.
 */
package F95585C6210DF33676B099B81D0C77E68A539B02008FDF792EB6043C3818AF42;

public class classes0 {
}
