/*
 * Runs cipher feedback (CFB) mode over an inner block transform, processing blockSize bytes per
 * call instead of a whole cipher block. init records the direction and loads the IV. reset then
 * copies the IV into the shift register, and the inner cipher is always initialized for encryption
 * because CFB only runs the forward transform, in both directions. Each process call encrypts the
 * register into cipherBuffer and XORs the first blockSize bytes with the input. It then shifts the
 * ciphertext into the register's tail, taking it from output when encrypting and from input when
 * decrypting. init must run before process.
 */
package unnamed;

public final class CfbBlockCipher implements BlockTransform {
	private BlockTransform cipher = null;
	private byte[] initialVector;
	private byte[] shiftRegister;
	private byte[] cipherBuffer;
	private int blockSize;
	private boolean encrypting;

	public CfbBlockCipher(BlockTransform cipher, int blockSize) {
		this.cipher = cipher;
		// The argument is in bits: 8 gives one-byte CFB-8. It must not exceed the inner cipher's
		// block size, or the register shift below gets a negative length.
		this.blockSize = blockSize / 8;

		initialVector = new byte[cipher.getBlockSize()];
		shiftRegister = new byte[cipher.getBlockSize()];
		cipherBuffer = new byte[cipher.getBlockSize()];
	}

	public final void init(boolean encrypting, CipherParameters parameters)
			throws IllegalArgumentException {
		this.encrypting = encrypting;

		if (parameters instanceof IvParameters) {
			IvParameters ivParameters = (IvParameters) parameters;
			byte[] data = ivParameters.iv;
			
			// shorter IVs are right-aligned and zero-padded
			if (data.length < initialVector.length) {
				// With an 8-byte register and a 5-byte IV, the IV lands in bytes 3..7 and the loop
				// zeroes bytes 0..2.
				System.arraycopy(data, 0, initialVector, initialVector.length
						- data.length, data.length);

				for (int i = 0; i < initialVector.length - data.length; ++i) {
					initialVector[i] = 0;
				}
			} else {
				// An IV that is as long as or longer than the cipher block is truncated to its
				// first block-size bytes.
				System.arraycopy(data, 0, initialVector, 0, initialVector.length);
			}

			reset();
			cipher.init(true, ivParameters.parameters);
		} else {
			// Without IvParameters the previous initialVector is reused, which is all zeros on
			// first use.
			reset();
			cipher.init(true, parameters);
		}
	}

	public final int getBlockSize() {
		return blockSize;
	}

	public final int process(byte[] input, int inOff, byte[] output, int outOff)
			throws CipherException,IllegalStateException {
		return encrypting ? encryptBlock(input, inOff, output, outOff)
				: decryptBlock(input, inOff, output, outOff);
	}

	private int encryptBlock(byte[] input, int inOff, byte[] output, int outOff)
			throws CipherException,IllegalStateException {
		if (inOff + blockSize > input.length) {
			throw new CipherException("input buffer too short");
		}

		if (outOff + blockSize > output.length) {
			throw new CipherException("output buffer too short");
		}

		// The register is encrypted, never decrypted, even in decrypt mode.
		cipher.process(shiftRegister, 0, cipherBuffer, 0);

		for (int i = 0; i < blockSize; ++i) {
			output[outOff + i] = (byte) (cipherBuffer[i] ^ input[inOff + i]);
		}

		// Drops the oldest blockSize bytes. With an 8-byte register and CFB-8, bytes 1..7 move to
		// 0..6.
		System.arraycopy(shiftRegister, blockSize, shiftRegister, 0,
				shiftRegister.length - blockSize);

		// The feedback is the ciphertext just produced, so the next block depends on this one.
		System.arraycopy(output, outOff, shiftRegister, shiftRegister.length
				- blockSize, blockSize);

		return blockSize;
	}

	private int decryptBlock(byte[] input, int inOff, byte[] output, int outOff)
			throws CipherException,IllegalStateException {
		if (inOff + blockSize > input.length) {
			throw new CipherException("input buffer too short");
		}

		if (outOff + blockSize > output.length) {
			throw new CipherException("output buffer too short");
		}

		cipher.process(shiftRegister, 0, cipherBuffer, 0);

		System.arraycopy(shiftRegister, blockSize, shiftRegister, 0,
				shiftRegister.length - blockSize);

		// The ciphertext is copied into the register before the XOR overwrites output, so
		// decrypting in place (same array and offset) still feeds back the right bytes.
		System.arraycopy(input, inOff, shiftRegister, shiftRegister.length
				- blockSize, blockSize);

		for (int i = 0; i < blockSize; ++i) {
			output[outOff + i] = (byte) (cipherBuffer[i] ^ input[inOff + i]);
		}

		return blockSize;
	}

	public final void reset() {
		// Restores the register to the IV, so the next process call starts a fresh stream.
		System.arraycopy(initialVector, 0, shiftRegister, 0,
				initialVector.length);

		cipher.reset();
	}
}
