/* Stand-in for the host server: thrown when a page is aborted, which ends it normally. */
package coldfusion.runtime;

public class AbortException extends RuntimeException {
}
