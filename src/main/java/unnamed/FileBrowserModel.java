/*
 * Holds the state behind a two-pane file browser with a text editor. Each pane slot carries a
 * connected local or remote file system plus the record it was opened from, and the editor itself
 * serves as a transfer source or target. Host UI calls arrive through the public methods, and most
 * of them wrap their work in a TransferCallback queued on one TransferQueue with a progress view.
 * Editor actions and encryption run on threads of their own. Copies, pastes, moves, filters and
 * ciphers all end in transferItems, which streams items from one file system into a writer opened
 * on another. Settings are loaded in the constructor, saved after settings changes and on close,
 * and also drive the trial and registration checks.
 */
package unnamed;

import elnenor.FtpItem;
import elnenor.ElneNor;
import elnenor.ProgressView;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

public final class FileBrowserModel {

    /**
     * The owning UI: prompts, errors, listings and the about text all go through it, and close()
     * disposes it.
     */
    private ElneNor host = null;

    /**
     * Public and replaced wholesale by setSettings. Besides user options it carries the stored key
     * (resumeOffset), the trial base time (timestamp), the expiry flag (passiveMode) and the nag
     * counter (sortOrder).
     */
    public ConnectionSettings settings = new ConnectionSettings();

    /**
     * Two slots indexed by pane number 0 or 1, where null means the pane is disconnected. Index -1
     * stands for the text editor throughout, and the editor never lives in this array.
     */
    private FileSystem[] panes = new FileSystem[2];

    /**
     * Parallel to panes, it holds the record each pane was opened from: the connection params, or
     * settings.homeDirectory itself for a local pane. Because the local case shares that settings
     * object, writing its value in editor action 5 changes the saved home directory. A null entry
     * also disables goUp and setHomeDirectory.
     */
    private TextRecord[] paneSources = new TextRecord[2];

    /**
     * Runs queued TransferCallbacks. Where startJob or submitJob throws BusyException, each caller
     * here silently drops the request.
     */
    private TransferQueue taskQueue = null;

    /**
     * Timeout in milliseconds (45 s) handed to each new RemoteFileSystem.
     */
    private int timeoutMillis = 45000;

    /**
     * Set by checkRegistration or by a successful promptRegistration. While it is false,
     * maybeShowNag counts toward the nag screen and showAbout shows the trial text.
     */
    private boolean registered = false;

    /**
     * Guards startSearch against overlapping searches. It is cleared in the finally block of every
     * editor thread, whatever action that thread ran.
     */
    private boolean searchRunning = false;

    /**
     * Clipboard for copy and paste: the items, the directory they were copied from, and the pane
     * index. All three are set together in copyItemsForPaste and cleared together when that pane
     * is reset. copySourcePane -1 means nothing was copied.
     */
    private FtpItem[] copyItems = null;

    private String copySourcePath = null;

    private int copySourcePane = -1;

    /**
     * Editor buffer created by openItem or openTextEditor. Transfers take it as a FileSystem, and
     * resetPane(-1) or editor action 4 drops it.
     */
    private TextDocument textEditor = null;

    /**
     * Set when stored settings could not be read. showAbout appends the notice once and then
     * clears the flag.
     */
    private boolean showSecurityNotice = false;

    /**
     * Settings must be loaded before checkRegistration, which reads the key and timestamp from
     * them and may already call showAbout on the host. Both panes start disconnected.
     */
    public FileBrowserModel(ElneNor host) {
        this.host = host;
        this.taskQueue = new TransferQueue();
        this.loadSettings();
        this.checkRegistration();
        this.panes[0] = null;
        this.panes[1] = null;
        this.paneSources[0] = null;
        this.paneSources[1] = null;
    }

    /**
     * Settings are saved before both panes are disconnected and the host is disposed.
     */
    public final void close() {
        this.saveSettings();
        this.resetPane(0);
        this.resetPane(1);
        this.host.dispose();
    }

    // pane -1 stands for the text editor
    private void resetPane(int pane) {
        // Resetting the pane the clipboard came from empties the clipboard, since its items and
        // path belong to the connection being dropped.
        if (pane == this.copySourcePane) {
            this.copyItems = null;
            this.copySourcePath = null;
            this.copySourcePane = -1;
        }

        // Pane -1 disconnects and drops the editor. A real pane is disconnected, and both its file
        // system and its source record are cleared. An already empty pane is left as it is.
        if (pane == -1) {
            if (this.textEditor != null) {
                this.textEditor.disconnect();
                this.textEditor = null;
            }
        } else if (this.panes[pane] != null) {
            this.panes[pane].disconnect();
            this.panes[pane] = null;
            this.paneSources[pane] = null;
        }

        // The host refreshes favourites for the pane even when nothing was connected, and also for
        // pane -1.
        this.host.refreshFavorites(pane);
    }

    /**
     * Publishes a pane's current listing to the host; deep and the show-hidden setting are passed
     * on to listItems. An empty pane publishes null items and a null name. Pane -1 only requests
     * garbage collection.
     */
    private void reloadPane(int pane, boolean deep) throws OperationException,
            IOFailureException {
        if (pane != -1) {
            FtpItem[] items = null;
            String name = null;
            if (this.panes[pane] != null) {
                items = this.panes[pane].listItems(deep,
                        this.settings.showHidden);
                name = this.panes[pane].getName();
            }

            this.host.refreshFileSystem(pane, items, name);
        }

        System.gc();
    }

    /**
     * Changes directory, then republishes the listing. If the directory change fails, its error is
     * shown and the old listing is published again. An empty path skips the change and only
     * reloads.
     */
    public final void openPath(int pane, String path, boolean flag) {
        if (this.panes[pane] == null) {
            return;
        }

        try {
            try {
                if (path.length() > 0) {
                    this.panes[pane].changeDirectory(path);
                }
            } catch (OperationException e) {
                this.host.showError(e.getMessage());
            }

            this.reloadPane(pane, false);
        } catch (OperationException e) {
            this.host.showError(e.getMessage());
        } catch (IOFailureException e) {
            this.host.showError(e.getMessage());
            // After an I/O failure the connection is dropped, so the second reload runs on an
            // empty slot and publishes null items. Its errors are therefore ignored.
            this.resetPane(pane);

            try {
                this.reloadPane(pane, false);
            } catch (IOFailureException e1) {
            } catch (OperationException e1) {
            }
        }

    }

    /**
     * Builds a free name for a plain copy into the same directory while keeping the source size.
     * For a.txt it tries Copy_a.txt, then Copy1_a.txt, Copy2_a.txt and so on, until exists()
     * reports no clash.
     */
    private static FtpItem uniqueCopyName(FtpItem item, FileSystem fileSystem) {
        FtpItem copy;
        (copy = new FtpItem(item.name, (byte) 2)).size = item.size;
        copy.name = "Copy" + '_' + item.name;
        int counter = 1;

        while (fileSystem.exists(copy)) {
            copy.name = "Copy" + counter + '_' + item.name;
            ++counter;
        }

        return copy;
    }

    /**
     * Copies each item from source into target, resolving items with path on the source side. An
     * optional task transforms the data, and its prepare method supplies the target item.
     * Operation and I/O failures show their message. Every failure, including cancellation, closes
     * and deletes the unfinished target and leaves as InterruptedException, so callers treat all
     * of them as an abort. The monitor is ended in every case.
     */
    public final void transferItems(FileSystem source, FileSystem target,
            FtpItem[] items, TransferMonitor monitor, String path, TransferTask task)
            throws InterruptedException {
        boolean started = false;
        DataSink sink = null;
        FtpItem targetItem = null;

        try {
            if (task != null) {
                task.begin();
            }

            for (int index = 0; index < items.length; ++index) {
                // Each item's size is reported with 1024 and the label Kb, and the progress
                // message restarts at 0 for the new item name.
                monitor.reportSize(source.resolveItem(items[index], path).size, 1024L, "Kb");
                monitor.updateProgressMessage(0L, items[index].name);
                // beginTask runs once, after the first item is sized, and not again for later
                // items.
                if (!started) {
                    monitor.beginTask();
                    started = true;
                }

                boolean proceed = true;
                if (task == null) {
                    targetItem = items[index];
                } else {
                    targetItem = task.prepare(items[index]);
                }

                if (target.exists(targetItem)) {
                    // On the local file system, a copy without a task is silently given a free
                    // "Copy" name. Anywhere else the user must agree to overwrite, or the item is
                    // skipped, and the file kept is no target for the cleanup below.
                    if (target.getName() == "Local") {
                        // Only plain copies get a free name; with a task, the existing local name
                        // is reused as it is.
                        if (task == null) {
                            targetItem = uniqueCopyName(targetItem, target);
                        }
                    } else if (!this.host.confirm("File already exists, overwrite?\n" + targetItem.name)) {
                        proceed = false;
                        targetItem = null;
                    }
                }

                if (proceed) {
                    if (task != null) {
                        // A streaming task is handed to the reading side and any other task to the
                        // writer. Either way the task is applied exactly once per item.
                        if (task.isStreaming()) {
                            sink = target.openWriter(targetItem, true, null);
                            source.transfer(items[index], sink, monitor, path, task);
                        } else {
                            sink = target.openWriter(targetItem, true, task);
                            source.transfer(items[index], sink, monitor, path, null);
                        }
                    } else {
                        sink = target.openWriter(targetItem, true, null);
                        source.transfer(items[index], sink, monitor, path, null);
                    }

                    // The sink and its item are cleared right after closing, so the cleanup in the
                    // catch blocks does not close it a second time or delete a finished item.
                    sink.close();
                    sink = null;
                    targetItem = null;
                    // a task working within one file system replaces the original
                    if (task != null) {
                        if (source == target) {
                            source.deleteItem(items[index]);
                        }
                    }
                }
            }

            // Transfers into the editor end by showing the loaded buffer. The editor keeps the task
            // that read it, so a save writes the text back the same way.
            if (target.getName().equals("TextEditor")) {
                if (this.textEditor != null) {
                    this.textEditor.sink = task;
                    this.host.showTextEditor(this.textEditor.text, this.textEditor.item.name, false);
                }
            }
        } catch (OperationException e) {
            // Each catch closes any open sink and deletes a target that was started but not
            // finished. Failures during this cleanup are ignored, so the original error still
            // reaches the user.
            try {
                if (sink != null) {
                    sink.close();
                }

                if (targetItem != null) {
                    target.deleteItem(targetItem);
                }
            } catch (IOFailureException e1) {
            } catch (OperationException e1) {
            }

            this.host.showError(e.getMessage());
            // Converted to InterruptedException so that the queued callback relists the target
            // pane the same way it does after a cancellation.
            throw new InterruptedException();
        } catch (IOFailureException e) {
            try {
                if (sink != null) {
                    sink.close();
                }

                if (targetItem != null) {
                    target.deleteItem(targetItem);
                }
            } catch (IOFailureException e1) {
            } catch (OperationException e1) {
            }

            this.host.showError(e.getMessage());
            throw new InterruptedException();
        } catch (InterruptedException e) {
            try {
                if (sink != null) {
                    sink.close();
                }

                if (targetItem != null) {
                    target.deleteItem(targetItem);
                }
            } catch (IOFailureException e1) {
            } catch (OperationException e1) {
            }

            // A cancellation is passed on without an error message.
            throw e;
        } finally {
            try {
                // endTask runs even when the loop never reached beginTask, for example with an
                // empty item array.
                monitor.endTask();
            } catch (InterruptedException e) {
            }

        }

    }

    /**
     * Drops whatever the pane held, then opens a remote session with the configured timeout,
     * anonymous password and cache size. The session is stored with its params as source and
     * listed. The pane is filled before the first listing, so a failing listing is undone by
     * refreshPane, which disconnects it again and publishes an empty pane.
     */
    public final void connectPane(ConnectionParams params, int pane) {
        RemoteFileSystem fileSystem = null;

        try {
            this.resetPane(pane);
            fileSystem = new RemoteFileSystem(params, this.timeoutMillis,
                    this.getAnonymousPassword(), this.settings.cacheSize);
            this.panes[pane] = fileSystem;
            this.paneSources[pane] = params;
            this.reloadPane(pane, false);
        } catch (IOFailureException e) {
            this.host.showError(e.getMessage());
            this.refreshPane(pane);
        } catch (OperationException e) {
            this.host.showError(e.getMessage());
            this.refreshPane(pane);
        } catch (Exception e) {
            e.printStackTrace();
            this.host.showError(e.getMessage());
            this.refreshPane(pane);
        }

    }

    /**
     * Opens the local file system at the saved home directory. The source record is
     * settings.homeDirectory itself, so editor action 5 can update it in place. Any operation or
     * I/O failure leaves the pane disconnected.
     */
    private void openLocalPane(int pane) {
        try {
            LocalFileSystem fileSystem = new LocalFileSystem(this.settings.homeDirectory.value);
            this.resetPane(pane);
            this.panes[pane] = fileSystem;
            this.paneSources[pane] = this.settings.homeDirectory;
            this.reloadPane(pane, false);
        } catch (OperationException e) {
            this.host.showError(e.getMessage());
            this.resetPane(pane);
        } catch (IOFailureException e) {
            this.host.showError(e.getMessage());
            this.resetPane(pane);
        }

    }

    /**
     * Shows the permissions message, then disconnects the pane through refreshPane.
     */
    private void onAccessDenied(int pane) {
        this.host.showError("Access to the file system was denied. Please make sure that you set the access permissions on MobyExplorer to allow file read and write access. Please consult your phone manual for how to do this. Disconnecting File System..");
        this.refreshPane(pane);
    }

    /**
     * Disconnects the pane first, so the following reload publishes an empty pane; for pane -1 it
     * only drops the editor. All errors, including SecurityException, are ignored.
     */
    public final void refreshPane(int pane) {
        try {
            this.resetPane(pane);
            if (pane != -1) {
                this.reloadPane(pane, false);
            }
        } catch (OperationException e) {
        } catch (IOFailureException e) {
        } catch (SecurityException e) {
        }

    }

    /**
     * Asks once for the whole selection: a single item names the file, while more give a count,
     * such as "Deleting 3 selected files". Declining deletes nothing and skips the reload.
     * Operation and I/O errors are shown rather than thrown.
     */
    public final void deleteItems(FtpItem[] items, int pane) {
        try {
            boolean deleted = false;
            String question;
            if (items.length == 1) {
                question = "Delete File: " + items[0].name;
            } else {
                question = "Deleting " + items.length + " selected files";
            }

            if (this.host.confirm(question)) {
                for (int index = 0; index < items.length; ++index) {
                    this.panes[pane].deleteItem(items[index]);
                    deleted = true;
                }
            }

            if (deleted) {
                this.reloadPane(pane, false);
            }
        } catch (OperationException e) {
            this.host.showError(e.getMessage());
        } catch (IOFailureException e) {
            this.host.showError(e.getMessage());
        }

    }

    /**
     * Delegates with a null path, so the pane must be connected.
     */
    public final FtpItem resolveItem(FtpItem item, int pane) {
        return this.panes[pane].resolveItem(item, null);
    }

    /**
     * -1 marks an empty pane.
     */
    public final long freeSpace(int pane) {
        return this.panes[pane] != null ? this.panes[pane].getFreeSpace() : -1L;
    }

    /**
     * Serializes the settings into a record writer and stores it under FtpModel.ini. Failures are
     * swallowed without any message.
     */
    private void saveSettings() {
        try {
            DataOutput output = LocalFileSystem.createRecordWriter();
            this.settings.save(output);
            LocalFileSystem.saveRecordStore(output, "FtpModel.ini");
        } catch (IOFailureException e) {
        } catch (IOException e) {
        }

    }

    /**
     * If reading the stored settings fails, defaults stay in place, the default connection mode is
     * zeroed on Sony Ericsson devices, and the security notice is shown once in the about text.
     */
    private void loadSettings() {
        try {
            DataInput input = LocalFileSystem.readRecordStore("FtpModel.ini");
            this.settings.load(input);
            LocalFileSystem.closeRecordReader(input);
        } catch (IOFailureException e) {
            if (PlatformDetector.isSonyEricsson()) {
                ConnectionSettings.defaultConnectionMode = 0;
            }

            this.showSecurityNotice = true;
        } catch (IOException e) {
            if (PlatformDetector.isSonyEricsson()) {
                ConnectionSettings.defaultConnectionMode = 0;
            }

            this.showSecurityNotice = true;
        }

    }

    // a registration key carries flag bits and a checksum over its middle and high parts
    private static boolean isValidKey(long key) {
        // Negative keys fail at once. The rest is checked after an XOR with a fixed mask: the part
        // above bit 48 must have one flag bit set and another clear, and a checksum built from
        // that part and bits 24 to 47 must match the low 24 bits.
        if (key < 0L) {
            return false;
        } else {
            long mixed = key ^ 0x110101L;
            long high;
            if (((high = mixed >> 48) & 0x2000L) != 8192L) {
                return false;
            } else if ((high & 0x4000L) != 0L) {
                return false;
            } else {
                long middle = (mixed & 0xffffff000000L) >> 24;
                long checksum = (((high & 0xffL) << 5 | middle >> 5) ^ 0x3ffL)
                        + (((middle & 0xffL) << 5 | high >> 5) ^ 0x3ffL);
                if ((mixed & 0xffffffL) == (checksum & 0xffffffL)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * A stored key that passes isValidKey marks the copy as registered. Otherwise the earlier of
     * the stored timestamp and the value from loadConfigValue is kept as the trial base. A trial
     * with no days left sets passiveMode and is saved, and the about text showing the days left is
     * displayed.
     */
    private void checkRegistration() {
        long value;
        if (!isValidKey(this.settings.resumeOffset)) {
            if ((value = LocalFileSystem.loadConfigValue(this.settings)) < this.settings.timestamp) {
                this.settings.timestamp = value;
            }

            this.registered = false;
            if ((value = this.remainingTrialDays()) <= 0L) {
                this.settings.passiveMode = true;
                this.saveSettings();
            }

            this.showAbout();
        } else {
            this.registered = true;
        }

    }

    /**
     * Trial days left out of 20, counting whole days since settings.timestamp: 3 days and 5 hours
     * elapsed gives 20 - 3 = 17. A result below 1, a result above 22 (a timestamp three or more
     * whole days ahead), or any result while passiveMode is set becomes 0.
     */
    private long remainingTrialDays() {
        long days;
        if ((days = 20L - (System.currentTimeMillis() - this.settings.timestamp) / 86400000L) < 1L || days > 22L || this.settings.passiveMode) {
            days = 0L;
        }

        return days;
    }

    /**
     * For unregistered copies sortOrder counts calls, so starting from 0 the nag appears on every
     * fifth call. Values 0 to 3 only increment the counter, while 4 resets it to 0 and shows the
     * nag for 10000 ms. Registered copies never touch the counter, because && short-circuits.
     */
    private void maybeShowNag() {
        if (!this.registered && this.settings.sortOrder++ >= 4L) {
            this.settings.sortOrder = 0;
            this.host.showNagScreen("This window will show for 10 seconds.\nPlease register to get rid of this window",
                    10000L);
        }
    }

    /**
     * Reads a class-path resource in 1024-byte chunks, turning each chunk into a String with the
     * default charset. A missing resource or a read error returns whatever was read so far, which
     * may be an empty buffer.
     */
    private StringBuffer readResourceText(String name) {
        InputStream stream = null;
        StringBuffer text = new StringBuffer();

        try {
            if ((stream = this.getClass().getResourceAsStream(name)) != null) {
                byte[] chunk = new byte[1024];

                int read;
                while ((read = stream.read(chunk)) != -1) {
                    text.append(new String(chunk, 0, read));
                }

                stream.close();
            }
        } catch (IOException e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e1) {
            }
        }

        return text;
    }

    private String getAnonymousPassword() {
        return this.settings.anonymousPassword;
    }

    /**
     * Queued work on a pane is silently skipped when nothing is connected there.
     */
    private void runTaskIfConnected(TransferCallback callback, int pane) {
        if (this.panes[pane] == null) {
            return;
        }

        this.runTask(callback);
    }

    /**
     * Requests the progress view with false, while startTransfer passes true. A busy queue drops
     * the job.
     */
    private void runTask(TransferCallback callback) {
        try {
            TransferMonitor monitor = this.taskQueue.startJob(callback, this.host.getProgressView(false));
            this.taskQueue.submitJob(monitor);
        } catch (BusyException e) {
        }

    }

    /**
     * Cancels whatever job the queue is running.
     */
    public final void cancelTask(ProgressView view) {
        this.taskQueue.cancelJob();
    }

    /**
     * Copies into the opposite pane with a null path and no task. An empty opposite pane makes
     * startTransfer return without doing anything.
     */
    public final void copyItemsToOther(int pane, FtpItem[] items) {
        int otherPane = pane == 0 ? 1 : 0;
        this.startTransfer(this.panes[pane], this.panes[otherPane], items, null, null);
    }

    /**
     * Queues a transfer job; empty item arrays and a null target are ignored. On the queue, the
     * callback may show the nag, finds which pane slots hold source and target by identity,
     * transfers the items, and then deep-reloads the target pane.
     */
    private void startTransfer(final FileSystem source, final FileSystem target, final FtpItem[] items, final String path, final TransferTask task) {
        if (items.length == 0) {
            return;
        }

        if (target == null) {
            return;
        }

        TransferCallback callback = new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                int targetPane = -1;
                int sourcePane = -1;

                try {
                    FileBrowserModel.this.maybeShowNag();

                    // Identity search over both slots. The editor is never in panes, so a transfer
                    // into it keeps targetPane at -1, and the reload then only requests garbage
                    // collection.
                    for (int index = 0; index <= FileBrowserModel.this.panes.length - 1; ++index) {
                        if (FileBrowserModel.this.panes[index] == target) {
                            targetPane = index;
                        }
                    }

                    for (int index = 0; index <= FileBrowserModel.this.panes.length - 1; ++index) {
                        if (FileBrowserModel.this.panes[index] == source) {
                            sourcePane = index;
                        }
                    }

                    FileBrowserModel.this.transferItems(source, target, items, monitor, path, task);
                    FileBrowserModel.this.reloadPane(targetPane, true);
                } catch (InterruptedException e) {
                    // an aborted transfer into the text editor drops the editor
                    try {
                        if (targetPane == -1) {
                            FileBrowserModel.this.resetPane(targetPane);
                            return;
                        }

                        // Other targets are relisted after an abort, so files written or deleted
                        // before it show up.
                        FileBrowserModel.this.reloadPane(targetPane, true);
                    } catch (IOFailureException e1) {
                    } catch (OperationException e1) {
                    }
                } catch (IOFailureException e) {
                } catch (OperationException e) {
                } catch (SecurityException e) {
                    // onAccessDenied already disconnects the target pane.
                    FileBrowserModel.this.onAccessDenied(targetPane);
                    if (sourcePane != targetPane) {
                        FileBrowserModel.this.refreshPane(targetPane);
                    }
                }
            }
        };

        try {
            TransferMonitor monitor = this.taskQueue.startJob(callback, this.host.getProgressView(true));
            this.taskQueue.submitJob(monitor);
        } catch (BusyException e) {
        }

    }

    /**
     * Prompts for a name on the queue thread; a cancelled or empty name does nothing. The pane is
     * relisted only after the directory was created.
     */
    public final void createDirectory(final int pane) {
        this.runTaskIfConnected(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    monitor.beginTask();
                    String name = FileBrowserModel.this.host.getInputText("Create Dir", "", false);
                    if (name != null && name.length() != 0) {
                        FileBrowserModel.this.panes[pane].makeDirectory(name);
                        FileBrowserModel.this.reloadPane(pane, false);
                    }
                } catch (InterruptedException e) {
                } catch (OperationException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                } catch (IOFailureException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(pane);
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        }, pane);
    }

    /**
     * Relists the pane with deep set, under a progress task.
     */
    public final void reloadPaneDeep(final int pane) {
        this.runTaskIfConnected(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    monitor.beginTask();
                    FileBrowserModel.this.reloadPane(pane, true);
                } catch (OperationException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                } catch (IOFailureException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                } catch (InterruptedException e) {
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(pane);
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        }, pane);
    }

    /**
     * Action 1 lets the user rewrite the text between start and end.
     */
    public final void runEditorAction(int start, int end) {
        this.runEditorAsync((byte) 1, start, end);
    }

    /**
     * Save maps to action 2, save as to 3, and save as encrypted to 6. encrypt is only read when
     * saveAs is true. The pane is passed as the first argument and picks where the file is
     * written.
     */
    public final void saveTextEdit(int pane, boolean saveAs, boolean encrypt) {
        this.runEditorAsync(saveAs ? (encrypt ? (byte) 6 : (byte) 3) : (byte) 2, pane, 0);
    }

    /**
     * Starts an editor on the pane's file system without any transfer. With no name, the buffer is
     * empty and the item is new_file.txt; otherwise it holds the class-path resource of that name.
     * An OperationException while showing the editor is ignored.
     */
    public final void openTextEditor(String name, int pane) {
        if (this.panes[pane] == null) {
            this.host.showError("No file system connected");
        } else {
            StringBuffer buffer;
            FtpItem item;
            if (name == null) {
                buffer = new StringBuffer("");
                item = new FtpItem("new_file.txt", (byte) 2);
            } else {
                buffer = this.readResourceText(name);
                item = new FtpItem(name, (byte) 2);
            }

            this.textEditor = new TextDocument(item, this.panes[pane], this.settings, buffer);

            try {
                this.host.showTextEditor(buffer, item.name, false);
            } catch (OperationException e) {
            }

        }
    }

    /**
     * Builds the encoding list from the host's '#'-separated property, with Default always first.
     * For example, "UTF-8#ISO-8859-1" counts 2 + 1 = 3 slots: Default, UTF-8, ISO-8859-1. A null
     * or empty property gives just Default.
     */
    public final String[] getEncodings() {
        String property = this.host.getEncodingProperty();
        String[] encodings = null;
        int count = 1;
        if (property != null && property.length() != 0) {
            count = 2;

            // Each '#' adds one slot beyond the first entry.
            for (int index = 0; index <= property.length() - 1; ++index) {
                if (property.charAt(index) == '#') {
                    ++count;
                }
            }
        }

        encodings = new String[count];
        encodings[0] = "Default";
        if (property != null) {
            int start = 0;
            int slot = 1;
            int length = property.length();

            for (int index = 0; index <= length - 1; ++index) {
                if (property.charAt(index) == '#') {
                    encodings[slot] = property.substring(start, index);
                    start = index + 1;
                    ++slot;
                }

                // The text after the last '#' is stored once the final character is reached, so a
                // trailing '#' yields an empty last entry.
                if (index == length - 1) {
                    encodings[slot] = property.substring(start);
                }
            }
        }

        return encodings;
    }

    /**
     * Accepts sizes up to 999 Kb: 999 * 1024 = 1022976 passes, while 1000 * 1024 = 1024000 is
     * refused. A non-default encoding is probed with getBytes. If the device lacks it, the
     * exception lands in the catch and nothing is stored or saved.
     */
    public final void applyTextSettings(boolean landscapeMode, String encoding, int sizeKb) {
        try {
            if (sizeKb * 1024 < 1022977) {
                if (!encoding.equals("Default")) {
                    encoding.getBytes(encoding);
                }
                this.settings.maxFileSize = sizeKb * 1024;

                this.settings.encoding = encoding;
                this.settings.editorLandscapeMode = landscapeMode;
                this.saveSettings();
            } else {
                this.host.showError("Max file size too large. Maximum allowed file size is 999 Kb");
            }
        } catch (Exception e) {
            this.host.showError("This device does not support the chosen text encoding. Please change to another encoding in the Text Editor Settings, or use the DEFAULT if you are unsure.");
        }

    }

    /**
     * Adds or removes a saved connection and persists the list at once.
     */
    public final void setFavorite(ConnectionParams params, boolean remove) {
        if (remove) {
            this.settings.removeEntry(params);
        } else {
            this.settings.addEntry(params);
        }

        this.saveSettings();
    }

    // actions: 1 edit range, 2 save, 3 save as, 4 close editor, 5 set home, 6 save as encrypted, 7 find
    private void runEditorAsync(final byte action, final int first, final int second) {
        (new Thread() {
            // Each call runs on a fresh thread outside the TransferQueue. first and second mean
            // different things per action: a text range, a pane index, or search mode and
            // direction.
            public final void run() {
                try {
                    // Action 1: cancelling or returning the text unchanged leaves the buffer
                    // alone. Otherwise the range is replaced and the new buffer is shown.
                    if (action == 1) {
                        String selected = FileBrowserModel.this.textEditor.getTextRange(first, second);
                        String input = FileBrowserModel.this.host.getInputText(FileBrowserModel.this.textEditor.item.name, selected, false);
                        if (input == null) {
                            return;
                        }

                        if (!input.equals(selected)) {
                            StringBuffer buffer = FileBrowserModel.this.textEditor.replaceRange(input, first, second);
                            FileBrowserModel.this.host.showTextEditor(buffer, FileBrowserModel.this.textEditor.item.name, false);
                        }

                        return;
                    }

                    if (action != 2 && action != 3 && action != 6) {
                        // Closing asks before dropping edited text, then saves the settings, which
                        // keep editorMenuShown as set by closeTextEditor. textEditor is cleared
                        // even when no editor was open.
                        if (action == 4) {
                            if (FileBrowserModel.this.textEditor != null) {
                                if (FileBrowserModel.this.textEditor.modified && !FileBrowserModel.this.host.confirm("Text has been edited. Close anyway?")) {
                                    return;
                                }

                                FileBrowserModel.this.saveSettings();
                                FileBrowserModel.this.textEditor.disconnect();
                                FileBrowserModel.this.host.closeTextEditor();
                            }

                            FileBrowserModel.this.textEditor = null;
                            System.gc();
                            return;
                        }

                        // Action 5 stores the pane's current path in its source record. For a
                        // local pane that record is settings.homeDirectory, so the following save
                        // persists a new home directory.
                        if (action == 5) {
                            int pane = first;
                            String path = FileBrowserModel.this.panes[pane].getPath();
                            if (FileBrowserModel.this.host.confirm("Set current directory as home directory:\n" + path)) {
                                FileBrowserModel.this.paneSources[pane].value = FileBrowserModel.this.panes[pane].getPath();
                                FileBrowserModel.this.saveSettings();
                            }

                            return;
                        }

                        // Action 7: first 0 asks for a new query, and cancelling ends the search;
                        // first 1 finds the next match with a null query. second 1 searches
                        // backward. The host searches between showing and hiding the progress
                        // view.
                        if (action == 7) {
                            String query = null;
                            boolean findNext = true;
                            boolean forward = true;
                            if (first == 0) {
                                query = FileBrowserModel.this.host.getInputText("Find", "", false);
                                findNext = false;
                                if (query == null) {
                                    return;
                                }
                            }

                            if (second == 1) {
                                forward = false;
                            }

                            FileBrowserModel.this.host.getProgressView(false).show();
                            FileBrowserModel.this.host.findText(query, findNext, forward);
                            FileBrowserModel.this.host.getProgressView(false).hide();
                            System.gc();
                        }

                        return;
                    }

                    // Save actions: first is the pane to write to. A plain save reuses the
                    // editor's item. Save as prompts with the current name, and a cancelled or
                    // empty name aborts.
                    int pane = first;
                    FtpItem target;
                    if (action != 3 && action != 6) {
                        target = FileBrowserModel.this.textEditor.item;
                    } else {
                        String input = FileBrowserModel.this.host.getInputText("Save File As", FileBrowserModel.this.textEditor.item.name, false);
                        if (input == null) {
                            return;
                        }

                        if (input.length() == 0) {
                            return;
                        }

                        target = new FtpItem(input, (byte) 2);
                        target.size = FileBrowserModel.this.textEditor.item.size;
                    }

                    // saved keeps the name from before the sink maps it, and the editor is later
                    // pointed at that name. The backup and overwrite checks use the mapped target
                    // instead.
                    FtpItem saved;
                    (saved = new FtpItem(target.name, (byte) 2)).size = target.size;
                    if (FileBrowserModel.this.textEditor.sink != null) {
                        // The sink is the task that loaded this text. It is reset before being
                        // reused for writing, and its prepare method maps the output item.
                        FileBrowserModel.this.textEditor.sink.reset();
                        target = FileBrowserModel.this.textEditor.sink.prepare(target);
                    }

                    // An existing target is renamed to its name plus .BAK before writing,
                    // replacing any older backup. Saving over notes.txt leaves notes.txt.BAK.
                    FtpItem backup = new FtpItem(target.name + ".BAK", (byte) 2);
                    FileBrowserModel.this.host.getProgressView(false).show();
                    if (FileBrowserModel.this.panes[pane].exists(target)) {
                        if (FileBrowserModel.this.panes[pane].exists(backup)) {
                            FileBrowserModel.this.panes[pane].deleteItem(backup);
                        }

                        FileBrowserModel.this.panes[pane].renameItem(target, backup.name);
                    }

                    FileBrowserModel.this.host.getProgressView(false).hide();
                    FtpItem[] items = new FtpItem[]{saved};
                    // The editor becomes the source of the saved item on this pane. The write
                    // itself goes through startTransfer, or through runCrypto's thread.
                    FileBrowserModel.this.textEditor.setSource(saved, FileBrowserModel.this.panes[pane]);
                    // Text loaded without a task but saved as encrypted goes through a password
                    // prompt. Otherwise the loading task, if any, is applied again on the way out.
                    if (FileBrowserModel.this.textEditor.sink == null && action == 6) {
                        FileBrowserModel.this.runCrypto(true, items, FileBrowserModel.this.textEditor, FileBrowserModel.this.panes[pane]);
                    } else {
                        FileBrowserModel.this.startTransfer(FileBrowserModel.this.textEditor, FileBrowserModel.this.panes[pane], items, null, FileBrowserModel.this.textEditor.sink);
                    }

                    FileBrowserModel.this.host.showTextEditor(null, FileBrowserModel.this.textEditor.item.name, true);
                } catch (OperationException e) {
                    FileBrowserModel.this.host.getProgressView(false).hide();
                    FileBrowserModel.this.host.showError(e.getMessage());
                    System.gc();
                } catch (IOFailureException e) {
                    FileBrowserModel.this.host.getProgressView(false).hide();
                    FileBrowserModel.this.host.showError(e.getMessage());
                    System.gc();
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(-1);
                } finally {
                    FileBrowserModel.this.searchRunning = false;
                }

            }
        }).start();
    }

    /**
     * Offers the current name without a trailing '/', so docs/ becomes docs. A cancelled or empty
     * name leaves the item unchanged.
     */
    public final void renameItem(final FtpItem item, final int pane) {
        this.runTaskIfConnected(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    monitor.beginTask();
                    String name = item.name;
                    if (name.endsWith("/")) {
                        name = name.substring(0, name.length() - 1);
                    }

                    name = FileBrowserModel.this.host.getInputText("Rename", name, false);
                    if (name != null && name.length() != 0) {
                        FileBrowserModel.this.panes[pane].renameItem(item, name);
                        FileBrowserModel.this.reloadPane(pane, false);
                    }
                } catch (InterruptedException e) {
                } catch (OperationException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                } catch (IOFailureException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(pane);
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        }, pane);
    }

    /**
     * Loads a file into a new editor bound to the pane. Items that CipherFilter reports as
     * encrypted go through a password prompt and decryption; all others are copied straight into
     * the editor.
     */
    public final void openItem(FtpItem item, int pane) {
        if (item.isDirectory()) {
            this.host.showError("Can not open a directory");
        } else {
            this.textEditor = new TextDocument(item, this.panes[pane], this.settings);
            FtpItem[] items = new FtpItem[]{item};
            if (CipherFilter.isEncrypted(item)) {
                this.runCrypto(false, new FtpItem[]{item}, this.panes[pane], this.textEditor);
            } else {
                this.startTransfer(this.panes[pane], this.textEditor, items, null, null);
            }

        }
    }

    /**
     * Records whether the editor menu was shown, so that action 4's settings save persists it.
     */
    public final void closeTextEditor(boolean menuShown) {
        this.settings.editorMenuShown = menuShown;
        this.runEditorAsync((byte) 4, 0, 0);
    }

    /**
     * Ignored while a search thread is still running, until that thread's finally clears the flag.
     * Mode 1 means find next, and direction 1 means backward.
     */
    public final void startSearch(boolean findNext, boolean forward) {
        if (this.searchRunning) {
            return;
        }

        this.searchRunning = true;
        int mode = 0;
        if (findNext) {
            mode = 1;
        }

        int direction = 0;
        if (!forward) {
            direction = 1;
        }

        this.runEditorAsync((byte) 7, mode, direction);
    }

    /**
     * deleteItems shows its own errors, so this wrapper only adds the progress task and the
     * access-denied handling.
     */
    public final void deleteItemsAsync(final FtpItem[] items, final int pane) {
        this.runTaskIfConnected(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    monitor.beginTask();
                    FileBrowserModel.this.deleteItems(items, pane);
                } catch (InterruptedException e) {
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(pane);
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        }, pane);
    }

    /**
     * Runs openPath under a progress task, after the nag check.
     */
    public final void openPathAsync(final int pane, final String path, final boolean flag) {
        this.runTaskIfConnected(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    FileBrowserModel.this.maybeShowNag();
                    monitor.beginTask();
                    FileBrowserModel.this.openPath(pane, path, flag);
                } catch (InterruptedException e) {
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(pane);
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        }, pane);
    }

    /**
     * The filter, built with !compress, runs only on the local file system. Source and target are
     * the same pane and a task is given, so transferItems deletes each original after writing its
     * filtered copy. An empty pane passes the check, but startTransfer then returns on its null
     * target.
     */
    public final void filterItems(boolean compress, FtpItem[] items, int pane) {
        if (this.panes[pane] != null && this.panes[pane].getName() != "Local") {
            this.host.showError("Operation can only be performed on the local file system");
        } else {
            if (items.length == 1 && items[0].isDirectory()) {
                this.host.showError("Operation can not be performed on a directory");
            } else {
                TransferFilter filter = new TransferFilter(!compress);
                this.startTransfer(this.panes[pane], this.panes[pane], items, null, filter);
            }

        }
    }

    /**
     * Moves to the parent via ".." only for panes opened from a source record.
     */
    public final void goUp(int pane) {
        if (this.paneSources[pane] != null) {
            this.openPathAsync(pane, "..", false);
        }

    }

    /**
     * Builds the about text from fixed strings. Unregistered copies also get the days left and,
     * one time only, the security notice.
     */
    public final void showAbout() {
        StringBuffer about;
        (about = new StringBuffer("MobyExplorer")).append(" Ver ");
        about.append("3.0");
        about.append("\n");
        about.append("Example Labs");
        about.append("\n");
        about.append("http://www.example-labs.example");
        if (!this.registered) {
            long days = this.remainingTrialDays();
            about.append("\nUnregistered version. Please visit home page to register.\nDays left: ");
            about.append(days);
            if (this.showSecurityNotice) {
                about.append("\nTo avoid getting security prompts when accessing the local file system, please make sure that you have set the access permissions for MobyExplorer on your phone to \"Never Ask\". Please consult your phone manual or our web site for instructions on how to do this.");
                this.showSecurityNotice = false;
            }
        } else {
            about.append("\nRegistered version.");
        }

        this.host.showAbout(about.toString());
    }

    /**
     * Records the items together with the source pane's current path, so a later paste resolves
     * them there even after that pane has moved elsewhere. A single selected directory is refused.
     */
    public final void copyItemsForPaste(FtpItem[] items, int pane) {
        if (items.length == 1 && items[0].isDirectory()) {
            this.host.showError("Can not copy directory");
        } else {
            this.copyItems = items;
            this.copySourcePath = this.panes[pane].getPath();
            this.copySourcePane = pane;
        }

    }

    /**
     * Pastes from the recorded pane and path into the target pane. The clipboard is kept, so it
     * can be pasted again. Pasting into the source pane is only allowed locally, where
     * transferItems names clashing copies Copy_<name>, Copy1_<name> and so on.
     */
    public final void pasteItems(int pane) {
        String error = null;
        if (this.copyItems == null) {
            error = "Nothing to paste.";
        } else if (pane == this.copySourcePane && !this.panes[pane].getName().equals("Local")) {
            error = "The FTP protocol does not allow server side file copy. You can get around this by opening a new session to the same FTP server in the other window.";
        }

        if (error == null) {
            this.startTransfer(this.panes[this.copySourcePane], this.panes[pane], this.copyItems, this.copySourcePath, null);
        } else {
            this.host.showError(error);
        }

    }

    /**
     * Needs both a source record and a live file system. The confirmation and the save run on
     * action 5's thread.
     */
    public final void setHomeDirectory(int pane) {
        if (this.paneSources[pane] != null && this.panes[pane] != null) {
            this.runEditorAsync((byte) 5, pane, 0);
        }

    }

    /**
     * The registration prompt is forced only while passiveMode is set, which checkRegistration
     * does once the trial has no days left.
     */
    public final void checkRegistrationPrompt() {
        if (this.settings.passiveMode) {
            this.promptRegistration();
        }

    }

    /**
     * Asks for a key on the queue, prefilled with the stored one. A key that passes isValidKey is
     * stored in resumeOffset, clears passiveMode, marks the copy registered and is saved.
     * Non-numeric input is reported through the NumberFormatException catch.
     */
    public final void promptRegistration() {
        this.runTask(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    String input;
                    if ((input = FileBrowserModel.this.host.getInputText("Registration code", FileBrowserModel.this.getRegistrationKeyText(), false)) == null) {
                        if (!settings.passiveMode) {
                            return;
                        }

                        host.showError("Registration failed.\nInvalid registration key.", true);
                    }

                    long key;
                    if (isValidKey(key = Long.parseLong(input))) {
                        settings.resumeOffset = key;
                        settings.passiveMode = false;
                        registered = true;
                        saveSettings();
                        host.showInfo("", "Registration sucessful.\nThank you for purchasing this product.");
                    } else {
                        host.showError("Registration failed.\nInvalid registration key.", settings.passiveMode);
                    }
                } catch (NumberFormatException e) {
                    host.showError("Registration failed.\nInvalid registration key.", settings.passiveMode);
                }
            }
        });
    }

    /**
     * -1 means no key is stored, and it is shown as an empty field.
     */
    private String getRegistrationKeyText() {
        return this.settings.resumeOffset != -1L ? String.valueOf(this.settings.resumeOffset) : "";
    }

    /**
     * Shows the help.txt class-path resource; a missing file gives an empty help text.
     */
    public final void showHelp() {
        this.host.showInfo("Help", this.readResourceText("help.txt").toString());
    }

    /**
     * The new settings replace the old ones completely and are saved first. Then the cache size
     * is pushed to both open panes.
     */
    public final void setSettings(ConnectionSettings settings) {
        this.settings = settings;
        this.saveSettings();
        if (this.panes[0] != null) {
            this.panes[0].setCacheSize(this.settings.cacheSize);
        }

        if (this.panes[1] != null) {
            this.panes[1].setCacheSize(this.settings.cacheSize);
        }

        System.gc();
    }

    /**
     * The pane is checked again on the queue thread, because it may have been reset after the job
     * was queued.
     */
    public final void setItemAttributes(final FtpItem item, final int pane) {
        this.runTaskIfConnected(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    if (FileBrowserModel.this.panes[pane] != null) {
                        FileBrowserModel.this.panes[pane].setAttributes(item);
                    }
                } catch (OperationException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                } catch (IOFailureException e) {
                    FileBrowserModel.this.host.showError(e.getMessage());
                }

                System.gc();
            }
        }, pane);
    }

    /**
     * Not routed through runTaskIfConnected, because the pane may be empty before connecting. A
     * busy queue drops the request.
     */
    public final void connectPaneAsync(final ConnectionParams params, final int pane) {
        TransferCallback callback = new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    FileBrowserModel.this.maybeShowNag();
                    monitor.beginTask();
                    FileBrowserModel.this.connectPane(params, pane);
                } catch (InterruptedException e) {
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(pane);
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        };

        try {
            TransferMonitor monitor = this.taskQueue.startJob(callback, this.host.getProgressView(false));
            this.taskQueue.submitJob(monitor);
        } catch (BusyException e) {
            return;
        }

    }

    /**
     * Queued like connectPaneAsync, but opens the local file system at the home directory.
     */
    public final void openLocalPaneAsync(final int pane) {
        TransferCallback callback = new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    monitor.beginTask();
                    FileBrowserModel.this.openLocalPane(pane);
                } catch (InterruptedException e) {
                } catch (SecurityException e) {
                    FileBrowserModel.this.onAccessDenied(pane);
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        };

        try {
            TransferMonitor monitor = this.taskQueue.startJob(callback, this.host.getProgressView(false));
            this.taskQueue.submitJob(monitor);
        } catch (BusyException e) {
            return;
        }

    }

    /**
     * Queues refreshPane, which disconnects the pane and publishes it as empty.
     */
    public final void refreshPaneAsync(final int pane) {
        this.runTaskIfConnected(new TransferCallback() {
            public final void notifyTransfer(TransferMonitor monitor) {
                try {
                    monitor.beginTask();
                    FileBrowserModel.this.refreshPane(pane);
                } catch (InterruptedException e) {
                } finally {
                    try {
                        monitor.endTask();
                    } catch (InterruptedException e) {
                    }

                }

            }
        }, pane);
    }

    /**
     * Encrypts or decrypts in place on one pane. As with filtering, each original is deleted after
     * its output is written.
     */
    public final void cryptItems(boolean encrypt, FtpItem[] items, int pane) {
        this.runCrypto(encrypt, items, this.panes[pane], this.panes[pane]);
    }

    /**
     * Either side may be the editor. The check below refuses only when both sides exist and
     * neither is the local file system. The worker asks for the passwords and goes on only when
     * getPassword returns false. Encryption also needs both entries to match, so "abc" and "abd"
     * fail with a mismatch error.
     */
    private void runCrypto(final boolean encrypt, final FtpItem[] items, final FileSystem source, final FileSystem target) {
        Thread worker = new Thread() {
            public final void run() {
                if (items.length == 1 && items[0].isDirectory()) {
                    FileBrowserModel.this.host.showError("Operation can not be performed on a directory");
                } else {
                    String[] passwords = new String[2];
                    String title = encrypt ? "Encrypt" : "Decrypt";
                    if (!FileBrowserModel.this.host.getPassword(title, passwords, encrypt)) {
                        if (encrypt && !passwords[0].equals(passwords[1])) {
                            FileBrowserModel.this.host.showError("Passwords do not match");
                            return;
                        } else {
                            try {
                                // The cipher is built from the first password entry; an error
                                // while building it is shown rather than thrown.
                                CipherFilter cipher = new CipherFilter(passwords[0], encrypt);
                                FileBrowserModel.this.startTransfer(source, target, items, null, cipher);
                            } catch (OperationException e) {
                                FileBrowserModel.this.host.showError(e.getMessage());
                            }

                        }
                    }
                }
            }
        };
        if (target != null && source != null && source.getName() != "Local" && target.getName() != "Local") {
            this.host.showError("Operation can only be performed on the local file system");
        } else {
            worker.start();
        }

    }
}
