/*
 * Holds a password, salt and iteration count, set together through init, from which each subclass
 * derives cipher parameters for a requested key size.
 */
package unnamed;

public abstract class CodecBase {

    public byte[] password;
    public byte[] salt;
    public int iterationCount;

    public final void init(byte[] password, byte[] salt, int iterationCount) {
        this.password = password;
        this.salt = salt;
        this.iterationCount = iterationCount;
    }

    public abstract CipherParameters deriveParameters(int keySize);

    // Narrows each char to a single byte
    public static byte[] toBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i != bytes.length; i++) {
            // Only the low eight bits survive, so the char 0x20AC becomes the byte 0xAC.
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }
}
