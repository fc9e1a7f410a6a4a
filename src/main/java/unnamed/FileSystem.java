package unnamed;

import elnenor.FtpItem;

public abstract class FileSystem {

    public abstract String getPath();

    public abstract void changeDirectory(String path) throws FtpException2, FtpException3;

    public abstract FtpItem[] listItems(boolean includeFiles, boolean includeDirectories) throws FtpException2, FtpException3;

    public abstract void deleteItem(FtpItem item) throws FtpException2, FtpException3;

    public abstract void renameItem(FtpItem item, String newName) throws FtpException2, FtpException3;

    public abstract void makeDirectory(String name) throws FtpException2, FtpException3;

    public abstract void download(FtpItem item) throws FtpException2, FtpException3;

    public abstract void setTransferMode(byte mode);

    public abstract FtpItem resolveItem(FtpItem item, String path);

    public abstract boolean isReadable(FtpItem item);

    public abstract DataSink openWriter(FtpItem item, boolean truncate, TransferTask task) throws FtpException3, FtpException2;

    public abstract void transfer(FtpItem source, DataSink sink, TransferMonitor progress, String destFolder, TransferTask task) throws FtpException2, FtpException3, InterruptedException;

    public abstract void close3();

    public abstract String getName();

    /**
     * -1 is the default size limit.
     */
    public long getSizeLimit() {
        return (long) -1;
    }
}
