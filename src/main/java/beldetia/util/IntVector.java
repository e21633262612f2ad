package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * The IntVector class implements a growable array of int values. Like an
 * array, it contains components that can be accessed using an integer index.
 * However, the size of an IntVector can grow or shrink as needed to
 * accommodate adding and removing items after the IntVector has been created.
 *
 * <p>Index based methods follow <code>java.util.List</code>:
 * <code>add(index, value)</code> inserts, <code>remove(index)</code> removes
 * the component at that index and returns it, while
 * <code>removeElement(value)</code> removes the first occurrence of a value.
 *
 * <p>The capacity grows by about half of the current size each time it has
 * to grow (DoubleVector is the model of this class).
 */
public final class IntVector implements Cloneable, Serializable {

    /**
     * Slots at index elementCount and above are not part of the vector.
     */
    private int elementData[];

    /**
     * The number of valid components stored in this vector.
     */
    private int elementCount;

    /**
     * Constructs an empty IntVector with the specified initial capacity.
     *
     * @param initialCapacity initial capacity of the vector
     */
    public IntVector(int initialCapacity) {
	// A negative capacity makes the array creation throw NegativeArraySizeException.
	elementData = new int[initialCapacity];
    }

    /**
     * Constructs an empty IntVector with a default capacity.
     */
    public IntVector() {
	this(10);
    }

    /**
     * Constructs an IntVector holding a copy of the given values.
     *
     * @param vector the initial components
     */
    public IntVector(int[] vector) {
	// The array is cloned, so later changes to the caller's array do not reach the vector.
	elementData = vector.clone();
	elementCount = vector.length;
    }

    /**
     * Creates an array of ints and copies the elements to it.
     *
     * @return a new array of length <code>size()</code>
     */
    public int[] toArray() {
	return Arrays.copyOf(elementData, elementCount);
    }

    /**
     * Increases the capacity of this vector, if necessary, so that it can
     * hold at least <code>minCapacity</code> components.
     *
     * @param minCapacity the desired minimum capacity
     */
    public void ensureCapacity(int minCapacity) {
	if (minCapacity > elementData.length) {
	    // Grows by half plus one, e.g. 10, 16, 25, 38; the +1 lets a zero capacity grow. A larger
	    // request, as from addAll, is taken as is.
	    int newCapacity = (elementData.length * 3) / 2 + 1;
	    if (newCapacity < minCapacity) {
		newCapacity = minCapacity;
	    }
	    elementData = Arrays.copyOf(elementData, newCapacity);
	}
    }

    /**
     * Sets the size of this vector. New slots are zero, components at index
     * <code>newSize</code> and above are discarded.
     *
     * @param newSize the new size of this vector
     */
    public void setSize(int newSize) {
	if (newSize < 0) {
	    throw new ArrayIndexOutOfBoundsException(newSize);
	}
	if (newSize > elementCount) {
	    ensureCapacity(newSize);
	    // Slots between the old size and newSize can still hold values from before a clear, remove
	    // or shrink, so they are zeroed to keep the promise that new slots are zero.
	    Arrays.fill(elementData, elementCount, newSize, 0);
	}
	// Shrinking only lowers the count; the capacity is kept.
	elementCount = newSize;
    }

    /**
     * Returns the number of components in this vector.
     *
     * @return the number of components
     */
    public int size() {
	return elementCount;
    }

    /**
     * Tests if this vector has no components.
     *
     * @return <code>true</code> if the vector is empty
     */
    public boolean isEmpty() {
	return elementCount == 0;
    }

    /**
     * Tests whether the specified value is a component in this vector.
     *
     * @param elem a value
     * @return <code>true</code> if the value is found
     */
    public boolean contains(int elem) {
	return indexOf(elem) >= 0;
    }

    /**
     * Searches for the first occurrence of the given value.
     *
     * @param elem a value
     * @return its smallest index, or -1 if it is not found
     */
    public int indexOf(int elem) {
	for (int i = 0; i < elementCount; i++) {
	    if (elementData[i] == elem) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Returns the component at the specified index.
     *
     * @param index an index into this vector
     * @return the component at that index
     * @exception ArrayIndexOutOfBoundsException if the index is out of range
     */
    public int get(int index) {
	checkIndex(index);
	return elementData[index];
    }

    /**
     * Same as {@link #get(int)}.
     *
     * @param index an index into this vector
     * @return the component at that index
     */
    public int elementAt(int index) {
	return get(index);
    }

    /**
     * Returns the last component of the vector.
     *
     * @return the component at index <code>size() - 1</code>
     * @exception NoSuchElementException if this vector is empty
     */
    public int lastElement() {
	if (elementCount == 0) {
	    throw new NoSuchElementException();
	}
	return elementData[elementCount - 1];
    }

    /**
     * Replaces the component at the specified index.
     *
     * @param index an index into this vector
     * @param value the new value
     */
    public void set(int index, int value) {
	checkIndex(index);
	elementData[index] = value;
    }

    /**
     * Appends a value to the end of this vector.
     *
     * @param elem the value to add
     */
    public void add(int elem) {
	ensureCapacity(elementCount + 1);
	elementData[elementCount++] = elem;
    }

    /**
     * Same as {@link #add(int)}.
     *
     * @param elem the value to add
     */
    public void addElement(int elem) {
	add(elem);
    }

    /**
     * Inserts a value at the specified index. Components at that index and
     * above are shifted up by one. <code>index == size()</code> appends.
     *
     * @param index where to insert the value
     * @param elem  the value to insert
     */
    public void add(int index, int elem) {
	if (index < 0 || index > elementCount) {
	    throw new ArrayIndexOutOfBoundsException(index + " > " + elementCount);
	}
	ensureCapacity(elementCount + 1);
	// Shifts the tail up by one; arraycopy copes with the overlapping ranges, and copies nothing
	// when index equals the size.
	System.arraycopy(elementData, index, elementData, index + 1,
			 elementCount - index);
	elementData[index] = elem;
	elementCount++;
    }

    /**
     * Appends all components of another vector.
     *
     * @param v the vector whose components are appended
     * @return <code>true</code> if this vector changed
     */
    public boolean addAll(IntVector v) {
	// Adding a vector to itself doubles it: the length copied is the count read before
	// elementCount is raised, and the array is shared.
	if (v == null || v.elementCount == 0) {
	    return false;
	}
	ensureCapacity(elementCount + v.elementCount);
	System.arraycopy(v.elementData, 0, elementData, elementCount,
			 v.elementCount);
	elementCount += v.elementCount;
	return true;
    }

    /**
     * Removes the component at the specified index. Components above it are
     * shifted down by one.
     *
     * @param index the index of the component to remove
     * @return the removed value
     */
    public int remove(int index) {
	checkIndex(index);
	int old = elementData[index];
	// j is the number of components above index; it is zero when the last one is removed.
	int j = elementCount - index - 1;
	if (j > 0) {
	    System.arraycopy(elementData, index + 1, elementData, index, j);
	}
	elementCount--;
	return old;
    }

    /**
     * Removes and returns the last component.
     *
     * @return the removed value
     * @exception NoSuchElementException if this vector is empty
     */
    public int removeLast() {
	if (elementCount == 0) {
	    throw new NoSuchElementException();
	}
	// The value stays in its slot but lies past elementCount, so it is no longer part of the
	// vector.
	return elementData[--elementCount];
    }

    /**
     * Removes the first occurrence of the given value.
     *
     * @param elem the value to remove
     * @return <code>true</code> if the value was found
     */
    public boolean removeElement(int elem) {
	int i = indexOf(elem);
	if (i >= 0) {
	    remove(i);
	    return true;
	}
	return false;
    }

    /**
     * Removes all components; the capacity is kept.
     */
    public void clear() {
	// Old values stay in the array; setSize zeroes them if the vector grows over them again.
	elementCount = 0;
    }

    /**
     * Sorts the components in ascending order.
     */
    public void sort() {
	// Only the valid part is sorted, so spare slots past elementCount never mix in.
	Arrays.sort(elementData, 0, elementCount);
    }

    /**
     * Returns a copy of this vector with its own array.
     *
     * @return the copy
     */
    @Override
    public Object clone() {
	try {
	    IntVector v = (IntVector) super.clone();
	    // super.clone would share elementData; toArray gives the copy its own array, as long as
	    // its size.
	    v.elementData = toArray();
	    return v;
	} catch (CloneNotSupportedException e) {
	    // Cannot happen, as this class implements Cloneable.
	    throw new InternalError(e.toString());
	}
    }

    /**
     * Lists the components as "[a, b, c]".
     */
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder("[");
	for (int i = 0; i < elementCount; i++) {
	    if (i > 0) {
		sb.append(", ");
	    }
	    sb.append(elementData[i]);
	}
	return sb.append(']').toString();
    }

    private void checkIndex(int index) {
	// Checked against elementCount, not the array length, so spare slots are never read or
	// written.
	if (index < 0 || index >= elementCount) {
	    throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
	}
    }
}
