package unnamed;

/**
 * A message digest fed in pieces.
 */
public interface Digest
{
	/**
	 * Size in bytes of the digest produced by doFinal.
	 */
	public int getDigestSize();
	/**
	 * Adds len bytes of in, from inOff, to the digest.
	 */
	public void update(byte[] in, int inOff, int len);
	/**
	 * Writes the digest to out at outOff and resets the digest.
	 * @return the number of bytes written
	 */
	public int doFinal(byte[] out, int outOff);
}
