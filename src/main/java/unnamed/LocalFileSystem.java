package unnamed;

import elnenor.FtpItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

/**
 * A local file system abstraction
 */
public final class LocalFileSystem extends FileSystem
{	
	/**
	 * Index into ROOTS, so 1 means no fixed roots; loadConfigValue switches it to 0 on Sony
	 * Ericsson devices.
	 */
	private static int rootIndex = 1; // index of root array store in use
	// All the paths used should begin with file:///
	private static final String[][] ROOTS =
	{
		// Sony Ericsson
		{ "file:///e:/", null },
		// All the rest
		{ null, null }
	};
	/**
	 * Shared by createRecordWriter and saveRecordStore, so only one record write can be pending at
	 * a time.
	 */
	private static ByteArrayOutputStream tmpbuf = null;// buffer for the pending record store write
	/**
	 * Null means the view is the list of file system roots, not a directory.
	 */
	private FileConnection fc = null;// file connection
	private String pwd = "";// current location
	/**
	 * Updated by resolveItem from availableSize of the last item resolved.
	 */
	private long freeSpace = 0;// number of free bytes in the current slot
	/**
	 * On Nokia, going up is done by cutting the last segment off pwd instead of relying on the
	 * connection name.
	 */
	private boolean cutPathToGoUp = false;// navigate up by trimming the path
	/**
	 * Constructor for root
	 */
	public LocalFileSystem(String path)
	{
		try
		{
			this.cutPathToGoUp = PlatformDetector.isNokia();
			// An empty path starts at the root list with no open connection.
			if (path.length() == 0)
			{
				this.fc = null;
				return;
			}				
			else
			{
				// A path that is not a directory leaves fc null, so the view falls back to the
				// root list.
				if ((this.fc = (FileConnection)Connector.open("file://" + path, Connector.READ))
					.isDirectory() == false)
				{
					this.fc.close();
					this.fc = null;
					return;
				}
				this.pwd = path;
			}
		}
		catch (IOException ioe) { this.fc = null; }
	}
	public LocalFileSystem() { }
	// BEGIN I/O BLOCK
	/**
	 * Change directory to the given file
	 * @param file the file
	 * @throws IOFailureException cannot change directory
	 */
	public final void changeDirectory(String file) throws OperationException, IOFailureException
	{
		try
		{
			if (this.fc == null)
			{
				// Going up from the root list is ignored.
				if (file.equals("..")) return;// slot root
				StringBuffer sb;
				(sb = new StringBuffer("file://")).append('/');
				sb.append(file);// initial slot ("/" prefix forced, to stay consistent)
				this.fc = (FileConnection)Connector.open(sb.toString(), Connector.READ); 
				// Path plus name gives pwd in the "/root/dir/" form used by openFileConnection.
				this.pwd = new StringBuffer().append(this.fc.getPath()).append(this.fc.getName()).toString();
				return;
			}
			if (file.equals(".."))
			{	// top-level file connection is invalid
				if (this.cutPathToGoUp)
				{	
					int ofs;
					// The search starts two characters before the end to skip the trailing slash:
					// for "/e:/a/b/" it finds the slash before "b", so pwd becomes "/e:/a/".
					if ((ofs = this.pwd.lastIndexOf('/', this.pwd.length() - 2/*trailing*/)) > 0)
					{
						this.pwd = this.pwd.substring(0, ofs + 1/*ending slash*/);
						this.fc.close();
						this.fc = (FileConnection)Connector.open("file://" + this.pwd, Connector.READ);
					}
					else// first level (slot)
					{
						this.fc.close();
						this.fc = null;
						this.pwd = "";
					}
					return;
				}
				// An empty name means fc is at a slot root; going up from there returns to the
				// root list.
				if (this.fc.getName().equals(""))
				{
					this.fc.close();
					this.fc = null;
					this.pwd = "";
					return;
				}
			}
			// Descends, or goes up for "..", relative to the current connection; it is opened anew by
			// URL, since setFileConnection does nothing on some hosts (MicroEmulator's JSR-75).
			FileConnection next = (FileConnection)Connector.open(file.equals("..") ? "file://" + this.pwd.substring(0,
				this.pwd.lastIndexOf('/', this.pwd.length() - 2) + 1) : this.fc.getURL() + file, Connector.READ);
			this.fc.close();
			this.fc = next;
			this.pwd = new StringBuffer().append(this.fc.getPath()).append(this.fc.getName()).toString();
		}
		catch (IOException ioe) { throw new IOFailureException(ioe.getMessage()); }
	}
	/**
	 * Set the listing cache size (no cache for local files)
	 * @param size cache size
	 */
	public final void setCacheSize(byte size) { }// normal i/o device
	/**
	 * Get current location
	 * @return location
	 */
	public final String getPath() { return this.pwd; }
	/**
	 * Get a list of available items
	 * @return the item list, starting with the current directory
	 * @throws IOFailureException listing failed
	 */
	public final FtpItem[] listItems(boolean refresh, boolean includeHidden) throws OperationException, IOFailureException
	{
		try
		{
			Vector list;
			(list = new Vector(0)).addElement(new FtpItem(this.pwd, (byte)1));
			Enumeration entries = (this.fc == null) ? FileSystemRegistry.listRoots() : 
				this.fc.list("*", includeHidden);
			while (entries.hasMoreElements())
			{
				String entry;
				FtpItem item;
				// Entries ending in a slash are directories; files also get flags for text type
				// and gzip.
				if ((entry = (String)entries.nextElement()).charAt(entry.length() - 1) == '/') item =
				    new FtpItem(entry, (byte)1);
				else { item = new FtpItem(entry, (byte)2); item.setFlag((byte)3,
				    CipherFilter.isEncrypted(item)); item.setFlag((byte)4, TransferFilter.isGzipped(item)); }
				list.addElement(item);
			}
			FtpItem[] items = new FtpItem[list.size()];
			list.copyInto(items);
			return items;
		}
		catch (IOException ioe) { throw new IOFailureException(ioe.getMessage()); }
	}
	/**
	 * Populate item with extra details (don't throw exceptions for generic I/O errors)
	 */
	public final FtpItem resolveItem(FtpItem item, String folder)
	{
		try
		{
			// Only at the root list is item.name a root name, so the slot is opened directly; its
			// totalSize is used as the item size.
			if ((folder == null) && (this.fc == null))
			{
				if (this.fc == null)
				{
					StringBuffer sb;
					(sb = new StringBuffer("file://")).append('/');
					sb.append(item.name);
					FileConnection fc = (FileConnection)Connector.open(sb.toString(), Connector.READ);
					item.size = fc.totalSize();
					this.freeSpace = fc.availableSize();
					fc.close();
				}
			}
			else
			{
				FileConnection fc = this.openFileConnection(item.name, Connector.READ, folder);
				item.size = (item.isDirectory()) ? fc.directorySize(true) : fc.fileSize();
				item.info = new Date(fc.lastModified()).toString();
				// Reads from this item set getFreeSpace, so the figure reflects whichever item was
				// resolved last.
				this.freeSpace = fc.availableSize();
				item.setFlag((byte)1, fc.canWrite());
				item.setFlag((byte)0, fc.canRead());
				item.setFlag((byte)2, fc.isHidden());
				fc.close();
			}
		}
		catch (IOException ioe) { /* the item keeps what could be read */ }
		return item;
	}
	/**
	 * Free space where the item last resolved lies
	 * @return the number of free bytes
	 */
	public final long getFreeSpace() { return this.freeSpace; }
	/**
	 * Apply the item's hidden, writable and readable flags to the file
	 * @throws OperationException attribute not supported or file is read-only
	 * @throws IOFailureException operation failed
	 */
	public final void setAttributes(FtpItem item) throws OperationException, IOFailureException
	{
		FileConnection connection = null;
		try
		{
			connection = this.openFileConnection(item.name, Connector.READ_WRITE, null);
			// Flag 2 maps to hidden, flag 1 to writable and flag 0 to readable, the same indices
			// resolveItem sets.
			int hidden = item.hasFlag((byte)2) ? 1 : 0;
			int writable = item.hasFlag((byte)1) ? 1 : 0;
			int readable = item.hasFlag((byte)0) ? 1 : 0;
			connection.setHidden(hidden != 0);// non-zero semantics
			connection.setWritable(writable != 0);
			connection.setReadable(readable != 0);
			// Setting an attribute may have no effect, so it is read back and an error is raised
			// when it did not change.
			if (hidden != 0)
				if (connection.isHidden() != (hidden != 0))
					throw new OperationException("Could not set to hidden.\n" +
						"The underlying file system does not support the Hidden attribute");
			if (writable == 0)
				if (connection.canWrite() != (writable != 0))
					throw new OperationException("Could not set to Read Only.\n" +
						"The underlying file system does not support Read Only attribute");
			return;
		}
		catch (IOException ioe) { throw new IOFailureException("Error during operation"); }
		catch (SecurityException se) { throw new OperationException("File/Directory is read-only"); }
		finally { try { if (connection != null) connection.close(); } catch (IOException e) { } }
	}
	/**
	 * Test whether the item exists
	 * @return true if the file exists
	 */
	public final boolean exists(FtpItem item)
	{
		try
		{
			FileConnection connection = this.openFileConnection(item.name, Connector.READ, null);
			boolean found = connection.exists();
			connection.close();
			return found;
		}
		catch (IOException ioe) { return false; }
	}
	/**
	 * Open a sink for writing to the given item
	 * @return the sink
	 * @throws IOFailureException the file could not be opened
	 */
	public final DataSink openWriter(FtpItem item, boolean truncate, TransferTask task)
		throws IOFailureException, OperationException
	{
		try
		{
			FileConnection connection = this.openFileConnection(item.name, Connector.READ_WRITE, null);
			return new FileSink(connection, task);
		}
		catch (IOException ioe) { throw new IOFailureException(ioe.getMessage()); }
	}
	/**
	 * Copy a local file into the given sink
	 * @throws IOFailureException transport error
	 * @throws OperationException item is a directory or doesn't exist
	 */
	public final void transfer(FtpItem item, DataSink sink, TransferMonitor monitor, String sourceFolder, TransferTask task)
		throws OperationException, IOFailureException, InterruptedException
	{
		long pos = 0;// number of bytes already read from file
		InputStream input = null;
		FileConnection connection = null;
		try
		{			
			if ((connection = this.openFileConnection(item.name, Connector.READ, sourceFolder)).isDirectory())
				throw new OperationException("Can't copy directory " + item.name);
			if (connection.exists() == false)
				throw new OperationException("File not found " + item.name);
			if (task != null)
				task.attachInput(input = connection.openInputStream());
			else input = connection.openInputStream();
			int r, l;
			byte[] b = new byte[l = sink.getPreferredBufferSize()];
			// With a task attached, reads go through readChunk so the task can change the data on
			// the way; otherwise the raw stream is read directly.
			if (task == null) while ((r = input.read(b)) != -1)
			{
				sink.write(b, 0, r);
				monitor.updateProgress(pos += r);
			}
			else while ((r = task.readChunk(b, 0, l)) != -1)
			{
				sink.write(b, 0, r);
				monitor.updateProgress(pos += r);
			}
		}
		catch (IOException ioe) { throw new IOFailureException(ioe.getMessage()); }
		finally
		{
			try
			{
				// Closing is left to the task's flush when a task owns the input stream.
				if (task != null) task.flush();
				else if (input != null) input.close();
				if (connection != null) connection.close();
			}
			catch (IOException e) { }
		}
	}
	/**
	 * Close the FS
	 */
	public final void disconnect()
	{
		try { if (this.fc != null) this.fc.close(); }
		catch (IOException e) { }
	}
	// END I/O block
	/**
	 * Open a file connection to the given location
	 * @param name base (or only) location
	 * @param mode file mode
	 * @param override optional internal root to use
	 * @return the connection, or null when no directory is open
	 * @throws IOException generic file exception
	 */
	private FileConnection openFileConnection(String name, int mode, String override) throws IOException
	{
		// Returns null at the root list when no override root is given; only deleteItem checks
		// for this.
		FileConnection connection = null;
		if (this.fc != null || override != null)
		{
			StringBuffer sb = new StringBuffer();
			// name is added directly after the directory URL or the override root, so it must be
			// relative to it.
			if (override == null) sb.append(this.fc.getURL());
			else
			{
				sb.append("file://");
				sb.append(override);
			}
			sb.append(name);
			connection = (FileConnection)Connector.open(sb.toString(), mode);
		}
		return connection;
	}
	public final void deleteItem(FtpItem item) throws OperationException, IOFailureException
	{
		FileConnection connection = null;
		try
		{
			connection = this.openFileConnection(item.name, Connector.WRITE, null);
			if (connection != null) connection.delete();
		}
		catch (IOException e) { throw new IOFailureException("Operation failed. File might be read-only."); }
		catch (SecurityException sec) { throw new OperationException("File/Directory is read-only"); }
		finally { try { if (connection != null) connection.close(); } catch (IOException e) { } }
	}

	public final String getName() { return "Local"; }

	public final void renameItem(FtpItem item, String name) throws OperationException, IOFailureException
	{
		FileConnection connection = null;
		try
		{
			connection = this.openFileConnection(item.name, Connector.WRITE, null);
			connection.rename(name);
		}
		catch (IOException e) { throw new IOFailureException("Operation failed. File might be read-only."); }
		catch (IllegalArgumentException iae) { throw new OperationException("Illegal File Name"); }
		catch (SecurityException sec) { throw new OperationException("File/Directory is read-only"); }
		finally { try { if (connection != null) connection.close(); } catch (IOException e) { } }
	}

	public final void makeDirectory(String name) throws OperationException, IOFailureException
	{
		FileConnection connection = null;
		try
		{
			// The trailing slash marks the target as a directory for mkdir.
			connection = this.openFileConnection(name + '/', Connector.WRITE, null);
			connection.mkdir();
		}
		catch (IOException e) { throw new IOFailureException("Could not create directory"); }
		catch (SecurityException sec) { throw new OperationException("File/Directory is read-only"); }
		finally { try { if (connection != null) connection.close(); } catch (IOException e) { } }
	}
	/**
	 * Get a data input over the first record of a RecordStore
	 * @param name the record store containing Data Input
	 * @return the Data Input
	 * @throws IOFailureException on any error
	 */
	public static DataInput readRecordStore(String name) throws IOFailureException
	{
		try
		{
			RecordStore rs;
			// Only record 1 is used; an empty store counts as an error.
			if ((rs = RecordStore.openRecordStore(name, false)).getNumRecords() > 0)
			{
				DataInputStream in = null;
				byte[] r = rs.getRecord(1);
				in = new DataInputStream(new ByteArrayInputStream(r));
				rs.closeRecordStore();
				return in;
			}
			throw new IOFailureException();
		}
		catch (Exception e) { throw new IOFailureException(); }
	}
	/**
	 * Create a buffered Data Output to a RecordStore
	 * <br>Call this to start saving to a RMS
	 * @see saveRecordStore()
	 * @return the Data Output to use for writing
	 * @throws IOFailureException on any error
	 */
	public static DataOutput createRecordWriter() throws IOFailureException
	{
		tmpbuf = new ByteArrayOutputStream();
		DataOutputStream out;
		// Data goes to tmpbuf until saveRecordStore writes it out.
		return out = new DataOutputStream(tmpbuf);
	}
	/**
	 * Save the buffered data as the first record of a RecordStore
	 * @param out the Output object to save data from
	 * @param name the record store to write to
	 * @throws IOFailureException on any error during operation
	 */
	public static void saveRecordStore(DataOutput out, String name) throws IOFailureException
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			((DataOutputStream)out).flush();
			// Record 1 is overwritten if it exists, so the store always holds a single record.
			if (rs.getNumRecords() > 0) rs.setRecord(1, tmpbuf.toByteArray(), 0, tmpbuf.size());
			else rs.addRecord(tmpbuf.toByteArray(), 0, tmpbuf.size());
			rs.closeRecordStore();
			((DataOutputStream)out).close();
			// Releases the buffer, so a new save needs another createRecordWriter first.
			tmpbuf = null;
		}
		catch (Exception e) { throw new IOFailureException(); }
	}
	/**
	 * Close a data input
	 */
	public static void closeRecordReader(DataInput in) throws IOFailureException
	{
		try { ((DataInputStream)in).close(); }
		catch (IOException ioe) { throw new IOFailureException(); }
	}
	/**
	 * Header value written at the start of the config file
	 */
	private static final int MSIDX = 20;
	/**
	 * Read the stored timestamp from msconf.dat in the first usable root,
	 * creating the file with the given settings' timestamp when it is missing
	 * @return the stored timestamp, or Long.MAX_VALUE if none could be read
	 */
	public static long loadConfigValue(ConnectionSettings con)
	{
		// Sets shared static state, so it affects all later calls.
		if (PlatformDetector.isSonyEricsson()) rootIndex = 0;
		long stamp = Long.MAX_VALUE;
		// One extra slot at the end holds a private or graphics directory reported by the
		// platform.
		String[] use = new String[ROOTS[rootIndex].length + 1/*private*/];
		int i = 0; for (; i < ROOTS[rootIndex].length; i++) use[i] = ROOTS[rootIndex][i];
		use[use.length - 1] = System.getProperty("fileconn.dir.private");
		if (use[use.length - 1] == null)
			use[use.length - 1] = System.getProperty("fileconn.dir.graphics");
		for (i = 0; i < use.length; i++)
		{
			boolean done = false;
			FileConnection fc = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			try
			{
				// Null roots are skipped; the finally block still runs but done is false, so the
				// loop goes on.
				if (use[i] == null) continue;
				String use2;
				if ((fc = (FileConnection)Connector.open(use2 = new StringBuffer().append(use[i]).
					append("msconf.dat").toString(), Connector.READ)).exists())
				{
					if (fc.isDirectory() == false)
					{
						dis = fc.openDataInputStream();
						// The header value is read and not checked.
						dis.readInt();// header
						stamp = dis.readLong();
						dis.close();
						done = true;
					}
					fc.close();
				}
				else
				{
					fc.close();
					fc = (FileConnection)Connector.open(use2, Connector.READ_WRITE);
					fc.create();
					dos = fc.openDataOutputStream();
					dos.writeInt(MSIDX);
					dos.writeLong(con.timestamp);
					dos.close();
					// A newly created file is marked hidden and read-only after it is written, and
					// stamp stays Long.MAX_VALUE in this case.
					fc.setHidden(true);
					fc.setWritable(false);
					fc.close();
					done = true;
				}
			}
			catch (Exception e) { try
			{
				if (fc != null) fc.close();
				if (dis != null) dis.close();
				if (dos != null) dos.close();
			}
			catch (Exception e1) { } }
			finally { if (done) break; }
		}
		return stamp;
	}
}
