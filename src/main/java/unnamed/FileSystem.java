package unnamed;

import elnenor.FtpItem;

public abstract class FileSystem {

    public abstract String getPath();

    public abstract void changeDirectory(String path) throws OperationException, IOFailureException;

    public abstract FtpItem[] listItems(boolean includeFiles, boolean includeDirectories) throws OperationException, IOFailureException;

    public abstract void deleteItem(FtpItem item) throws OperationException, IOFailureException;

    public abstract void renameItem(FtpItem item, String newName) throws OperationException, IOFailureException;

    public abstract void makeDirectory(String name) throws OperationException, IOFailureException;

    public abstract void download(FtpItem item) throws OperationException, IOFailureException;

    public abstract void setTransferMode(byte mode);

    public abstract FtpItem resolveItem(FtpItem item, String path);

    public abstract boolean isReadable(FtpItem item);

    public abstract DataSink openWriter(FtpItem item, boolean truncate, TransferTask task) throws IOFailureException, OperationException;

    public abstract void transfer(FtpItem source, DataSink sink, TransferMonitor progress, String destFolder, TransferTask task) throws OperationException, IOFailureException, InterruptedException;

    public abstract void disconnect();

    public abstract String getName();

    /**
     * -1 is the default size limit.
     */
    public long getSizeLimit() {
        return (long) -1;
    }
}
