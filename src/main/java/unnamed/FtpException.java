package unnamed;

/**
 * Error raised for FTP failures and bad buffer sizes in the cipher code.
 */
public final class FtpException extends BaseException {
	public FtpException() {
		super();
	}

	public FtpException(String message) {
		super(message);
	}
}
