package unnamed;

/**
 * Base class template for hashes working on 4-byte blocks
 */
public abstract class BlockDigestBase implements Digest
{
	/** Current partial block, 4 bytes. */
	private byte[] buffer = new byte[4];
	/** Number of bytes held in the partial block. */
	private int bufferLength = 0;
	/**
	 * Count the message length.
	 */
	private long byteCount;

	/**
	 * Adds the given byte to the digest.
	 */
	public final void update(byte input)
	{
		buffer[bufferLength++] = input;
		if (bufferLength == buffer.length)
		{
			processBlock(buffer, 0); bufferLength = 0;
		}
		byteCount++;// we served another byte
	}

	/**
	 * Pushes and block processes multiple input bytes.
	 */
	public final void update(byte[] input, int inOff, int len)
	{
		// fill up the partial block first
		for (;(bufferLength != 0) && (len > 0); len--)
			update(input[inOff++]);
		// whole blocks straight from the input
		for (;len > buffer.length;)
		{
			processBlock(input, inOff);// begin block at
			inOff += buffer.length;
			len -= buffer.length;
			// Counted here because these bytes do not go through update(byte).
			byteCount += buffer.length;
		}
		// remaining bytes
		for (;len > 0; len--)
			update(input[inOff++]/* next byte */);
	}
	/**
	 * Pads the message and finishes the digest.
	 */
	public final void doFinal()
	{
		// The length is taken before padding, so the padding bytes do not count; for example, 5
		// bytes gives 40 bits.
		long bitLength = byteCount << 3;// message length
		update((byte) 128/* 1000 0000 */);
		// pad with zeros until the block is complete
		while (bufferLength != 0) update((byte)0);
		processLength(bitLength);
		finishBlock();// done with blocks; now finalize
	}

	/**
	 * Resets the digest to its zero state for reuse.
	 */
	public void resetState()
	{
		byteCount = 0; bufferLength = 0;
		for (int i = 0; i < buffer.length; i++) buffer[i] = (byte) 0;
	}
	/**
	 * Updates the digest with the byte block given.
	 */
	public abstract void processBlock(byte[] m, int mOff);
	/**
	 * Handles the message length in bits.
	 */
	public abstract void processLength(long length);
	/**
	 * Finishes the digest after the last block.
	 */
	public abstract void finishBlock();
}
