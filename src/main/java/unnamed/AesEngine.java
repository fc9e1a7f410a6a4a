package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block transform (16-byte blocks) on javax.crypto; the key comes from ByteArrayParams.
 */
public final class AesEngine implements BlockTransform
{
	private Cipher cipher;

	/**
	 * @throws GeneralSecurityException AES is not available
	 */
	public AesEngine() throws GeneralSecurityException
	{
		// NoPadding makes each update turn one block into one block; ECB needs no IV.
		this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
	}

	public final void init(boolean forEncryption, CipherParameters params)
		throws IllegalArgumentException
	{
		try
		{
			// params must be a ByteArrayParams, or the cast throws ClassCastException.
			this.cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(((ByteArrayParams) params).data, "AES"));
		}
		catch (GeneralSecurityException e) { throw new IllegalArgumentException(e.toString()); }
	}

	public final int getBlockSize() { return 16; }

	public final int process(byte[] in, int inOff, byte[] out, int outOff)
		throws CipherException, IllegalStateException
	{
		// Always takes exactly 16 bytes from inOff; out needs 16 bytes free at outOff.
		try { return this.cipher.update(in, inOff, 16, out, outOff); }
		catch (GeneralSecurityException e) { throw new CipherException(e.toString()); }
	}

	/**
	 * ECB keeps no state between blocks, so there is nothing to reset.
	 */
	public final void reset() { }
}
