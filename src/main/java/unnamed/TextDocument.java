/*
 * Holds one remote file as editable text in memory and plays both roles of a copy. As a DataSink,
 * openWriter buffers an item's bytes, up to the size limit from the settings, and close decodes
 * them into the text. As a FileSystem, transfer encodes the text back and writes it in chunks to
 * another store's sink. The calls must come in the order openWriter, then write, then close before
 * the text exists, and transfer needs a non-null text. The navigation and management operations do
 * nothing.
 */
package unnamed;

import elnenor.FtpItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class TextDocument extends FileSystem implements DataSink {

    /**
     * Raw bytes between openWriter and close; close drops it once the bytes are copied out.
     */
    public ByteArrayOutputStream buffer = null;
    /**
     * Taken from settings.maxFileSize; openWriter refuses any item whose resolved size exceeds it.
     */
    private int maxSize = 0;
    private String encoding;
    private boolean useDefaultEncoding = true;
    private FileSystem fileSystem = null;
    public FtpItem item = null;
    /**
     * Decoded content; null until close decodes a buffer or the four-argument constructor supplies
     * it, and null again after disconnect.
     */
    public StringBuffer text = null;
    /**
     * Set by replaceRange and cleared only when transfer has written every chunk.
     */
    public boolean modified = false;
    /**
     * When non-null, write forwards chunks to this task rather than to the buffer, and close
     * finishes and flushes it first.
     */
    public TransferTask sink = null;

    public TextDocument(FtpItem item, FileSystem fileSystem, ConnectionSettings settings) {
        this.fileSystem = fileSystem;
        this.item = item;
        // The encoding name "Default" selects the platform's default charset.
        this.maxSize = settings.maxFileSize;
        if (!settings.encoding.equals("Default")) {
            this.useDefaultEncoding = false;
        }

        // The name is stored even for "Default", but it is only used when useDefaultEncoding is
        // false.
        this.encoding = settings.encoding;
    }

    public TextDocument(FtpItem item, FileSystem fileSystem, ConnectionSettings settings, StringBuffer text) {
        this(item, fileSystem, settings);
        this.text = text;
    }

    public final void setSource(FtpItem item, FileSystem fileSystem) {
        this.fileSystem = fileSystem;
        this.item = item;
    }

    /**
     * Returns characters start through end-1, e.g. start 2 and end 5 on "abcdefg" gives "cde";
     * start at or past end gives "", and an end beyond the text length makes getChars throw.
     */
    public final String getTextRange(int start, int end) {
        if (start >= end) {
            return "";
        } else {
            char[] chars = new char[end - start];
            this.text.getChars(start, end, chars, 0);
            return new String(chars);
        }
    }

    /**
     * Removes characters start through end-1 and inserts the replacement at start, so ("J", 0, 1)
     * turns "hello" into "Jello". Any exception from delete or insert is ignored, and modified is
     * set regardless.
     */
    public final StringBuffer replaceRange(String replacement, int start, int end) {
        try {
            this.text.delete(start, end);
            this.text.insert(start, replacement);
        } catch (Exception e) {
        }

        this.modified = true;
        return this.text;
    }

    /**
     * Does nothing when no buffer is open. Any failure, including an unknown encoding name,
     * surfaces as the encoding message below.
     */
    public final void close() throws IOFailureException, OperationException {
        try {
            if (this.buffer != null) {
                if (this.sink != null) {
                    this.sink.finishWrite();
                    this.sink.flush();
                }

                byte[] data = this.buffer.toByteArray();
                // Clearing the stream reference before decoding leaves only the copied byte array
                // reachable while the String is built.
                this.buffer = null;
                System.gc();
                String content;
                if (this.useDefaultEncoding) {
                    // No charset argument, so the platform default encoding is used.
                    content = new String(data, 0, data.length);
                } else {
                    content = new String(data, 0, data.length, this.encoding);
                }

                System.gc();
                this.text = new StringBuffer(content);
                System.gc();
            }
        } catch (Exception e) {
            throw new OperationException("An error occurred while reading the file. The file is probably not stored with the chosen text encoding. Please change to another encoding in the Text Editor Settings, or use the DEFAULT if you are unsure");
        }
    }

    /**
     * With no task attached the bytes go into the buffer, so calling this before openWriter hits a
     * null buffer. Any failure discards the buffer and is reported as IOFailureException.
     */
    public final void write(byte[] data, int offset, int length) throws IOFailureException {
        try {
            if (this.sink == null) {
                this.buffer.write(data, offset, length);
            } else {
                this.sink.writeChunk(data, offset, length);
            }
        } catch (Exception e) {
            this.buffer = null;
            System.gc();
            throw new IOFailureException("Error reading file");
        }
    }

    /**
     * Chunks are capped at 15360 bytes; an attached task whose getStatus returns something
     * smaller, such as 4096, gets that smaller size instead.
     */
    public final int getPreferredBufferSize() {
        if (this.sink != null) {
            int chunkSize = this.sink.getStatus();
            if (chunkSize < 15360) {
                return chunkSize;
            }
        }

        return 15360;
    }

    public final FtpItem resolveItem(FtpItem item, String path) {
        // The path argument is ignored, and null is always passed on to the wrapped store.
        return this.fileSystem.resolveItem(item, null);
    }

    public final boolean exists(FtpItem item) {
        return false;
    }

    public final DataSink openWriter(FtpItem item, boolean truncate, TransferTask task) throws IOFailureException, OperationException {
        this.item = item;
        // The size is checked against the wrapped store's view of the item, e.g. 1000 bytes with a
        // limit of 800 is rejected before any buffer is made.
        FtpItem resolved = this.fileSystem.resolveItem(item, null);
        if (resolved.size > this.maxSize) {
            throw new OperationException("File is too large. You can change the max allowed file size in the text editor settings");
        } else {
            // The buffer is presized to the file size plus 50, e.g. 1000 becomes 1050, so a
            // download of the announced size needs no growth.
            this.buffer = new ByteArrayOutputStream((int) resolved.size + 50);

            try {
                // Stored even when null, so write and close know whether to forward.
                this.sink = task;
                if (task != null) {
                    task.attachOutput(this.buffer);
                }

                return this;
            } catch (IOException e) {
                throw new IOFailureException(e.getMessage());
            }
        }
    }

    /**
     * The item, sourceFolder and task arguments are unused. The whole text is encoded first, then
     * read back in chunks of dest's preferred size; e.g. 40000 bytes in 15360-byte chunks are
     * written as 15360, 15360 and 9280 bytes, with progress reported as 30720 and then 40000 after
     * the second and third.
     */
    public final void transfer(FtpItem item, DataSink dest, TransferMonitor monitor, String sourceFolder, TransferTask task) throws OperationException, IOFailureException, InterruptedException {
        ByteArrayInputStream bais = null;

        try {
            String content = this.text.toString();
            if (this.useDefaultEncoding) {
                bais = new ByteArrayInputStream(content.getBytes());
            } else {
                bais = new ByteArrayInputStream(content.getBytes(this.encoding));
            }

            System.gc();
            long progress = 0L;
            int chunkSize = dest.getPreferredBufferSize();
            byte[] chunk = new byte[chunkSize];
            int bytesRead;
            while ((bytesRead = bais.read(chunk)) != -1) {
                dest.write(chunk, 0, bytesRead);
                monitor.updateProgress(progress += bytesRead);
            }

            // Reached only when every chunk was written, so a failed upload leaves the document
            // marked modified.
            this.modified = false;
        } catch (IOException e) {
            throw new IOFailureException(e.getMessage());
        } finally {
            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Releases all content; a new openWriter and close, or new text, is needed before another
     * transfer.
     */
    public final void disconnect() {
        this.buffer = null;
        this.text = null;
        this.sink = null;
    }

    public final String getName() {
        return "TextEditor";
    }

    public final String getPath() {
        return null;
    }

    /**
     * Directory operations, listing and attributes have no meaning for a single in-memory document
     * and are left empty.
     */
    public final void changeDirectory(String path) throws OperationException, IOFailureException {
    }

    public final FtpItem[] listItems(boolean refresh, boolean includeHidden) throws OperationException, IOFailureException {
        return null;
    }

    public final void deleteItem(FtpItem item) throws OperationException, IOFailureException {
    }

    public final void renameItem(FtpItem item, String newName) throws OperationException, IOFailureException {
    }

    public final void makeDirectory(String name) throws OperationException, IOFailureException {
    }

    public final void setAttributes(FtpItem item) throws OperationException, IOFailureException {
    }

    public final void setCacheSize(byte size) {
    }
}
