/*
 * A Random subclass whose output comes from a chained Sha1Digest rather than Random's own
 * generator. Seeds are hashed into the digest. nextBytes finalises the digest into block, hands
 * out block bytes and, when they run out, hashes the counter and the previous block for more.
 * After each call the counter and last block are fed back in, so the next call's output is derived
 * from this one's. nextInt and next assemble the bytes big-endian.
 */
package unnamed;

import java.util.Random;

public final class HashRandom extends Random
{
   private long counter = 1L;
   private Digest digest = new Sha1Digest();
   private byte[] block = new byte[this.digest.getDigestSize()];
   private byte[] intBytes = new byte[4];
   private byte[] longBytes = new byte[8];

   static
   {
      new HashRandom();
   }

   public HashRandom()
   {
      super(0L);
      // Random receives seed 0, which setSeed skips, and the current time is absorbed as the seed
      // instead.
      setSeed(System.currentTimeMillis());
   }

   private void absorb(byte[] data)
   {
      this.digest.update(data, 0, data.length);
   }

   public final void nextBytes(byte[] out)
   {
      int i = 0;
      this.digest.doFinal(this.block, 0);
      for (int j = 0; j != out.length; j++)
      {
        if (i == this.block.length)
        {
          byte[] counterBytes = toBytes(this.counter++);
          this.digest.update(counterBytes, 0, counterBytes.length);
          this.digest.update(this.block, 0, this.block.length);
          this.digest.doFinal(this.block, 0);
          i = 0;
        }
        out[j] = this.block[(i++)];
      }
      // Feeding the counter and final block back leaves data in the digest for the next doFinal,
      // tying the next call's first block to this call's last one.
      byte[] counterBytes = toBytes(this.counter++);
      this.digest.update(counterBytes, 0, counterBytes.length);
      this.digest.update(this.block, 0, this.block.length);
    }

   public final void setSeed(long seedLong) {
      if (seedLong != 0) {
         absorb(toBytes(seedLong));
      }
   }

    public final int nextInt()
    {
      nextBytes(this.intBytes);
      int word = 0;
      for (int i = 0; i < 4; i++) {
         word = (word << 8) + (this.intBytes[i] & 0xFF);
      }
      return word;
   }

    public final int next(int wanted)
    {
      int bytes = (wanted + 7) / 8;
      byte[] dat = new byte[bytes];
      nextBytes(dat);
      int word = 0;
      for (int i = 0; i < bytes; i++) {
         word = (word << 8) + (dat[i] & 0xFF);
      }
      // Keeps the low wanted bits; for example wanted 12 reads 2 bytes and masks with 0xFFF, and
      // wanted 32 keeps all of them.
      word &= (int) ((1L << wanted) - 1);
      return word;
   }

   private byte[] toBytes(long num) {
      // Writes num little-endian into the shared longBytes array, e.g. 1 becomes 01 followed by
      // seven zero bytes; the returned array is overwritten by the next call.
      for (int i = 0; i != 8; i++) {
         this.longBytes[i] = (byte) num;
         num >>>= 8;
      }
      return this.longBytes;
   }
}
