package beldetia.struc.gearch;

import beldetia.struc.Smolecule;

/**
 * Connected components of a graph: a component id for each atom (ids are
 * 0..count()-1, numbered in the order of their lowest atom index) and the
 * size of each component.
 */
public class ConnectedComponents implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private int[] cc;
    private int[] sizes;
    private int count;

    /** Finds the connected components of the graph by breadth first search. */
    public ConnectedComponents(Smolecule smol) {
        int n = smol.getAtomCount();
        cc = new int[n];
        java.util.Arrays.fill(cc, -1);
        int[] queue = new int[n];
        // At most n components can arise, so sz always has room for each one.
        int[] sz = new int[Math.max(n, 1)];
        count = 0;
        for (int start = 0; start < n; start++) {
            // An atom that already has an id belongs to an earlier component, so ids follow the
            // lowest atom index of each component.
            if (cc[start] >= 0) {
                continue;
            }
            int head = 0, tail = 0;
            queue[tail++] = start;
            // Atoms get their id when queued, not when dequeued, so each atom is queued once and
            // the n-slot queue cannot overflow.
            cc[start] = count;
            while (head < tail) {
                int a = queue[head++];
                int nc = smol.getNeighborCount(a);
                for (int j = 0; j < nc; j++) {
                    int b = smol.getNeighbor(a, j);
                    if (cc[b] < 0) {
                        cc[b] = count;
                        queue[tail++] = b;
                    }
                }
            }
            // tail counts every atom queued from this start, which is the component size.
            sz[count] = tail;
            count++;
        }
        sizes = java.util.Arrays.copyOf(sz, count);
    }

    /** Copy constructor. */
    public ConnectedComponents(ConnectedComponents c) {
        cc = c.cc.clone();
        sizes = c.sizes.clone();
        count = c.count;
    }

    /** Number of components. */
    public int count() {
        return count;
    }

    /** Component id of the atom. */
    public int getCC(int atom) {
        return cc[atom];
    }

    /** Component ids of all atoms (the internal array). */
    public int[] getCCArray() {
        // Writes to the returned array change this object.
        return cc;
    }

    /** Number of atoms in the component. */
    public int getSize(int comp) {
        return sizes[comp];
    }

    /**
     * Merges two components into one. The merged component gets the smaller id,
     * ids above the larger one are shifted down so that ids stay contiguous.
     * @return the id of the merged component
     */
    public int mergeFrags(int c1, int c2) {
        if (c1 == c2) {
            return c1;
        }
        // Example: with ids 0..3 and sizes {a, b, c, d}, merging 0 and 2 relabels 2 as 0 and 3 as
        // 2, giving sizes {a+c, b, d}.
        int lo = Math.min(c1, c2), hi = Math.max(c1, c2);
        for (int i = 0; i < cc.length; i++) {
            if (cc[i] == hi) {
                cc[i] = lo;
            } else if (cc[i] > hi) {
                cc[i]--;
            }
        }
        int[] ns = new int[count - 1];
        for (int i = 0, k = 0; i < count; i++) {
            if (i != hi) {
                ns[k++] = sizes[i];
            }
        }
        // lo is below hi, so its position is unchanged after hi's entry is dropped.
        ns[lo] += sizes[hi];
        sizes = ns;
        count--;
        return lo;
    }
}
