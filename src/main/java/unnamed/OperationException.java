package unnamed;

/**
 * An operation that failed or was refused, such as by the FTP server, with or without a message.
 */
public final class OperationException
  extends Exception
{
  /**
   * Without a message getMessage returns null, so callers that show it must allow for that.
   */
  public OperationException() {}
 
  public OperationException(String message)
  {
    super(message);
  }
}
