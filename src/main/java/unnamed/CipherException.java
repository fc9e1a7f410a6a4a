package unnamed;

/**
 * Error raised for bad buffer sizes and failures in the cipher code.
 */
public final class CipherException extends BaseException {
	/**
	 * Unchecked through BaseException, so callers are not forced to catch it.
	 */
	public CipherException() {
		super();
	}

	public CipherException(String message) {
		super(message);
	}
}
