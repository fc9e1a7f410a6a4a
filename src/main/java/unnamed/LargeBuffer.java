package unnamed;

/**
 * Buffer base created with size 65536
 */
public final class LargeBuffer extends BufferBase
{ 
	/**
	 * 65536 is 64 KiB.
	 */
	public LargeBuffer() { super(65536); }
}
