/*
 * Computes a CRC-32 checksum with a lookup table built once for the class; each update continues
 * from the stored value, so updates over consecutive slices match one update over all of them.
 */
package unnamed;

public final class Crc32Checksum {
    private int crc;
    private static int[] CRC_TABLE;

    static {
        Crc32Checksum.CRC_TABLE = Crc32Checksum.buildCrcTable();
    }

    public Crc32Checksum() {
        this.crc = 0;
    }

    /**
     * Entry i is byte i put through eight shift steps, XOR-ing in the reflected CRC-32 polynomial
     * whenever the bit shifted out is 1.
     */
    private static int[] buildCrcTable() {
        int[] table = new int[256];
        int index;
        for (index = 0; index < 256; ++index) {
            int entry = index;
            int bit = 8;
            while (true) {
                if (--bit < 0) {
                    break;
                }

                if ((entry & 1) != 0) {
                    entry = 0xEDB88320 ^ entry >>> 1;
                    continue;
                }

                entry >>>= 1;
            }

            table[index] = entry;
        }

        return table;
    }

    public final long getValue() {
        return ((long) this.crc) & 4294967295L;
    }

    public final void update(byte[] data, int offset, int length) {
        int crcValue = this.crc;
        // Starting shifted at -1 makes combined the inverted stored CRC, and the final inversion
        // undoes it, so a fresh checksum runs from all ones.
        int shifted = -1;
        int combined;
        while (true) {
            combined = crcValue ^ shifted;
            if (--length < 0) {
                break;
            }

            crcValue = CRC_TABLE[(data[offset++] ^ combined) & 0xFF];
            shifted = combined >>> 8;
        }

        this.crc = ~combined;
    }
}
