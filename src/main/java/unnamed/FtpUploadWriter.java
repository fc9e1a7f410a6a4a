package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Data sink writing to a file on the FTP server
 * The remote file is opened at constructor time
 */
public final class FtpUploadWriter implements DataSink
{
	private FtpClient session = null;
	private String path = null;// the name of the file on server
	private OutputStream output = null;
	public FtpUploadWriter(FtpClient session, String path, boolean truncate)
		throws IOFailureException, OperationException
	{
		try
		{
			this.session = session;
			this.path = path;
			// truncate true means the file is overwritten, false means data is appended.
			this.output = this.session.openOutput(this.path, !truncate);
		}
		catch (IOException ioe) { throw new IOFailureException("Server message: " + ioe.getMessage()); }
		catch (FtpServerException fse) { throw new OperationException("Server message: " + fse.getMessage()); }
	}
	/**
	 * Close the upload stream
	 */
	public final void close() throws IOFailureException, OperationException
	{
		try { this.session.closeOutput(this.output); }
		catch (IOException e) { throw new IOFailureException(e.getMessage()); }
		catch (FtpServerException ftpe) { throw new OperationException(ftpe.getMessage()); }
	}
	/**
	 * Write data
	 * @param b the buffer holding the data
	 * @param ofs offset
	 * @param len amount of data
	 */
	public final void write(byte[] b, int ofs, int len) throws IOFailureException
	{
		// Server replies are not checked here; they come back only in finish.
		try { FtpClient.writeBytes(b, ofs, len, this.output); }
		catch (IOException ioe) { throw new IOFailureException(ioe.getMessage()); }
	}
	/**
	 * Get preferred buffer size for transfers
	 */
	public final int getPreferredBufferSize() { return 1024; }
}
