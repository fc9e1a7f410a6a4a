/*
 * Presents an FTP server as a FileSystem: the constructor connects, logs in and moves to a start
 * directory, and later calls list, change, create, rename and delete through the FtpClient held in
 * client. The current listing lives in items, whose entry 0 is an item named after the current
 * directory path. That name is the key of a small most-recently-used cache of listings in
 * itemCache, so returning to a directory can reuse its listing. Operations that alter the
 * directory patch items and the most recent cache slot in place. IOExceptions surface as
 * IOFailureException and server replies mostly as OperationException.
 */
package unnamed;

import elnenor.FtpItem;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

public final class RemoteFileSystem extends FileSystem {
    /**
     * Set once any entry of slowDevices matches the platform; being static, it holds for every
     * instance and makes readWithTimeout use strategy 3.
     */
    private static boolean slowDevice;
    private static final String[] slowDevices;
    private FtpClient client;
    private String currentDirectory;
    /**
     * Listing of currentDirectory, or null when none is held; null makes the next listItems call
     * fetch from the server.
     */
    private FtpItem[] items;
    private FtpItem[][] itemCache;
    /**
     * Number of filled slots at the front of itemCache, oldest at 0 and most recent at cacheCount
     * - 1; later slots are null.
     */
    private byte cacheCount;
    private ConnectionParams settings;

    static {
        RemoteFileSystem.slowDevice = false;
        slowDevices = new String[]{"R1AA008"};
    }

    /**
     * Connects and logs in with settings, turning every failure into IOFailureException with a
     * readable message; cacheSize sets how many earlier listings are kept besides the current one.
     */
    public RemoteFileSystem(ConnectionParams settings, int timeout, String identity, byte cacheSize) throws IOFailureException {
        super();
        this.client = null;
        this.currentDirectory = null;
        this.items = null;
        // One slot, the length setCacheSize(0) expects, so a zero size keeps this array as it is.
        this.itemCache = new FtpItem[1][];
        this.cacheCount = 0;
        this.settings = null;
        try {
            RemoteFileSystem.detectSlowDevices();
            this.settings = settings;
            // Runs before the client exists; items is still null here, so nothing is carried into
            // the cache.
            this.setCacheSize(cacheSize);
            this.client = new FtpClient(settings.connectionMode);
            this.client.passiveMode = settings.passiveMode;
            this.client.connect(settings.port, settings.secure);
            if (settings.secure) {
                // The clear-data option is given inverted: setProtectData(true) sends PROT P.
                this.client.setProtectData(!settings.clearData);
            }
            this.client.useServerName = settings.useServerName;

            if (settings.anonymous) {
                // Anonymous login passes the caller's identity string as the password.
                this.client.login(settings.address, "anonymous", identity);
            } else {
                this.client.login(settings.address, settings.user, settings.password);
            }

            // A refused move to the start directory is ignored and the session stays where login
            // left it; connection errors from changeDirectory still propagate as
            // IOFailureException.
            try {
                if (settings.value.length() != 0) {
                    this.changeDirectory(settings.value);
                }
            } catch (OperationException ignored) {
            }

            // Asks the server even after changeDirectory set the path, which also covers an empty
            // start directory.
            this.currentDirectory = this.client.getCurrentDirectory();
            return;
        } catch (ConnectionNotFoundException e) {
            // ConnectionNotFoundException extends IOException, so this catch must come before the
            // IOException one; the message names the server address instead.
            throw new IOFailureException("Could not establish connection: " + settings.address);
        } catch (IOException e) {
            String message = e.getMessage();
            if (message == null || message.length() == 0) {
                message = "Connection Error.";
            }
            throw new IOFailureException(message);
        } catch (FtpServerException e) {
            // Server errors while connecting are reported as IOFailureException, not
            // OperationException as in the other operations.
            throw new IOFailureException(e.getMessage());
        }
    }

    /**
     * Sets the static flag when PlatformDetector matches any listed identifier; nothing clears it
     * again, so a match lasts for the life of the class.
     */
    private static void detectSlowDevices() {
        for (int i = 0; i < RemoteFileSystem.slowDevices.length; i++) {
            if (PlatformDetector.matchesPlatform(RemoteFileSystem.slowDevices[i])) {
                RemoteFileSystem.slowDevice = true;
            }
        }
    }

    public final void setAttributes(FtpItem ftpItem) throws OperationException, IOFailureException {
    }

    /**
     * Downloads item from sourceFolder into dataSink, reporting the running byte total to monitor
     * after each chunk. Only -1 from readWithTimeout ends the loop; a 0 just continues. Example:
     * chunks of 1023, 1023 and 500 bytes report 1023, 2046 and 2546.
     */
    public final void transfer(FtpItem item, DataSink dataSink, TransferMonitor monitor, String sourceFolder, TransferTask task) throws OperationException, IOFailureException, InterruptedException {
        InputStream stream = null;
        try {
            stream = this.client.openInput(item.name, false, sourceFolder);
            long total = 0;
            byte[] buffer = new byte[1024];
            int read;
            while ((read = RemoteFileSystem.readWithTimeout(stream, buffer, this.settings.connectionMode)) != -1) {
                dataSink.write(buffer, 0, read);
                total += read;
                monitor.updateProgress(total);
            }

            this.client.closeInput(stream);
            return;
        } catch (FtpServerException e) {
            throw new OperationException("Server message: " + e.getMessage());
        } catch (IOException e) {
            throw new IOFailureException("Server message: " + e.getMessage());
        } catch (InterruptedException e) {
            // On interruption the stream is closed as far as possible, close errors are dropped,
            // and the InterruptedException goes back to the caller.
            try {
                if (stream != null) {
                    this.client.closeInput(stream);
                }
            } catch (FtpServerException | IOException ignored) {
            }

            throw e;
        }
    }

    /**
     * Example: setCacheSize(3) on a one-slot cache builds four empty slots, then re-adds a held
     * listing as slot 0 with cacheCount 1; any other cached listings are dropped.
     */
    public final void setCacheSize(byte cacheSize) {
        if (this.itemCache != null) {
            // Giving the current size again leaves the cache and its listings as they are.
            if (this.itemCache.length == cacheSize + 1) {
                return;
            }

            this.itemCache = null;
        }

        // The cache holds one more slot than requested, so a size of 0 still keeps the current
        // listing.
        this.itemCache = new FtpItem[cacheSize + 1][];
        int index;
        for (index = 0; index < this.itemCache.length; ++index) {
            this.itemCache[index] = null;
        }

        this.cacheCount = 0;
        // The listing held goes into the new cache, as the most recent one.
        if (this.items != null) {
            this.addToCache(this.items);
        }
    }

    // Looks up a cached listing by directory path and moves it to the most recent slot
    private FtpItem[] takeFromCache(String path) {
        if (this.itemCache.length == 0) {
            return null;
        }

        int lastIndex = this.cacheCount - 1;
        int foundIndex = 0;
        boolean found = false;
        int index;
        for (index = 0; index < this.cacheCount; ++index) {
            // Compares against entry 0 of each listing, the directory item listItems puts first;
            // only the first match is taken.
            if ((this.itemCache[index] != null) && (path.equals(this.itemCache[index][0].name))) {
                foundIndex = index;
                found = true;
                break;
            }
        }

        FtpItem[] cached = null;
        if (found) {
            cached = this.itemCache[foundIndex];
            // Example: with listings A, B, C in slots 0 to 2 and B found, C shifts to slot 1, slot
            // 2 is nulled, cacheCount drops to 2, and B returns at slot 2 as the most recent.
            this.removeFromCache(foundIndex, lastIndex);
            this.itemCache[this.cacheCount] = cached;
            ++this.cacheCount;
        }

        return cached;
    }

    /**
     * Removes the entry at startIndex by shifting slots startIndex + 1 through endIndex down one
     * and nulling endIndex; callers pass the last filled slot as endIndex. cacheCount drops only
     * when startIndex <= endIndex.
     */
    private void removeFromCache(int startIndex, int endIndex) {
        if (this.itemCache.length == 0) {
            return;
        }

        int currentIndex = startIndex;
        while (true) {
            if (currentIndex >= endIndex) {
                break;
            }

            if (currentIndex < this.itemCache.length - 1) {
                this.itemCache[currentIndex] = this.itemCache[currentIndex + 1];
            }

            ++currentIndex;
        }

        this.itemCache[endIndex] = null;
        if (startIndex <= endIndex) {
            --this.cacheCount;
        }
    }

    private void addToCache(FtpItem[] items) {
        if (this.itemCache.length == 0) {
            return;
        }

        // A full cache drops slot 0, the least recently used listing, before appending. Example:
        // two slots holding A, B, then adding C leaves B, C.
        if (this.cacheCount == this.itemCache.length) {
            this.removeFromCache(0, this.itemCache.length - 1);
        }

        this.itemCache[this.cacheCount] = items;
        ++this.cacheCount;
    }

    public final void changeDirectory(String path) throws OperationException, IOFailureException {
        try {
            this.client.changeDirectory(path);
            // The key is the server's form of the path after the change, not the argument as
            // given, so it matches the names listItems stores in entry 0.
            this.currentDirectory = this.client.getCurrentDirectory();
            // A cache miss sets items to null, so the next listItems call fetches the new
            // directory.
            this.items = this.takeFromCache(this.currentDirectory);
            return;
        } catch (IOException e) {
            String message = e.getMessage();
            if (message == null || message.length() == 0) {
                message = "Connection Error.";
            }
            throw new IOFailureException(message);
        } catch (FtpServerException e) {
            throw new OperationException(e.getMessage());
        }
    }

    public final String getPath() {
        return this.currentDirectory;
    }

    public final DataSink openWriter(FtpItem item, boolean truncate, TransferTask task) throws IOFailureException, OperationException {
        return new FtpUploadWriter(this.client, item.name, truncate);
    }

    /**
     * Returns the held listing unless refresh is set or none is held; otherwise fetches the
     * current directory's entries into a new array with the directory item at 0 and entries from
     * 1.
     */
    public final FtpItem[] listItems(boolean refresh, boolean includeHidden) throws OperationException, IOFailureException {
        if ((!refresh) && (this.items != null)) {
            return this.items;
        }

        // Remembered before items is cleared: refreshing a held listing overwrites the most recent
        // cache slot instead of adding a second entry for the same directory.
        boolean wasListed = this.items != null;
        // Cleared first so a failed fetch leaves no listing held and the next call asks the server
        // again.
        this.items = null;
        try {
            if (refresh) {
                // Without refresh, currentDirectory was already set by the constructor or
                // changeDirectory.
                this.currentDirectory = this.client.getCurrentDirectory();
            }

            DirectoryListing listing = this.client.listDirectory();
            // One extra slot for the directory item; for example 5 entries give a 6-element array.
            this.items = new FtpItem[listing.count() + 1];
            // The cache key: named with the full current path and given the same type byte
            // makeDirectory uses for new directories.
            FtpItem ftpItem = new FtpItem(this.currentDirectory, (byte) 1);
            this.items[0] = ftpItem;
            int index = 1;
            while (listing.next()) {
                ftpItem = new FtpItem(listing.getName(), listing.getType());
                ftpItem.size = listing.getSize();
                ftpItem.info = listing.getDetail();
                ftpItem.group = listing.getGroup();
                ftpItem.owner = listing.getOwner();
                ftpItem.permissions = listing.getPermissions();
                this.items[index] = ftpItem;
                ++index;
            }

            if (wasListed) {
                this.itemCache[this.cacheCount - 1] = this.items;
            } else {
                this.addToCache(this.items);
            }

            return this.items;
        } catch (IOException e) {
            String message = e.getMessage();
            if (message == null || message.length() == 0) {
                message = "Connection Error.";
            }
            throw new IOFailureException(message);
        } catch (FtpServerException e) {
            throw new OperationException(e.getMessage());
        }
    }

    public final void disconnect() {
        try {
            // client and listings are cleared only when the server disconnect succeeds; a failure
            // is dropped and leaves them set.
            this.client.disconnect();
            this.client = null;
            this.items = null;
            // items is cleared first so setCacheSize has no listing to carry into the resized
            // cache.
            this.setCacheSize((byte) 0);
        } catch (FtpServerException | IOException ignored) {
        }
    }

    public final void deleteItem(FtpItem ftpItem) throws OperationException, IOFailureException {
        try {
            if (ftpItem.isDirectory()) {
                this.client.removeDirectory(ftpItem.name);
            } else {
                this.client.deleteFile(ftpItem.name);
            }

            // Rebuilds the listing without the deleted item, matched by reference, so ftpItem must
            // be the object from this listing. The target check stops writes past the shorter
            // array when nothing matches.
            FtpItem[] remaining = new FtpItem[this.items.length - 1];
            boolean found = false;
            int target = 0;
            int index;
            for (index = 0; index < this.items.length; ++index) {
                if (this.items[index] == ftpItem) {
                    found = true;
                } else {
                    if (target < remaining.length) {
                        remaining[target] = this.items[index];
                    }

                    ++target;
                }
            }

            if (found) {
                this.items = remaining;
                // Keeps the most recent cache slot, which holds this directory's listing, in step
                // with items.
                this.itemCache[this.cacheCount - 1] = this.items;
            }
            return;
        } catch (IOException e) {
            throw new IOFailureException("Server message: " + e.getMessage());
        } catch (FtpServerException e) {
            throw new OperationException("Server message: " + e.getMessage());
        }
    }

    public final FtpItem resolveItem(FtpItem ftpItem, String parentDir) {
        return ftpItem;
    }

    public final String getName() {
        return this.settings.name;
    }

    public final void renameItem(FtpItem ftpItem, String filename) throws OperationException, IOFailureException {
        try {
            this.client.renameFile(ftpItem.name, filename);
            // Renames the passed object in place, so when it comes from the listing, items and its
            // cache slot show the new name without a refetch.
            ftpItem.name = filename;
            return;
        } catch (IOException e) {
            throw new IOFailureException("Server message: " + e.getMessage());
        } catch (FtpServerException e) {
            throw new OperationException("Server message: " + e.getMessage());
        }
    }

    public final void makeDirectory(String name) throws OperationException, IOFailureException {
        try {
            this.client.makeDirectory(name);
            // Appends the new directory at the end with only name and type set, without asking the
            // server; its other details stay unset until a refresh.
            FtpItem directory = new FtpItem(name, (byte) 1);
            FtpItem[] items = new FtpItem[this.items.length + 1];
            System.arraycopy(this.items, 0, items, 0, this.items.length);
            items[items.length - 1] = directory;
            this.items = items;
            this.itemCache[this.cacheCount - 1] = this.items;
            return;
        } catch (IOException e) {
            throw new IOFailureException("Server message: " + e.getMessage());
        } catch (FtpServerException e) {
            throw new OperationException("Server message: " + e.getMessage());
        }
    }

    /**
     * Matches names against the held listing, entry 0 included, and returns false when no listing
     * is held; the server is not asked.
     */
    public final boolean exists(FtpItem ftpItem) {
        boolean result = false;
        if (this.items != null) {
            int index;
            for (index = 0; index < this.items.length; ++index) {
                if (this.items[index].name.equals(ftpItem.name)) {
                    return true;
                }
            }

            return result;
        }

        return result;
    }

    // Reads a chunk using one of several strategies (0-3) to work around device stream quirks
    public static int readWithTimeout(InputStream stream, byte[] buffer, int mode) throws IOException {
        int total = 0;
        long waited = 0;
        long sleepTime = 20;
        long maxSleepTime = 2500;
        // The connection mode is the read strategy number, 0 to 3, and the slow device list forces
        // strategy 3.
        int strategy = mode;
        if (RemoteFileSystem.slowDevice) {
            strategy = 3;
        }

        // Strategy 3 polls available() every 20 ms and gives up after 2500 ms, about 125 polls,
        // then reads only what is already buffered, at most buffer.length - 1 bytes, so read does
        // not block.
        if (strategy == 3) {
            try {
                while (stream.available() == 0) {
                    // An interrupted sleep is swallowed and does not count toward waited.
                    try {
                        Thread.sleep(sleepTime);
                        waited += sleepTime;
                        if (waited >= maxSleepTime) {
                            // This escapes the inner catch, which takes only InterruptedException,
                            // and reaches the outer catch, where it becomes -1.
                            throw new IOException("FileSystemRemote: readInputStream().4. Time out received!!!");
                        }
                    } catch (InterruptedException ignored) {
                    }
                }

                int available = stream.available();
                if (available >= buffer.length - 1) {
                    total = stream.read(buffer, 0, buffer.length - 1);
                } else {
                    total = stream.read(buffer, 0, available);
                }

                stream.available();
            } catch (IOException e) {
                // Any IOException ends the stream with -1 unless bytes were already read, in which
                // case that count is returned.
                if (total == 0) {
                    total = -1;
                }
            }
        } else if (strategy == 1) {
            // Strategy 1 blocks on a single-byte read only when nothing is buffered, then adds
            // what is available. Example: 1024-byte buffer, one byte read singly and 2000
            // available, so the bulk read asks for 1022, giving 1023 in all.
            try {
                if (stream.available() == 0) {
                    int first = stream.read();
                    if (first != -1) {
                        buffer[0] = ((byte) first);
                        ++total;
                    } else {
                        total = -1;
                    }
                }

                if (total >= 0) {
                    int available = stream.available();
                    if (available >= buffer.length - 1 - total) {
                        total = stream.read(buffer, total, buffer.length - 1 - total) + total;
                    } else {
                        total = stream.read(buffer, total, available) + total;
                    }
                }
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    // Errors ending in "socket", and on Nokia those ending in "failed", are taken
                    // as end of stream; other errors, those with no message too, are thrown again.
                    if (message.endsWith("socket")) {
                        total = -1;
                    } else {
                        if (!PlatformDetector.isNokia()) {
                            // Thrown again as a new IOException carrying only the message.
                            throw new IOException(e.getMessage());
                        }

                        if (!message.endsWith("failed")) {
                            throw new IOException(e.getMessage());
                        }

                        total = -1;
                    }
                } else {
                    throw e;
                }
            }
        } else if ((strategy == 0) || (strategy == 2)) {
            // Strategy 0 is a plain blocking read that may fill the whole buffer, and strategy 2
            // sleeps 50 ms first; errors follow the same end-of-stream rule as strategy 1.
            try {
                if (strategy == 2) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }

                total = stream.read(buffer);
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    if (message.endsWith("socket")) {
                        total = -1;
                    } else {
                        if (PlatformDetector.isNokia()) {
                            if (message.endsWith("failed")) {
                                total = -1;
                            } else {
                                throw new IOException(e.getMessage());
                            }
                        } else {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else {
                    throw e;
                }
            }
        }

        // A strategy outside 0 to 3 reads nothing and returns 0.
        return total;
    }
}
