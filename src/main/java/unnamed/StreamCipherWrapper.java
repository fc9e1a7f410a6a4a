package unnamed;

/**
 * Byte-wise processing on top of a cipher whose block size is 1.
 */
public final class StreamCipherWrapper
{
	private BlockTransform cipher;

	/**
	 * Wrap the given cipher.
	 *
	 * @param cipher the cipher to use; its block size must be 1.
	 */
	public StreamCipherWrapper(BlockTransform cipher)
	{
		// processBytes calls process once per byte, which only works for a block size of 1.
		if (cipher.getBlockSize() != 1)
			throw new IllegalArgumentException("block cipher block size != 1.");
		this.cipher = cipher;
	}

	/**
	 * Initialise the underlying cipher.
	 *
	 * @param enc true if we are encrypting
	 * @param params the parameters required to set up the cipher.
	 */
	public final void init(boolean enc, CipherParameters params) { cipher.init(enc, params); }

	/**
	 * Process len bytes of the input buffer from inOff into the
	 * output buffer starting at outOff.
	 *
	 * @param in the input array to take the bytes to be processed from.
	 * @param inOff the offset to start processing at in the input array.
	 * @param len the number of bytes to process
	 * @param out the output array.
	 * @param outOff the offset to start writing at.
	 * @exception CipherException if there isn't enough space in out.
	 */
	public final void processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws CipherException
	{
		int i = 0;
		// Only the output bounds are checked; input bounds are left to the cipher.
		if (outOff + len > out.length)
			throw new CipherException("output buffer too small in processBytes()");
		for (; i != len; i++)
		{
			cipher.process(in, inOff + i, out, outOff + i);
		}
	}

	/**
	 * Reset the cipher to its initial state.
	 */
	public final void reset() { cipher.reset(); }
}
