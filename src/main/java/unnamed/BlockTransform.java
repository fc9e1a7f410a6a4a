package unnamed;

/** A block-wise transform that is initialised, processes blocks and can be reset. */
public interface BlockTransform {
   /**
    * Must be called before process; the direction is chosen here.
    */
   public void init( boolean forEncryption, CipherParameters params )
      throws IllegalArgumentException;
   public int getBlockSize();
   /**
    * Returns the number of bytes written to out.
    */
   public int process( byte[] in, int inOff, byte[] out, int outOff)
      throws CipherException, IllegalStateException;
   public void reset();
}
