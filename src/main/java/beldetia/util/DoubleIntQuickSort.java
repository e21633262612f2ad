package beldetia.util;

/**
 * Quicksort algorithm for sorting double precision arrays (together with int
 * indices).
 */
public class DoubleIntQuickSort {

    /**
     * Elements sorted with ascending order.
     */     
    public final static int ASCENDING  = 1;
    
    /**
     * Elements sorted with decreasing order.
     */     
    public final static int DESCENDING = 2;  
    /**
     * Static counters shared by every instance. They are only updated here and never read.
     */
    private static int nSwaps = 0;
    private static int nCompares = 0;
    private static int nTabs = 0;

    double [] fa;
    int [] ia;
    int order;

    /**
     * Creates a <code>DoubleIntQuickSort</code> object.
     * @param order specifies the order of the sorting 
     * ({@link #ASCENDING} or {@link #DESCENDING}).
     * @param values values to sort.
     * @param indices initial indices (sorted together with the values).
     */
    public DoubleIntQuickSort(int order, double [] values, int [] indices) {
        this.order = order;
        this.fa = values;
        this.ia = indices;
    }
    
    /**
     * Sort the array values.
     */   
    public void qsort() {
        // An empty array gives hi = -1, so the recursive call returns at once.
        qsort(0, fa.length - 1);
    }


    /**
     * Sort a subarray of {@link #fa} (begins in element <code>lo</code> 
     * and ends in element <code>hi</code>).
     */ 
    public void qsort(int lo, int hi) {

        while(lo < hi) {
      
        // The middle element is moved to lo and used as the pivot. On input that is already
        // sorted, this keeps both halves balanced.
        int mid = (lo+hi)/2;
	    swap(lo, mid);
    
        int last = lo;
        // After this loop, lo+1..last holds exactly the elements for which compare(lo, i) is true,
        // meaning they must precede the pivot.
        for(int i = lo + 1; i <= hi; i++) {
            if(compare(lo, i)) {
                if(last+1 == i){
                    last++;
                } else {
                    last++;
                    swap(last, i);
                }
            }
        }

        if(lo != last) {
            swap(lo, last);
        }
	    
        // The pivot now sits at its final index last and is left out of both remaining parts.
        // Elements equal to the pivot all stay on the right side.
        // The smaller part is sorted recursively and the larger one by the loop, so the
        // recursion depth stays logarithmic.
        if(last - lo < hi - last) {
            qsort(lo,last-1);
            nTabs--;
            lo = last + 1;
        } else {
            qsort(last+1, hi);
            nTabs--;
            hi = last - 1;
        }
        }
    }

    /**
     * Compares two elements according to the specified order.
     * @param a first element to compare.
     * @param b second element to compare.
     * @return <code>true</code> if b should precede a in the sorted order.
     */    
    private boolean compare(int a, int b) {
        nCompares++;
        // Any order value other than ASCENDING sorts descending. Comparisons with NaN are false,
        // so a NaN never moves ahead of the pivot.
        return (order == ASCENDING) ? fa[a] > fa[b]: fa[a] < fa[b];
    }
    
    /**
     * Swaps two values.
     * @param a first element to swap.
     * @param b second element swap.
     */    
    private void swap(int a, int b) {
        double temp1;
        int temp2;

        // Indices are swapped in step with the values, so ia[k] stays paired with fa[k]. ia must
        // be at least as long as the range being sorted.
        nSwaps++;
        temp1 = fa[a];
        fa[a] = fa[b];
        fa[b] = temp1;
        temp2 = ia[a];
        ia[a] = ia[b];
        ia[b] = temp2;
    }
}
