package unnamed;

/**
 * Holds a byte array plus further chained parameters.
 */
public final class ChunkHolder implements CipherParameters {
   /** Data held by this object. */
   public byte[] data;
   /** Further parameters linked to this one. */
   public CipherParameters next;
}
