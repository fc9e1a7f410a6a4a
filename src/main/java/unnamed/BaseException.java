package unnamed;

/**
 * Unchecked base of the cipher errors, with or without a message.
 */
public class BaseException extends RuntimeException {
	/**
	 * Unchecked, so cipher code throws it without declaring it.
	 */
	public BaseException() {
		super();
	}

	public BaseException(String message) {
		super(message);
	}
}
