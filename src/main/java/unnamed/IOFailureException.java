package unnamed;

/**
 * Error raised for failed I/O operations
 */
public final class IOFailureException extends Exception
{
	/**
	 * Used with no message where the caller only needs to know that an error happened.
	 */
	public IOFailureException() { }

	/**
	 * Checked, so callers must handle or declare it.
	 */
	public IOFailureException(String detail) { super(detail); }
}
