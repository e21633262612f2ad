package beldetia.util;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * The DoubleVector class implements a growable array of double values. Like 
 * an array, it contains components that can be accessed using an integer 
 * index. However, the size of a DoubleVector can grow or shrink as needed to 
 * accommodate adding and removing items after the DoubleVector has been 
 * created.
 *
 * <p>The capacity of the vector is always at least as large as the vector
 * size. When it has to grow, the capacity increases by the number specified
 * in the "capacityIncrement" variable, or by about half of its current size
 * if that is not positive. An expected size can be set to limit the growth.
 */

public final class DoubleVector implements Cloneable, Serializable {

    /**
     * Slots at index elementCount and above are not part of the vector. They may hold old values.
     */
    public double elementData[];
    /**
     * A value of 0 or less puts no limit on growth.
     */
    private int expectedElementCount = 0;

    /**
     * The number of valid components stored in this vector.
     *
     * @serial
     */
    protected int elementCount;

    /**
     * The amount the capacity automatically increases when its size 
     * increases.
     *
     * <p>A value of 0 or less indicates that the capacity of this vector
     * grows to about one and a half times its size each time it needs to grow.
     *
     * @serial
     */
    protected int capacityIncrement;

    /**
     * Constructs a DoubleVector with the specified initial capacity and 
     * capacity increment.
     *
     * @param  initialCapacity    initial capacity of the vector
     * @param  capacityIncrement  capacity increment for the vector
     */
    public DoubleVector(int initialCapacity, int capacityIncrement) {
        super();
        elementData = new double[initialCapacity];
	this.capacityIncrement = capacityIncrement;
    }

    /**
     * Constructs a DoubleVector with the specified initial capacity.
     *
     * @param   initialCapacity  initial capacity of the vector
     */
    public DoubleVector(int initialCapacity) {
	this(initialCapacity, 0);
    }

    /**
     * Constructs an empty DoubleVector with a default size.
     */
    public DoubleVector() {
	this(10);
    }
    
    /**
     * The capacity equals the source length, so the adds below never reallocate.
     */
    public DoubleVector(double[] vector) {
        this(vector.length);
        for (int i = 0; i < vector.length; i++) {
            addElement(vector[i]);
        }
    }

    /**
     * Copies the components of this vector into the specified double array.
     * The array must be big enough to hold all the objects in this vector.
     *
     * @param anArray  the array into which the components get copied
     */
    public final void copyInto(double anArray[]) {
        // Copying starts at the top index. If anArray is too short, the first write throws before
        // anything is copied.
        int i = elementCount;
        while (i-- > 0) {
            anArray[i] = elementData[i];
        }
    }

    /**
     * Creates an array of doubles and copies the elements to it.
     */
    public final double[] toArray() {
        double[] rtn = new double[elementCount];
        copyInto(rtn);
        return rtn;
    }

    /**
     * Trims the capacity of this vector to be the vector's current 
     * size. An application can use this operation to minimize the 
     * storage of a vector.
     */
    public final void trimToSize() {
	int oldCapacity = elementData.length;
	if (elementCount < oldCapacity) {
            double oldData[] = elementData;
            elementData = new double[elementCount];
            System.arraycopy(oldData, 0, elementData, 0, elementCount);
	}
    }

    /**
     * Increases the capacity of this vector, if necessary, to ensure 
     * that it can hold at least the number of components specified by 
     * the minimum capacity argument.
     *
     * @param   minCapacity   the desired minimum capacity
     */
    public final void ensureCapacity(int minCapacity) {
	if (minCapacity > elementData.length) {
            ensureCapacityHelper(minCapacity);
        }
    }
    
    /**
     * This is only a growth limit. A single request larger than it still grows past it, and the
     * current capacity is never reduced.
     */
    public void setExpectedSize(int size) {
        expectedElementCount = size;
    }
    
    private void ensureCapacityHelper(int minCapacity) {
        int oldCapacity = elementData.length;
        double oldData[] = elementData;
        // With no increment, capacity 10 grows to 16 and capacity 0 grows to 1.
        int newCapacity = (capacityIncrement > 0) ?
            (oldCapacity + capacityIncrement) : (oldCapacity * 3)/2 + 1;
        // A larger request always wins over the computed growth step.
        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }
        // The limit applies only when the request fits within it. For example, capacity 10 growing
        // to 16 with expected size 12 becomes 12, while a request for 13 keeps 16.
        if(expectedElementCount > 0 && newCapacity > expectedElementCount) {
            if(minCapacity <= expectedElementCount) {
                newCapacity = expectedElementCount;
            }
        }
        elementData = new double[newCapacity];
        // Only live elements are copied. The rest of the new array is zero.
        System.arraycopy(oldData, 0, elementData, 0, elementCount);
    }

    /**
     * Set the size of this vector. If the new size is greater than the 
     * current size, new items are added to the end of the vector.
     * If the new size is less than the current size, all 
     * components at index <code>newSize</code> and greater are discarded.
     *
     * @param   newSize   the new size of this vector
     */
    public final void setSize(int newSize) {
        // Growing within the current capacity exposes the slots between the old and new size as
        // they are. Only slots cleared by an earlier shrink through this method, or never written,
        // read as zero. A negative newSize throws from the loop below.
        if(newSize > elementCount && newSize > elementData.length){
            ensureCapacityHelper(newSize);
        } else {
            // Discarded slots are zeroed so a later grow within capacity shows zeros there.
            for (int i = newSize ; i < elementCount ; i++) {
                elementData[i] = 0;
            }
        }
	elementCount = newSize;
    }

    /**
     * Returns the current capacity of this vector.
     *
     * @return  the current capacity of this vector.
     */
    public final int capacity() {
    	return elementData.length;
    }


    /**
     * Returns the number of components in this vector.
     *
     * @return  the number of components in this vector
     */
    public final int size() {
    	return elementCount;
    }

    /**
     * Tests if this vector has no components.
     *
     * @return  <code>true</code> if this vector has no components; 
     *          <code>false</code> otherwise.
     */
    public final boolean isEmpty() {
    	return elementCount == 0;
    }

    /**
     * Tests whether the specified value is a component in this vector.
     *
     * @param elem  a value.
     */
    public final boolean contains(double elem) {
    	return indexOf(elem, 0) >= 0;
    }

    /**
     * Searches for the first occurence of the given argument, testing 
     * for equality using the <code>==</code> operator. 
     *
     * @param   elem   a value.
     * @return  the index of the first occurrence of the argument in this 
     *          vector : that is, the smallest value <code>k</code> such that
     *          <code>elem == elementData[k]</code> is <code>true</code>;
     *          returns <code>-1</code> if the value is not found.
     *
     */
    public final int indexOf(double elem) {
    	return indexOf(elem, 0);
    }

    /**
     * Searches for the first occurence of the given argument, beginning 
     * the search at <code>index</code>, and testing for equality using 
     * the <code>==</code> operator. 
     *
     * @param elem   a value.
     * @param index  the non-negative index to start searching from.
     * @return       the index of the first occurrence of the 
     *               argument in this vector at position <code>index</code>
     *               or later in the vector ; returns <code>-1</code> if the 
     *               value is not found.
     */
    public final int indexOf(double elem, int index) {
	for (int i = index ; i < elementCount ; i++) {
	    // Matching uses ==, so NaN is never found and 0.0 matches -0.0.
	    if (elem == elementData[i])
		return i;
	}
	return -1;
    }

    /**
     * Returns the index of the last occurrence of the specified value in 
     * this vector.
     *
     * @param   elem   the desired component.
     * @return  the index of the last occurrence of the specified value in 
     *          this vector: that is, the largest value <code>k</code> such that
     *          <code>elem == elementData[k]</code> is <code>true</code>; 
     *          returns <code>-1</code> if the value is not found.
     */
    public final int lastIndexOf(double elem) {
        // On an empty vector the start index is -1, so the result is -1.
        return lastIndexOf(elem, elementCount-1);
    }

    /**
     * Searches backwards for the specified value, starting from the
     * specified index, and returns an index to it.
     *
     * @param elem the desired component.
     * @param index the index to start searching from.
     * @return the index of the last occurrence of the specified value in this
     * vector at position less than or equal to <code>index</code> in the 
     * vector: that is, the largest value <code>k</code> such that
     * <code>elem == elementData[k]</code> is <code>true</code> and 
     * <code>k &lt;= index</code>; returns <code>-1</code> if the value is not 
     * found.
     */
    public final int lastIndexOf(double elem, int index) {
	// index is not checked against size(). It must be below size() for the result to refer to live
	// elements.
	for (int i = index ; i >= 0 ; i--) {
	    if (elem == elementData[i])
		return i;
	}
	return -1;
    }

    /**
     * Returns the component at the specified index.
     *
     * @param      index   an index into this vector.
     * @return     the component at the specified index.
     * @exception  ArrayIndexOutOfBoundsException  if the <code>index</code>
     *             is out of range <code>index < 0 || index >= size()</code>.
     */
    public final double elementAt(int index) {
        // A negative index passes this test and fails on the array access. The catch rethrows it
        // with a "< 0" message.
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
	}
        try {
            return elementData[index];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException(index + " < 0");
        }
    }

    /**
     * Returns the first component of this vector.
     *
     * @return     the first component of this vector.
     * @exception  NoSuchElementException  if this vector has no components.
     */
    public final double firstElement() {
    	if (elementCount == 0) {
            throw new NoSuchElementException();
        }
	return elementData[0];
    }

    /**
     * Returns the last component of the vector.
     *
     * @return  the last component of the vector, i.e., the component at index
     *          <code>size() - 1</code>.
     * @exception  NoSuchElementException  if this vector is empty.
     */
    public final double lastElement() {
    	if (elementCount == 0) {
            throw new NoSuchElementException();
        }
	return elementData[elementCount - 1];
    }

    /**
     * Sets the component at the specified <code>index</code> of this 
     * vector to be the specified value. The previous component at that 
     * position is discarded.
     *
     * <p>The index must be a value greater than or equal to 0 and less 
     * than the current size of the vector.
     *
     * @param obj	what the component is to be set to
     * @param index	the specified index
     */
    public final void setElementAt(double obj, int index) {
	// A negative index throws from the array write below, with the array's own message.
	if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + 
                                                     elementCount);
        }
	elementData[index] = obj;
    }

    /**
     * Deletes the component at the specified index. Each component in 
     * this vector with an index greater or equal to the specified 
     * <code>index</code> is shifted downward to have an index one smaller
     * than the value it had previously.
     *
     * <p>The index must be a value greater than or equal to 0 and less 
     * than the current size of the vector.
     *
     * @param index the index of the value to remove
     */
    public final void removeElementAt(int index) {
	if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + 
                                                     elementCount);
        }
        else if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // j is the number of elements after index. For example, size 5 and index 1 moves 3
        // elements. The old last slot keeps its value.
        int j = elementCount - index - 1;
        if (j > 0) {
            System.arraycopy(elementData, index + 1, elementData, index, j);
        }
        elementCount--;
    }

    /**
     * Inserts the specified value as a component in this vector at the 
     * specified <code>index</code>. Each component in this vector with an
     * index greater or equal to the specified <code>index</code> is 
     * shifted upward to have an index one greater than the value it had 
     * previously.
     *
     * <p>The index must be a value greater than or equal to 0 and less 
     * than or equal to the current size of the vector. (If the index is 
     * equal to the current size of the vector, the new element is appended 
     * to the Vector.) 
     *
     * @param elem	the component to insert
     * @param index	where to insert the new component
     */
    public final void insertElementAt(double elem, int index) {
	int newCount = elementCount + 1;
	// index == size() appends. A negative index makes the arraycopy throw, possibly after the
	// capacity has already grown.
	if (index >= newCount) {
            throw new ArrayIndexOutOfBoundsException(index + " > " + elementCount);
        }
	if (newCount > elementData.length) {
            ensureCapacityHelper(newCount);
	}
	// System.arraycopy handles overlapping ranges correctly, so shifting up within the same array
	// is safe.
	System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
	elementData[index] = elem;
	elementCount++;
    }


    /**
     * Adds the specified component to the end of this vector, increasing its 
     * size by one. The capacity of this vector is increased if its size 
     * becomes greater than its capacity.
     *
     * @param   elem   the component to be added
     */
    public final void addElement(double elem) {
	int newCount = elementCount + 1;
	if (newCount > elementData.length) {
            ensureCapacityHelper(newCount);
	}
	elementData[elementCount++] = elem;
    }


    /**
     * Removes the first occurrence of the argument from this vector. If 
     * the value is found in this vector, each component in the vector 
     * with an index greater or equal to the value's index is shifted 
     * downward to have an index one smaller than the value it had 
     * previously.
     *
     * @param   elem   the component to be removed
     * @return  <code>true</code> if the argument was a component of this 
     *          vector; <code>false</code> otherwise.
     */
    public final boolean removeElement(double elem) {
    	int i = indexOf(elem);
    	if (i >= 0) {
            removeElementAt(i);
            return true;
    	}
    	return false;
    }

    /**
     * Removes all components from this vector and sets its size to zero.
     */
    public final void removeAllElements() {
    	// Only the count is reset. Capacity and old slot values are kept.
    	elementCount = 0;
    }

    /**
     * Returns a clone of this vector. The copy will contain its own
     * array holding the current elements.
     *
     * @return  a clone of this vector.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DoubleVector v = (DoubleVector)super.clone();
        // The clone's array is trimmed to the current size. The increment and expected size are
        // copied by super.clone().
        v.elementData = new double[elementCount];
        System.arraycopy(elementData, 0, v.elementData, 0, elementCount);
        return v;
    }

    /**
     * Adds the specified Vector's elements to the end of this Vector.
     * The capacity of this vector is increased if it's size becomes greater
     * than its capacity.
     *
     * @param v the Vector whose elements are to be inserted to the end of this
     * Vector
     * @return <code>true</code> if this vector changed as a result of this 
     * call; otherwise, <code>false</code>
     */
    public boolean addAll(DoubleVector v) {
        // Returns false for a null or empty argument and leaves this vector unchanged.
        if (v == null || v.size() == 0) {
            return false;
        }
        // Capacity is reserved once, so the addElement calls below never reallocate.
        ensureCapacity(elementCount + v.elementCount);
        for (int i = 0, n = v.elementCount; i < n; i++) {
            addElement(v.elementData[i]);
        }
        return true;
    }
    
    /**
     * The int value is widened to double for each live element only.
     */
    public void fill(int val) {
        for (int i = 0; i < elementCount; i++) {
            elementData[i] = val;
        }
    }
    
	/**
	 * Sorts the elements of the vector in ascending order.
         *
         * <p>The sorting algorithm is a tuned quicksort; it is not
         * <i>stable</i>, equal elements may be reordered.
         */
        public void sort() {
            if(elementCount > 1) {
                // Only the live range is sorted. Slots beyond size() are untouched.
                sort1(elementData, 0, elementCount);
            }
	}
    
	/**
	 * This is a three-way quicksort. Elements equal to the pivot are gathered at both ends, then
	 * swapped to the middle and excluded from recursion. This keeps runs of duplicates cheap.
	 */
	private static void sort1(double x[], int off, int len) {
		// Insertion sort on smallest arrays
		if (len < 7) {
			for (int i=off; i<len+off; i++)
				for (int j=i; j>off && x[j-1]>x[j]; j--)
					swap(x, j, j-1);
			return;
		}

		// Choose a partition element, v
		int m = off + (len >> 1);       // Small arrays, middle element
		// Length 7 uses the middle element, lengths 8..40 use the median of three, and longer
		// ranges use a median of three medians. For example, length 80 gives s = 10.
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			if (len > 40) {        // Big arrays, pseudomedian of 9
				int s = len/8;
				l = med3(x, l, l + s, l + 2*s);
				m = med3(x, m - s,   m, m + s);
				n = med3(x, n - 2*s, n - s, n);
			}
			m = med3(x, l, m, n); // Mid-size, med of 3
		}
		double v = x[m];

		// Establish Invariant: v* (<v)* (>v)* v*
		int a = off, b = a, c = off + len - 1, d = c;
		// Loop invariant: [off,a) equals v, [a,b) is below v, (c,d] is above v, and (d,off+len)
		// equals v.
		while(true) {
			while (b <= c && x[b] <= v) {
                if (x[b] == v) {
                    swap(x, a++, b);
                }
				b++;
			}
			while (c >= b && x[c] >= v) {
                if (x[c] == v) {
                    swap(x, c, d--);
                }
				c--;
			}
			if (b > c) {
                break;
            }
			swap(x, b++, c--);
		}

		// Swap partition elements back to middle
		int s, n = off + len;
		// Each vecswap moves only the shorter of the two adjacent blocks, which places the equal
		// elements in the middle with the fewest swaps.
		s = Math.min(a-off, b-a  );  vecswap(x, off, b-s, s);
		s = Math.min(d-c,   n-d-1);  vecswap(x, b,   n-s, s);

		// Recursively sort non-partition-elements
		if ((s = b-a) > 1)
			sort1(x, off, s);
		// b-a is the size of the block below v and d-c the size of the block above it. Blocks of
		// size 0 or 1 are already sorted.
		if ((s = d-c) > 1)
			sort1(x, n-s, s);
	}     
    
	/**
	* Swaps x[a] with x[b].
	*/
	private static void swap(double x[], int a, int b) {
		double t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	/**
	* Swaps x[a .. a+n-1] with x[b .. b+n-1].
	*/
	private static void vecswap(double x[], int a, int b, int n) {
		for (int i=0; i<n; i++, a++, b++)
			swap(x, a, b);
	}

	/**
	* Returns the index of the median of the three indexed doubles.
	*/
	private static int med3(double x[], int a, int b, int c) {
		// Returns the index of the median, not its value.
		return (x[a] < x[b] ?
			(x[b] < x[c] ? b : x[a] < x[c] ? c : a) :
			(x[b] > x[c] ? b : x[a] > x[c] ? c : a));
	}
}
