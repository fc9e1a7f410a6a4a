package unnamed;

public abstract class CodecBase {

    public byte[] primary;
    public byte[] secondary;
    public int length;

    public final void setBuffers(byte[] primary, byte[] secondary, int length) {
        this.primary = primary;
        this.secondary = secondary;
        this.length = length;
    }

    public abstract CipherParameters getEntry(int index);

    // Narrows each char to a single byte
    public static byte[] toBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i != bytes.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }
}
