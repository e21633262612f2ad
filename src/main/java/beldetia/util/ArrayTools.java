package beldetia.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * <p>Helper methods for (re)initializing, extending, searching and sorting
 * arrays.</p>
 *
 * <p>The <code>init</code> methods create a new array if the given one is
 * <code>null</code> or too small; otherwise the given array is returned, so
 * the result may be larger than requested. These methods can be used to
 * (re)initialize class attributes as follows:</p>
 * <pre>
 * class A {
 *     private int[] intArray = null;
 *
 *     public void setSize(int newSize) {
 *         this.intArray = initArray(this.intArray, newSize);
 *     }
 * }
 * </pre>
 *
 * <p>The <code>extend</code> methods not only create a new, somewhat larger
 * array when needed, but also copy any existing elements. These are suitable
 * for iterative building of arrays of primitive values.</p>
 */
public final class ArrayTools {

    public static int[] initArray(int[] intarray, int newSize){
        if (intarray == null || intarray.length < newSize) {
            intarray = new int[newSize];
        }
        return intarray;
    }

    public static long[] initArray(long[] longarray, int newSize){
        if (longarray == null || longarray.length < newSize) {
            longarray = new long[newSize];
        }
        return longarray;
    }

    /**
     * Grows to newLength+10 with the old elements copied, so repeated single appends do not
     * reallocate each time; an array already long enough is returned as it is.
     */
    public static int[] extendArray(final int[] oldArray, final int newLength){
        int[] newarray = oldArray;
        if (oldArray == null || oldArray.length < newLength) {
            newarray = new int[newLength+10];
            if (null != oldArray) {
                System.arraycopy(oldArray, 0, newarray, 0, oldArray.length);
            }
        }
        return newarray;
    }

    public static long[] extendArray(final long[] oldArray, final int newLength){
        long[] newarray = oldArray;
        if (oldArray == null || oldArray.length < newLength) {
            newarray = new long[newLength+10];
            if (null != oldArray) {
                System.arraycopy(oldArray, 0, newarray, 0, oldArray.length);
            }
        }
        return newarray;
    }

    public static boolean[] initArray(boolean[] boolarray, int newSize){
        if (boolarray == null || boolarray.length < newSize) {
            boolarray = new boolean[newSize];
	    }
        return boolarray;
    }
    
    /**
     * A fresh array is already all zeros, so the fill is skipped; a reused array is always
     * refilled.
     */
    public static int[] initArrayAndFill(int[] intarray, int newSize, int fillValue){
        if (intarray == null || intarray.length < newSize) {
            intarray = new int[newSize];
            if (fillValue == 0) {
                return intarray;
            }
        }
        Arrays.fill(intarray,fillValue);
        return intarray;
    }

    /**
     * Unlike initArrayAndFill, a reused array keeps its old contents; only a new array is filled.
     */
    public static int[] initArray(int[] intarray, int newSize, int initValue){
        if (intarray == null || intarray.length < newSize) {
            intarray = new int[newSize];
            if (initValue == 0) {
                return intarray;
            }
            Arrays.fill(intarray,initValue);
        }
        return intarray;
    }

    /**
     * Checks if value is found in  the array
     * @param array the array to check in
     * @param value the value to check
     * @return true if value is found in the array, false otherwise
     */
    public static boolean foundInArray(int[] array, int value) {
        // Throws NullPointerException on a null array, as do the other foundInArray and
        // indexInArray forms.
        return indexInArray(array, array.length, value) != -1;
    }

    /**
     * Checks if value is found in  the long array
     * @param array the array to check in
     * @param value the value to check
     * @return true if value is found in the array, false otherwise
     */
    public static boolean foundInArray(long[] array, long value) {
        return indexInArray(array, array.length, value) != -1;
    }

    /**
     * Checks if value is found in the String array.
     * @param array the array to check in
     * @param value the value to check
     * @return true if value is found in the array, false otherwise
     */
    public static boolean foundInArray(String[] array, String value) {
        return indexInArray(array, array.length, value) != -1;
    }

    /**
     * Returns with the index of value in the array or -1 if not found.
     * @param array the array to search in
     * @param value the value to search for
     * @return the index of the value, or -1
     */
    public static int indexInArray(int[] array, int value) {
        return indexInArray(array, array.length, value);
    }

    /**
     * Returns with the index of value in the array or -1 if not found.
     * @param array the array to search in
     * @param value the value to search for
     * @return the index of the value, or -1
     */
    public static long indexInArray(long[] array, long value) {
        // The index comes back as long here although it never exceeds an int.
        return indexInArray(array, array.length, value);
    }

    /**
     * Returns with the index of s in the String array or -1 
     * if not found.
     * NOTE: uses .equals method of Strings, while other methods use == operand
     * to compare elements.
     * @param array the array to search in
     * @param s the string to search for
     * @return the index of the string, or -1
     */
    public static int indexInArray(String[] array, String s) {
        return indexInArray(array,0,array.length,s);
    }

    /**
     * Returns with the index of v in the array or -1 if not found.
     * The search includes all elements in the range of 0..len-1).
     * @param array the array to search in
     * @param len the number of elements to search
     * @param v the value to search for
     * @return the index of the value, or -1
     */
    public static int indexInArray(int[] array, int len, int v) {
        for (int i = 0; i < len; i++) {
            if (array[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns with the index of v in the array or -1 if not found.
     * The search includes all elements in the range of 0..len-1).
     * @param array the array to search in
     * @param len the number of elements to search
     * @param v the value to search for
     * @return the index of the value, or -1
     */
    public static long indexInArray(long[] array, int len, long v) {
        for (int i = 0; i < len; i++) {
            if (array[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns with the index of s in the String array or -1 
     * if not found.
     * NOTE: uses .equals method of Strings, while other methods use == operand
     * to compare elements.
     * @param array the array to search in
     * @param len the number of elements to search
     * @param s the string to search for
     * @return the index of the string, or -1
     */
    public static int indexInArray(String[] array, int len, String s) {
        return indexInArray(array,0,len,s);
    }

    /**
     * Returns with the index of s in the String array or -1 
     * if not found.
     * NOTE: uses .equals method of Strings, while other methods use == operand
     * to compare elements.
     * @param array the array to search in
     * @param start the first index to search
     * @param to the end index of the search (exclusive)
     * @param s the string to search for
     * @return the index of the string, or -1
     */
    public static int indexInArray(String[] array, int start, int to, String s) {
        // Also bounded by array.length, so a too-large end index is clamped; a null element throws
        // on equals.
        for (int i = start; (i < array.length) && (i < to); i++) {
            if (array[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public static String[] extendArray(final String[] oldArray, final int newLength){
        String[] newarray = oldArray;
        if (oldArray == null || oldArray.length < newLength) {
            newarray = new String[newLength+10];
            if (null != oldArray) {
                System.arraycopy(oldArray, 0, newarray, 0, oldArray.length);
            }
        }
        return newarray;
    }

    public static int[][] extendArray(final int[][] oldArray, final int newLength){
    	int[][] newarray = oldArray;
        if (oldArray == null || oldArray.length < newLength) {
            newarray = new int[newLength+10][];
            if (null != oldArray) {
                System.arraycopy(oldArray, 0, newarray, 0, oldArray.length);
            }
        }
        return newarray;
    }

    /**
     * Always allocates, even when oldArray is not null; e.g. length 3 gives a new length-4 array
     * with the last slot 0.
     */
    public static int[] extendArrayWithOne(final int[] oldArray){
        int oldLength = 0;
    	if (null != oldArray) {
            oldLength = oldArray.length;
    	}
        int[] newarray = new int[oldLength+1];
        if (null != oldArray) {
            System.arraycopy(oldArray, 0, newarray, 0, oldLength);
        }
        return newarray;
    }

    /**
     * Searches the specified array of ints for the specified value using the
     * binary search algorithm. The range from <tt>fromIndex</tt> to
     * <tt>toIndex</tt> (both inclusive) must be sorted into ascending order
     * prior to making this call.
     *
     * If it is not sorted, the results are undefined.
     * Returns index of the search key, if it is contained in the array
     * within the specified range;
     * otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.<p>  The
     * <i>insertion point</i> is defined as the point at which the
     * key would be inserted into the array: the index of the first element in
     * the range greater than the key, or <tt>toIndex + 1</tt> if all
     * elements in the range are less than the specified key.  Note
     * that this guarantees that the return value will be &gt;= 0 if and
     * only if the key is found.
     */
    public static int binarySearch(int[] a, int key, int fromIndex, int toIndex) {
        // toIndex is inclusive, unlike Arrays.binarySearch.
        int low = fromIndex;
        int high = toIndex;

        while (low <= high) {
            // low+high can overflow for indices above about 2^30.
            int mid = (low + high) >> 1;
            int midVal = a[mid];

	        if (midVal < key)
                low = mid + 1;
    	    else if (midVal > key)
	            high = mid - 1;
            else
	            return mid; // key found
    	}
        // Example: key 5 in {1,3,7} over 0..2 ends with low 2 and returns -3.
        return -(low + 1);  // key not found.
    }

    /**
     * Returns the index of the first occurrence of key in the sorted range
     * from fromIndex to toIndex (both inclusive).
     * returns -1 if the array does not contain desired value
     * @param a the sorted array
     * @param key the value to search for
     * @param fromIndex the first index of the range
     * @param toIndex the last index of the range
     * @return the index of the first occurrence, or -1
     */
    public static int binarySearchForFirst(int[] a, int key, int fromIndex, int toIndex) {
        // left and right stay strictly outside the range; the loop keeps a[left] < key <= a[right]
        // and stops when they are adjacent.
        int left=fromIndex-1;
        int right=toIndex+1;
        while (right-left>1){
            int middle=(left+right)>>1;
            int midValue = a[middle];
            if (midValue<key){
                left=middle;
            }else{
                right=middle;
            }
        }
        // Every element is below key, so the key cannot occur.
        if (right==toIndex+1){
            return -1;
        }
        if (a[right]!=key){
            return -1;
        }
        return right;
    }

    /**
     * Initialize the array newly. New array is crated if the current one
     * is too small.
     * @param boolarray the array to reuse, may be <code>null</code>
     * @param newSize the required size
     * @param initValue the value to fill the array with
     * @return the filled array
     */
    public static boolean[] initBooleanArrayAndFill(boolean[] boolarray, int newSize,
	   	boolean initValue) {
        if (boolarray == null || boolarray.length < newSize) {
            boolarray = new boolean[newSize];
            if (!initValue) {
                return boolarray;
            }
        }
        fillBooleanArray(boolarray,initValue);
        return boolarray;
    }
    
    public static void fillBooleanArray(boolean[] array, boolean value) {
        if (array == null) return;
        for (int i=0;i<array.length;i++) {
            array[i]=value;
        }
    }
    
    /**
     * Copies only the first values.length items; the rest of array keeps its values.
     */
    public static void fillBooleanArray(boolean[] array, boolean[] values) {
        if (array == null) return;
        for (int i=0;i<array.length;i++) {
            if (i<values.length) {
                array[i]=values[i];
            }
        }
    }

    /**
     * Insertion sort into descending order.
     * It takes care of duplicates. In contrast to
     * the bubble sort, it doesn't repeat the same
     * comparison twice.
     * @param dat contains the elements needed by sorting
     */
    public static void sortDescending(int[] dat) {
        int len = dat.length;
        for(int i=1; i < len; i++){
            int temp = dat[i];
            int j ;
            // Strict < moves only smaller elements past temp, so equal values keep their order.
            for(j =i-1; j >= 0 && dat[j] < temp; j--){ //comparison
                dat[j+1] = dat[j];
            }
            dat[j+1] = temp;
        }
    }

    /**
     * Insertion sort into descending order, moving the elements of
     * <code>datc</code> together with those of <code>dat</code>.
     * Instead of the bubble sort method, this algorithm
     * takes care of duplicates. Moreover, in contrast
     * to the bubble sort, this method does not repeat
     * the same comparison twice.
     * @param dat contains the sortable elements
     * @param datc companion values permuted alongside dat
     */
    public static void sortDescending(int[] dat, int[] datc) {
        int len = dat.length;
        for(int i=1; i < len; i++){
            int temp = dat[i];
            int tempc = datc[i];
            int j ;
            // datc must be at least as long as dat; it is permuted in step.
            for(j =i-1; j >= 0 && dat[j] < temp; j--){ //comparison
                dat[j+1] = dat[j];
                datc[j+1] = datc[j];
            }
            dat[j+1] = temp;
            datc[j+1] = tempc;
        }
    }

    public static void sortDescending(int[] dat, int[][] datc) {
        int len = dat.length;
        for(int i=1; i < len; i++){
            int temp = dat[i];
            int[] tempc = datc[i];
            int j ;
            for(j =i-1; j >= 0 && dat[j] < temp; j--){ //comparison
                dat[j+1] = dat[j];
                datc[j+1] = datc[j];
            }
            dat[j+1] = temp;
            datc[j+1] = tempc;
        }
    }

    /**
     * Sorts the array into ascending order using a tuned quicksort
     * with three-way partitioning. The sort is not stable.
     */
    public static void sort(long[] a){
        int n = a.length;
        if (n > 1) sort1(a, 0, n, null);
    }

    /**
     * Sorts the specified sub-array into ascending order, permuting
     * <code>ids</code> (if not <code>null</code>) in the same way.
     */
    private static void sort1(long x[], int off, int len, int[] ids) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            // The loop bound is len+off, as the range begins at off.
            for (int i=off; i<len+off; i++)
                for (int j=i; j>off && x[j-1]>x[j]; j--)
                    swap(x, j, j-1, ids);
            return;
        }

        // Choose a partition element, v
        int m = off + (len >> 1);       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            // For over 40 elements the pivot is a median of three medians, each taken from three
            // samples len/8 apart.
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len/8;
                l = med3(x, l, l+s, l+2*s);
                m = med3(x, m-s,  m, m+s);
                n = med3(x, n-2*s, n-s, n);
            }
            m = med3(x, l, m, n);
        }
        long v = x[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while(true) {
            while (b <= c && x[b] <= v) {
                if (x[b] == v)
                    swap(x, a++, b, ids);
                b++;
            }
            while (c >= b && x[c] >= v) {
                if (x[c] == v)
                    swap(x, c, d--, ids);
                c--;
            }
            if (b > c)
                break;
            swap(x, b++, c--, ids);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        s = Math.min(a-off, b-a);  vecswap(x, off, b-s, s, ids);
        s = Math.min(d-c, n-d-1);  vecswap(x, b,   n-s, s, ids);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1)
            sort1(x, off, s, ids);
        if ((s = d-c) > 1)
            sort1(x, n-s, s, ids);
    }

    /**
     * Swaps x[a] with x[b], and ids[a] with ids[b] if ids is not null.
     */
    private static void swap(long x[], int a, int b, int[] ids) {
        long t = x[a];
        x[a] = x[b];
        x[b] = t;

        // Swap the indexies too if we have a struct.
        if (ids != null) {
            int u = ids[a];
            ids[a]= ids[b];
            ids[b] = u;
        }
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void vecswap(long x[], int a, int b, int n, int[] ids) {
        for (int i = 0; i < n; i++, a++, b++)
            swap(x, a, b, ids);
    }

    /**
     * Returns the index of the median of the three indexed longegers.
     */
    private static int med3(long x[], int a, int b, int c) {
        return (x[a] < x[b] ?
                (x[b] < x[c] ? b : x[a] < x[c] ? c : a) :
                (x[b] > x[c] ? b : x[a] > x[c] ? c : a));
    }

    /**
     * Sorts the specified array of longegers into ascending order,
     * permuting b in the same way. The sort is not stable.
     */

    public static void sort(long a[], int[] b) {
        int n = a.length;
        if (n > 1) sort1(a, 0, n, b);
    }

    /**
     * Sorts the specified sub-array of longegers into ascending order.
     * Important notice: in contrast to {@link java.util.Arrays#sort(long[])}
     * the {@link #sort(long[], int[])} IS NOT STABLE!! If the elements which
     * have the same EC, the order will be unpredictable.
     */

    public static void sort(long a[], int[] b, int i, int len) {
        int n = a.length;
        // An out-of-range request is only printed to stderr and the array is left unsorted.
        if (i+len <= n) sort1(a, i, len, b);
        else
            System.err.println("Sorting called with invalid arguments: array length "+
                    n+" is smaller than offset ("+i+") + len("+len+") "+(i+len));
    }

    /**
     * Mergesorts the a and b arrays. Both sortable array should have its sorted,
     * they are representing.
     * @param a sorted int values
     * @param alen the number of values used from a
     * @param b sorted int values
     * @param blen the number of values used from b
     * @return the merged array
     */
    public static int[] mergeSortedArrays(int[] a, int alen, int[] b, int blen) {
        // A null input returns the other array itself, uncopied and ignoring alen or blen.
        if (a == null) return b;
        if (b == null) return a;

        int[] c = new int[alen+blen];
        int ai = 0;
        int bi = 0;
        for (int ci=0;ci<c.length;ci++) {
            // take from b if a is exhausted, or if b is not exhausted and its value is smaller
            int ifb = ai==alen ?1: (bi==blen ?0: (0 | (b[bi]<a[ai]?1:0)));
            if (ifb!=0) {
                c[ci] = b[bi++];
            } else {
                c[ci] = a[ai++];
            }
        }
        return c;
    }

    /**
     * Concatenates two arrays. The result is a new array
     * whose length is the sum of that of the input arrays, and starting with
     * the first array's elements.
     *
     * @param <T> the element type of the arrays
     * @param a the first array
     * @param b the second array
     * @return the array containing the elements of the input arrays.
     */
    public static <T> T[] concatArrays(T[] a, T[] b) {
        int alen = a.length;
        int blen = b.length;
        // Result element type follows a's runtime component type; storing an element of b that
        // does not fit it throws ArrayStoreException.
        T[] concat = (T[]) Array.newInstance(a.getClass().getComponentType(), alen + blen);
        System.arraycopy(a, 0, concat, 0, alen);
        System.arraycopy(b, 0, concat, alen, blen);
        return concat;
    }
}
