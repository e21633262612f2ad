package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A ring size count of a von Baeyer or spiro descriptor, e.g. the "2.2.1" of "bicyclo[2.2.1]",
 * with the superscript positions of secondary bridges ("3^(1,5)").
 */
public class RingNumber extends Locant {

    private final int first;
    private final int second;

    /**
     * -1 marks an absent superscript position.
     */
    public RingNumber(int value) {
        this(value, -1, -1);
    }

    public RingNumber(int value, int first) {
        this(value, first, -1);
    }

    public RingNumber(int value, int first, int second) {
        this.value = value;
        this.first = first;
        this.second = second;
    }

    /** The first superscript position, or -1. */
    public int getFirst() {
        return first;
    }

    /** The second superscript position, or -1. */
    public int getSecond() {
        return second;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof RingNumber)) {
            return false;
        }
        RingNumber r = (RingNumber)obj;
        // All three fields must match, so bridges with different superscripts are different.
        return value == r.value && first == r.first && second == r.second;
    }

    public int hashCode() {
        return (value * 1000 + first) * 31 + second;
    }

    public String toString() {
        if (first < 0) {
            return Integer.toString(value);
        }
        // For example, (3, 1, 5) prints "3^(1,5)" and (3, 1) prints "3^(1)". A second position
        // without a first is never printed.
        return value + "^(" + first + (second < 0 ? "" : "," + second) + ")";
    }
}
