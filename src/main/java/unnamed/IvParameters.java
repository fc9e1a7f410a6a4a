package unnamed;

/**
 * Holds an initialisation vector plus the parameters of the cipher under it, such as its key.
 */
public final class IvParameters implements CipherParameters {
   /** The initialisation vector. */
   public byte[] iv;
   /** The parameters of the cipher under it. */
   public CipherParameters parameters;
}
