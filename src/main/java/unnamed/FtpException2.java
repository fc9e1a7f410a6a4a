package unnamed;

/**
 * Checked exception, with or without a message.
 */
public final class FtpException2
  extends Exception
{
  public FtpException2() {}
 
  public FtpException2(String message)
  {
    super(message);
  }
}
