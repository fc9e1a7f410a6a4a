/*
 * Writes bytes into a FileConnection, creating the file when it does not exist and opening its
 * output stream at construction. Without a TransferTask, write and close go straight to that
 * stream. With one, the stream is handed to the task through attachOutput, and writes, finishing
 * and flushing go through the task instead. close closes the connection even after an IOException,
 * which it rethrows as IOFailureException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileSink implements DataSink
{
  private FileConnection connection = null;
  private OutputStream stream = null;
  private TransferTask filter = null;
 
  public FileSink(FileConnection connection, TransferTask filter)
    throws IOException
  {
    this.connection = connection;
    this.filter = filter;
   if (!connection.exists())
     connection.create();
    this.stream = this.connection.openOutputStream();
   if (this.filter != null) {
     this.filter.attachOutput( this.stream );
    }
  }
 
  public final void close()
    throws IOFailureException
  {
    try
    {
     if (this.filter == null)
      {
        this.stream.flush();
        this.stream.close();
      }
     else
      {
       this.filter.finishWrite();
       this.filter.flush();
      }
     this.connection.close();
    }
    catch (IOException e)
    {
      try { this.connection.close(); } catch (IOException e1) { }
      throw new IOFailureException( e.getMessage() );
    }
  }
 public final void write( byte[] data, int offset, int length )
    throws IOFailureException
  {
    try
    {
      if (this.filter == null)
        this.stream.write(data, offset, length);
      else
       this.filter.writeChunk( data, offset, length );
    }
    catch (IOException e)
    {
     throw new IOFailureException( e.getMessage() );
    }
  }
 
  public final int getPreferredBufferSize()
  {
    int status;
    // Caps the preferred buffer at 15360 bytes; a smaller task status, such as 4096, is used
    // instead.
    if ((this.filter != null) && ((status = this.filter.getStatus()) < 15360)) {
      return status;
    }
    return 15360;
  }
}
