package unnamed;

import elnenor.FtpItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Password cipher task: AES-128 in 8-bit CFB mode. An encrypted file holds an 8-byte salt, then
 * the 4-byte marker "ENC1" encrypted, then the encrypted content; the marker lets a wrong password
 * be refused before anything is written.
 */
public final class CipherFilter implements TransferTask {
    /**
     * Files this filter encrypts get this suffix, and decryption only accepts names ending in it.
     */
    private static final String SUFFIX = ".enc";
    private static final int SALT_SIZE = 8;
    private static final int ITERATIONS = 1000;
    private static final byte[] MARKER = {(byte) 'E', (byte) 'N', (byte) 'C', (byte) '1'};
    /**
     * One generator shared by every filter; attachOutput locks it so that seeding and drawing stay
     * together.
     */
    private static final HashRandom RANDOM = new HashRandom();

    private byte[] password;
    private boolean encrypt;
    private StreamCipherWrapper cipher;
    private InputStream in = null;
    private OutputStream out = null;
    private byte[] buffer = null;

    /**
     * @throws OperationException the cipher can not be set up
     */
    public CipherFilter(String password, boolean encrypt) throws OperationException {
        this.encrypt = encrypt;
        try {
            // The password is keyed as UTF-8 bytes, so the same text gives the same key whatever
            // the platform charset.
            this.password = password.getBytes("UTF-8");
            // With 8-bit feedback CFB works byte by byte, so output length always equals input
            // length and no padding is needed.
            this.cipher = new StreamCipherWrapper(new CfbBlockCipher(new AesEngine(), 8));
        } catch (Exception e) {
            throw new OperationException("Can not set up the cipher: " + e.getMessage());
        }
    }

    public static boolean isEncrypted(FtpItem item) {
        return item.name.endsWith(SUFFIX);
    }

    /**
     * True when decrypting, which works on the read side.
     */
    public final boolean isStreaming() {
        return !this.encrypt;
    }

    public final void begin() throws OperationException {
    }

    /**
     * Switches to encrypting with the same password; a new salt is drawn at the next attachOutput.
     */
    public final void reset() {
        this.encrypt = true;
    }

    public final FtpItem prepare(FtpItem item) throws OperationException {
        if (item.isDirectory()) {
            throw new OperationException("Can not encrypt/decrypt a directory");
        }
        if (this.encrypt) {
            return new FtpItem(item.name + SUFFIX, (byte) 2);
        }
        if (!CipherFilter.isEncrypted(item)) {
            throw new OperationException("Not an encrypted file.");
        }
        // Drops the suffix, e.g. "a.txt.enc" gives "a.txt".
        return new FtpItem(item.name.substring(0, item.name.length() - SUFFIX.length()), (byte) 2);
    }

    public final int getStatus() {
        return 15360;
    }

    /**
     * Closes and forgets the attached streams.
     */
    public final void flush() throws IOException {
        // The fields are cleared before any close, so the filter is detached even if a close
        // throws.
        OutputStream o = this.out;
        InputStream i = this.in;
        this.out = null;
        this.in = null;
        this.buffer = null;
        if (o != null) {
            o.close();
        }
        if (i != null) {
            i.close();
        }
    }

    public final void writeChunk(byte[] data, int offset, int length) throws IOException {
        // The buffer is reused and only ever grows; out must already be set by attachOutput.
        if (this.buffer == null || this.buffer.length < length) {
            this.buffer = new byte[length];
        }
        // In this stream mode length bytes in give length bytes out.
        this.cipher.processBytes(data, offset, length, this.buffer, 0);
        this.out.write(this.buffer, 0, length);
    }

    public final void finishWrite() throws IOException {
        if (this.out != null) {
            this.out.flush();
        }
    }

    /**
     * Starts encrypting into the stream: writes a new salt and the encrypted marker.
     */
    public final void attachOutput(OutputStream stream) throws IOException {
        this.encrypt = true;
        this.out = stream;
        byte[] head = new byte[SALT_SIZE + MARKER.length];
        synchronized (RANDOM) {
            // Each new header reseeds from the clock before drawing.
            RANDOM.setSeed(System.currentTimeMillis());
            // Fills all 12 bytes, but only the first 8 (the salt) are kept; the last 4 are
            // overwritten by the marker below.
            RANDOM.nextBytes(head);
        }
        // Keys the cipher from the salt before the marker goes through it, so the marker is the
        // first encrypted output.
        this.start(true, head);
        // Encrypts the marker into head[8..11], so the file starts with the plain salt, then the
        // encrypted marker.
        this.cipher.processBytes(MARKER, 0, MARKER.length, head, SALT_SIZE);
        stream.write(head);
    }

    public final int readChunk(byte[] data, int offset, int length) throws IOException {
        int n = this.in.read(data, offset, length);
        if (n > 0) {
            // Decrypts in place; when n is -1 or 0 nothing is touched and n is passed on.
            this.cipher.processBytes(data, offset, n, data, offset);
        }
        return n;
    }

    /**
     * Starts decrypting the stream: reads the salt and refuses a wrong password.
     */
    public final void attachInput(InputStream stream) throws IOException {
        this.encrypt = false;
        this.in = stream;
        byte[] head = new byte[SALT_SIZE + MARKER.length];
        // Loops because read may return fewer bytes than asked; a stream shorter than 12 bytes is
        // refused.
        for (int n = 0, r; n < head.length; n += r) {
            if ((r = stream.read(head, n, head.length - n)) == -1) {
                throw new IOException("Not an encrypted file.");
            }
        }
        this.start(false, head);
        // Decrypting the marker advances the cipher stream by 4 bytes, just as encrypting it did,
        // so the content decrypts in step.
        this.cipher.processBytes(head, SALT_SIZE, MARKER.length, head, SALT_SIZE);
        for (int i = 0; i < MARKER.length; i++) {
            if (head[SALT_SIZE + i] != MARKER[i]) {
                // A wrong password gives another key, so the marker decrypts to other bytes and
                // nothing is read past it.
                throw new IOException("Wrong password");
            }
        }
    }

    /**
     * Keys the cipher from the password and the salt at the start of head.
     */
    private void start(boolean forEncryption, byte[] head) throws IOException {
        // Only the first 8 bytes of head are the salt.
        byte[] salt = new byte[SALT_SIZE];
        System.arraycopy(head, 0, salt, 0, SALT_SIZE);
        PasswordCodec codec = new PasswordCodec();
        codec.init(this.password, salt, ITERATIONS);
        try {
            // 16 gives a 16-byte key (AES-128) and a 16-byte IV.
            this.cipher.init(forEncryption, codec.deriveParameters(16));
        } catch (RuntimeException e) {
            throw new IOException("Cipher error: " + e.getMessage());
        }
    }
}
