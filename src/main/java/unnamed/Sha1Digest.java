/*
 * Adapts the platform's SHA-1 MessageDigest to the Digest interface, so callers feed bytes with
 * update and collect the 20-byte result with doFinal.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 on the platform's MessageDigest.
 */
public final class Sha1Digest implements Digest
{
	private MessageDigest md;

	/**
	 * @throws IllegalStateException SHA-1 is not available
	 */
	public Sha1Digest()
	{
		try { this.md = MessageDigest.getInstance("SHA-1"); }
		catch (NoSuchAlgorithmException e) { throw new IllegalStateException("SHA-1 not available"); }
	}

	public final int getDigestSize() { return 20; }

	public final void update(byte[] in, int inOff, int len) { this.md.update(in, inOff, len); }

	public final int doFinal(byte[] out, int outOff)
	{
		// digest() ends the hash and resets md, so the next update starts a new message; out needs
		// 20 free bytes from outOff.
		byte[] result = this.md.digest();
		System.arraycopy(result, 0, out, outOff, result.length);
		return result.length;
	}
}
