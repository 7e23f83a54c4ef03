/* Stand-in for the host server: an application error that wraps its root cause. */
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {
    protected Throwable rootCause;

    public ApplicationException(Throwable rootCause) {
        super(rootCause);
        this.rootCause = rootCause;
    }
}
