/*
 * Computes an Adler-32 checksum incrementally. reset seeds the packed value with 1, update splits
 * it into its low and high 16-bit sums, adds the bytes and packs the sums back, and getValue
 * returns the 32 bits as an unsigned long.
 */
package unnamed;

public final class Adler32Checksum {
    private int value;

    public Adler32Checksum() {
        this.reset();
    }

    public final void reset() {
        this.value = 1;
    }

    public final void update(byte[] data, int offset, int length) {
        int chunk;
        int sum2;
        int low = this.value & 65535;
        int high = this.value >>> 16;
        while (true) {
            sum2 = high;
            if (length <= 0) {
                break;
            }
            // Reduce modulo 65521 every 3800 bytes so the sums cannot overflow
            chunk = 3800;
            if (3800 > length) {
                chunk = length;
            }
            length -= chunk;
            while (--chunk >= 0) {
                low += data[offset++] & 255;
                sum2 += low;
            }

            low %= 65521;
            high = sum2 % 65521;
        }

        // sum2 holds the reduced high sum here, because each pass copies high into it before the
        // length check.
        this.value = sum2 << 16 | low;
    }

    public final long getValue() {
        return ((long) this.value) & 4294967295L;
    }
}
