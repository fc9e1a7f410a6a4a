/*
 * Holds one saved connection's settings and writes or reads them as a fixed sequence of
 * DataOutput/DataInput fields, then hands the same stream to the inherited writeTo or readFrom for
 * the rest of the record. The next field lets records be chained into a list.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One saved FTP connection; value holds its home directory.
 */
public final class ConnectionParams extends TextRecord
{
	public String name = "";
	public String address = "";
	public String user = "";
	public String password = "";
	/**
	 * Defaults to 21, the standard FTP control port; load overwrites it with the stored value.
	 */
	public int port = 21;
	public boolean anonymous = false;
	public boolean passiveMode = false;
	public boolean secure = false;
	public boolean clearData = false;
	public boolean useServerName = false;
	/**
	 * The read strategy, 0 to 3.
	 */
	public int connectionMode = 0;
	/**
	 * Link to the following record in a singly linked chain; neither save nor load writes it.
	 */
	public ConnectionParams next = null;

	/**
	 * Field order here must match load.
	 */
	public final void save(DataOutput out) throws IOException
	{
		// writeUTF puts a two-byte length before the modified UTF-8 bytes, so readUTF reads each
		// string back exactly; a string whose encoding exceeds 65535 bytes makes it throw
		// UTFDataFormatException.
		out.writeUTF(this.name);
		out.writeUTF(this.address);
		out.writeUTF(this.user);
		out.writeUTF(this.password);
		out.writeInt(this.port);
		out.writeBoolean(this.anonymous);
		out.writeBoolean(this.passiveMode);
		out.writeBoolean(this.secure);
		out.writeBoolean(this.clearData);
		out.writeBoolean(this.useServerName);
		out.writeInt(this.connectionMode);
		// The inherited fields come last, so readFrom must also run only after every field above
		// has been read.
		writeTo(out);
	}

	public final void load(DataInput in) throws IOException
	{
		// Reads in the order save writes; a stream that ends early throws EOFException, leaving
		// the fields read so far changed.
		this.name = in.readUTF();
		this.address = in.readUTF();
		this.user = in.readUTF();
		this.password = in.readUTF();
		this.port = in.readInt();
		this.anonymous = in.readBoolean();
		this.passiveMode = in.readBoolean();
		this.secure = in.readBoolean();
		this.clearData = in.readBoolean();
		this.useServerName = in.readBoolean();
		this.connectionMode = in.readInt();
		readFrom(in);
	}
}
