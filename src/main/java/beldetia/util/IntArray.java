package beldetia.util;

import java.util.Arrays;

/**
 * A minimal growable array of int values, used to collect ids (e.g. hit
 * lists) before they are handed out as an <code>int[]</code>.
 */
public class IntArray {

    private int[] data;
    private int size;

    /**
     * Creates an empty array.
     */
    public IntArray() {
	data = new int[16];
    }

    /**
     * Appends a value.
     *
     * @param value the value to append
     */
    public void add(int value) {
	if (size == data.length) {
	    data = Arrays.copyOf(data, data.length * 2 + 1);
	}
	data[size++] = value;
    }

    /**
     * Returns the value at an index.
     *
     * @param index an index below <code>size()</code>
     * @return the value
     */
    public int get(int index) {
	if (index < 0 || index >= size) {
	    throw new ArrayIndexOutOfBoundsException(index + " >= " + size);
	}
	return data[index];
    }

    /**
     * Returns the number of values.
     *
     * @return the number of values added since the last clear
     */
    public int size() {
	return size;
    }

    /**
     * Removes all values.
     */
    public void clear() {
	size = 0;
    }

    /**
     * Returns the values in a new array.
     *
     * @return an array of length <code>size()</code>
     */
    public int[] toArray() {
	return Arrays.copyOf(data, size);
    }
}
