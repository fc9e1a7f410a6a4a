package unnamed;

/**
 * Derives a key and an IV from a password, a salt and an iteration count with SHA-1: block i =
 * SHA-1^count(block i-1 + password + salt), as OpenSSL's EVP_BytesToKey does.
 */
public final class PasswordCodec extends CodecBase
{
	/**
	 * @param size the length in bytes of both the key and the IV
	 * @return IvParameters with the IV and a ByteArrayParams key
	 */
	public final CipherParameters deriveParameters(int size)
	{
		Digest digest = new Sha1Digest();
		byte[] block = new byte[digest.getDigestSize()];
		// Key and IV come from one byte run, e.g. size 16 needs 32 bytes: a 20-byte block, then 12
		// bytes of the next.
		byte[] bytes = new byte[2 * size];
		for (int filled = 0; filled < bytes.length; )
		{
			// Every block after the first starts from the previous one.
			if (filled > 0) digest.update(block, 0, block.length);
			digest.update(this.password, 0, this.password.length);
			digest.update(this.salt, 0, this.salt.length);
			digest.doFinal(block, 0);
			// An iteration count of 1000 hashes each block 1000 times in all; a count of 1 or less
			// hashes once.
			for (int i = 1; i < this.iterationCount; i++)
			{
				digest.update(block, 0, block.length);
				digest.doFinal(block, 0);
			}
			int n = Math.min(block.length, bytes.length - filled);
			System.arraycopy(block, 0, bytes, filled, n);
			filled += n;
		}
		IvParameters holder = new IvParameters();
		// The first size bytes are the key and the next size bytes the IV.
		holder.parameters = new ByteArrayParams(bytes, 0, size);
		holder.iv = new byte[size];
		System.arraycopy(bytes, size, holder.iv, 0, size);
		return holder;
	}
}
