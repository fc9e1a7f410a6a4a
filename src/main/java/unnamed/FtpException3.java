package unnamed;

/**
 * Error raised for failed I/O operations
 */
public final class FtpException3 extends Exception
{
	/**
	 * Used with no message where the caller only needs to know that an error happened.
	 */
	public FtpException3() { }

	public FtpException3(String detail) { super(detail); }
}
