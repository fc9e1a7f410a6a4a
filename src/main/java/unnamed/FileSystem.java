/*
 * Abstract contract for a browsable store of FtpItem entries: navigating by path, listing,
 * deleting, renaming, creating directories and setting attributes, plus moving file contents. A
 * copy opens a DataSink on the target store with openWriter, and the source store's transfer then
 * pushes the source item's bytes into that sink. Most operations declare OperationException and
 * IOFailureException. Subclasses that cannot report free space keep getFreeSpace's default.
 */
package unnamed;

import elnenor.FtpItem;

public abstract class FileSystem {

    public abstract String getPath();

    public abstract void changeDirectory(String path) throws OperationException, IOFailureException;

    public abstract FtpItem[] listItems(boolean refresh, boolean includeHidden) throws OperationException, IOFailureException;

    public abstract void deleteItem(FtpItem item) throws OperationException, IOFailureException;

    public abstract void renameItem(FtpItem item, String newName) throws OperationException, IOFailureException;

    public abstract void makeDirectory(String name) throws OperationException, IOFailureException;

    public abstract void setAttributes(FtpItem item) throws OperationException, IOFailureException;

    public abstract void setCacheSize(byte size);

    public abstract FtpItem resolveItem(FtpItem item, String path);

    public abstract boolean exists(FtpItem item);

    /**
     * TextDocument returns itself here, so the same object receives the bytes that another store's
     * transfer writes.
     */
    public abstract DataSink openWriter(FtpItem item, boolean truncate, TransferTask task) throws IOFailureException, OperationException;

    /**
     * TextDocument's version encodes its text and writes it to the sink in chunks sized by
     * getPreferredBufferSize, reporting the running byte total to the monitor.
     */
    public abstract void transfer(FtpItem source, DataSink sink, TransferMonitor progress, String sourceFolder, TransferTask task) throws OperationException, IOFailureException, InterruptedException;

    public abstract void disconnect();

    public abstract String getName();

    /**
     * -1 is the default: no figure for the free space.
     */
    public long getFreeSpace() {
        return -1;
    }
}
