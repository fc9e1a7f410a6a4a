package unnamed;

/**
 * Derives a key and an IV from a password (primary), a salt (secondary) and an iteration count
 * (length) with SHA-1: block i = SHA-1^count(block i-1 + password + salt), as OpenSSL's
 * EVP_BytesToKey does.
 */
public final class PasswordCodec extends CodecBase
{
	/**
	 * @param size the length in bytes of both the key and the IV
	 * @return a ChunkHolder with the IV as data and a ByteArrayParams key as next
	 */
	public final CipherParameters getEntry(int size)
	{
		Digest digest = new Sha1Digest();
		byte[] block = new byte[digest.getDigestSize()];
		byte[] bytes = new byte[2 * size];
		for (int filled = 0; filled < bytes.length; )
		{
			if (filled > 0) digest.update(block, 0, block.length);
			digest.update(this.primary, 0, this.primary.length);
			digest.update(this.secondary, 0, this.secondary.length);
			digest.doFinal(block, 0);
			for (int i = 1; i < this.length; i++)
			{
				digest.update(block, 0, block.length);
				digest.doFinal(block, 0);
			}
			int n = Math.min(block.length, bytes.length - filled);
			System.arraycopy(block, 0, bytes, filled, n);
			filled += n;
		}
		ChunkHolder holder = new ChunkHolder();
		holder.next = new ByteArrayParams(bytes, 0, size);
		holder.data = new byte[size];
		System.arraycopy(bytes, size, holder.data, 0, size);
		return holder;
	}
}
