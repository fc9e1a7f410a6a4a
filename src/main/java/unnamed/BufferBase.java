package unnamed;

/**
 * A buffer of a fixed size.
 */
public class BufferBase
{
	public byte[] data;

	/**
	 * All bytes start as zero; a negative size throws.
	 */
	public BufferBase(int size) { this.data = new byte[size]; }
}
