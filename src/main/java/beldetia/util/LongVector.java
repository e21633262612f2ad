package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of long values (e.g. record positions in a file).
 */
public final class LongVector {

    private long[] data;
    private int size;

    /**
     * Creates an empty vector.
     */
    public LongVector() {
	data = new long[10];
    }

    /**
     * Appends a value.
     *
     * @param value the value to append
     */
    public void add(long value) {
	if (size == data.length) {
	    // Grows by half plus one: 10, 16, 25, 38.
	    data = Arrays.copyOf(data, (data.length * 3) / 2 + 1);
	}
	data[size++] = value;
    }

    /**
     * Returns the value at an index.
     *
     * @param index an index below <code>size()</code>
     * @return the value
     */
    public long get(int index) {
	// Checked against size, not the array length, since slots past size are spare and hold no
	// values.
	if (index < 0 || index >= size) {
	    throw new ArrayIndexOutOfBoundsException(index + " >= " + size);
	}
	return data[index];
    }

    /**
     * Returns the number of values.
     *
     * @return the number of values
     */
    public int size() {
	return size;
    }

    /**
     * Returns the values in a new array.
     *
     * @return an array of length <code>size()</code>
     */
    public long[] toArray() {
	return Arrays.copyOf(data, size);
    }
}
