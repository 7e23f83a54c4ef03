/* Stand-in for the host server: wraps any throwable as an unchecked exception. */
package coldfusion.util;

public class RuntimeWrapper extends RuntimeException {
    public RuntimeWrapper(Throwable cause) {
        super(cause);
    }
}
