package unnamed;

/**
 * Cipher parameters holding a copy of a byte array
 */
public final class ByteArrayParams implements CipherParameters
{
	public byte[] data;

	/**
	 * Copies all of key; a null key throws NullPointerException.
	 */
	public ByteArrayParams(byte[] key) { this(key, 0, key.length); }

	public ByteArrayParams(byte[] key, int keyOff, int keyLen)
	{
		this.data = new byte[keyLen];
		System.arraycopy(key, keyOff, data, 0, keyLen);
	}
}
