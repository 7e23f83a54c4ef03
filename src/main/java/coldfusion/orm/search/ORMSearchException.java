package coldfusion.orm.search;

/**
 * Unchecked failure of an index or search operation.
 */
public class ORMSearchException extends RuntimeException {

	public ORMSearchException(String message) {
		super(message);
	}

	public ORMSearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
