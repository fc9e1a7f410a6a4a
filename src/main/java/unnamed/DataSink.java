package unnamed;

/**
 * Receiver of the bytes of a transfer: a local file, a file on the server or the text editor.
 */
public interface DataSink
{
	/**
	 * Takes length bytes of data, starting at offset.
	 */
	public abstract void write(byte[] data, int offset, int length) throws IOFailureException;

	/**
	 * Ends the transfer into this sink.
	 */
	public abstract void close() throws IOFailureException, OperationException;

	public abstract int getPreferredBufferSize();
}
