/*
 * Acts as a gzip transfer step. prepare checks a file item and names the output, and attachOutput
 * or attachInput wraps the transfer stream in a GZIP compressor or decompressor and sets the
 * direction. writeChunk and readChunk then pass data through the wrapper, and flush closes it.
 * Directories are refused, and unzipping needs a .gz name.
 */
package unnamed;

import elnenor.FtpItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class TransferFilter implements TransferTask {
    private boolean decompress;
    private GZIPOutputStream gzipOut;
    private GZIPInputStream gzipIn;
    /**
     * Counts writes since the last System.gc call; every fourth writeChunk calls it and resets
     * this to 0.
     */
    public int writeCount;

    public TransferFilter(boolean decompress) {
        this.decompress = decompress;
    }

    public final boolean isStreaming() {
        return this.decompress;
    }

    public final void begin() throws OperationException {
    }

    public final void reset() {
    }

    public final FtpItem prepare(FtpItem item) throws OperationException {
        FtpItem result;
        if (item.isDirectory()) {
            throw new OperationException("Can not zip/unzip a directory");
        }

        // Unzipping needs a ".gz" name and strips the suffix; zipping appends ".gz".
        if (this.decompress) {
            if (!TransferFilter.isGzipped(item)) {
                throw new OperationException("Not a zipped file.");
            }

            // Example: archive.tar.gz becomes archive.tar.
            result = new FtpItem(item.name.substring(0, item.name.length() - ".gz".length()), (byte) 2);
        } else {
            result = new FtpItem(item.name + ".gz", (byte) 2);
        }

        return result;
    }

    public static boolean isGzipped(FtpItem ftpItem) {
        return ftpItem.name.endsWith(".gz");
    }

    public final void flush() throws IOException {
        if (this.gzipOut != null) {
            // Closing writes the gzip trailer, which the flush in finishWrite does not, and also
            // closes the wrapped stream.
            this.gzipOut.close();
        }

        if (this.gzipIn != null) {
            this.gzipIn.close();
        }
    }

    public final void writeChunk(byte[] data, int offset, int length) throws IOException {
        ++this.writeCount;
        // attachOutput must run first, since gzipOut starts null.
        this.gzipOut.write(data, offset, length);
        if (this.writeCount == 4) {
            System.gc();
            this.writeCount = 0;
        }
    }

    public final void finishWrite() throws IOException {
        this.gzipOut.flush();
    }

    public final void attachOutput(OutputStream stream) throws IOException {
        this.decompress = false;
        this.writeCount = 0;
        this.gzipOut = new GZIPOutputStream(stream);
        System.gc();
    }

    public final int readChunk(byte[] data, int offset, int length) throws IOException {
        // Returns -1 at the end of the decompressed data; attachInput must run first.
        return this.gzipIn.read(data, offset, length);
    }

    public final void attachInput(InputStream stream) throws IOException {
        this.decompress = true;
        this.writeCount = 0;
        this.gzipIn = new GZIPInputStream(stream);
        System.gc();
    }

    public final int getStatus() {
        return 15360;
    }
}
