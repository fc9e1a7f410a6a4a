package unnamed;

import elnenor.FtpItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transfer job descriptor
 */
public interface TransferTask
{
	/**
	 * Is this a streaming task
	 */	
	public abstract boolean isStreaming();
	/**
	 * Step: Begin transfer
	 * @throws OperationException cannot begin transfer
	 */
	public abstract void begin() throws OperationException;
	/**
	 * Step: Prepare to transfer {@param twin}
	 * @param twin the item to prepare
	 * @return the prepared item
	 */
	public abstract FtpItem prepare(FtpItem twin) throws OperationException;
	/**
	 * Current transfer status
	 * @return the status ID for this task
	 */
	public abstract int getStatus();
	/**
	 * Step: Finish the transfer and release the attached streams
	 */
	public abstract void flush() throws IOException;
	/**
	 * Step: Reset the task to the first step
	 */
	public	abstract void reset();
	/**
	 * Step: Write a chunk to output
	 * @param a the data bytes
	 * @param o the offset
	 * @param n the number of bytes
	 */
	public abstract void writeChunk(byte[] a, int o, int n) throws IOException;
	/**
	 * Step: Finish writing the current item
	 */
	public abstract void finishWrite() throws IOException;
	/**
	 * DataSink: Result of write is sent to
	 */
	public abstract void attachOutput(OutputStream out) throws IOException;
	/**
	 * Step: Retrieve a chunk of data
	 * @param b the data bytes
	 * @param o the offset
	 * @param n the number of bytes
	 * @return the number of bytes read, or -1 at the end
	 */
	public abstract int readChunk(byte b[], int ofs, int n) throws IOException;
	/**
	 * DataSource: input exposed as
	 */
	public abstract void attachInput(InputStream in) throws IOException;
}
