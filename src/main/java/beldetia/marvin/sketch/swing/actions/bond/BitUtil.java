/*
 * Static helpers for testing, clearing, reading and replacing bit fields inside an int flag word,
 * used by the bond actions.
 */
package beldetia.marvin.sketch.swing.actions.bond;

public final class BitUtil {
    private BitUtil() {
    }

    public static boolean isSet(int bits, int mask) {
        // True if any bit of the mask is set, not only when all are.
        return (bits & mask) != 0;
    }

    public static int clear(int bits, int mask) {
        return bits & (~mask);
    }

    public static int getInt(int bits, int mask) {
        return bits & mask;
    }

    public static int setInt(int bits, int mask, int value) {
        // Clears the mask bits and ORs value in as given; e.g. setInt(0x3005, 0xF000, 0x1000)
        // gives 0x1005.
        return (bits & (~mask)) | value;
    }

    public static int set(int bits, int mask, boolean set) {
        if (set) {
            return bits | mask;
        }
        return clear(bits, mask);
    }
}
