/*
 * Finds ring atoms and ring bonds of a molecule graph by a depth-first search over its connection
 * table. classify clears the per-atom state, then starts a traversal from each unvisited atom,
 * recording the visit order and the root of each connected component. Whenever the search reaches
 * an atom still on the current path, setRing marks the cycle it closes. The query methods read
 * these results after classify and take atom indices of the connection table.
 */
package beldetia.util;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

public class BondClassifier implements RingClassifier {
    /**
     * Connection tables
     */
    protected int ctab[][] = null;

    private int[] path = null;
    private int[] visited = null;
    private boolean[] ringatom = null;
    private boolean[] ringbond = null;
    private int[] dfs = null;
    private int[] root = null;
    private int dfsindex = 0;
    private int dfsroot = 0;
    private int pathlen = 0;

    /**
     * Creates a bond classifier.
     */
    public BondClassifier() {
        alloc(64);
    }

    /**
     * Returns the number of atoms visited by the depth first search
     */
    public int getAtomCount() {
        return dfsindex;
    }

    /**
     * Tells a ring atom.
     */
    public boolean isRingAtom(int i) {
        return ringatom[i];
    }

    /**
     * Tells a ring bond.
     */
    public boolean isRingBond(int i, int j) {
        return ringbond[getBondIndex(i, j)];
    }

    /**
     * Returns i'th atom which was visited by the depth first search
     */
    public int getAtomIndex(int i) {
        return dfs[i];
    }

    /**
     * Returns the root of a connected subgraph (root of the dfs tree)
     */
    public int getRootDFS(int i) {
        return root[i];
    }

    /**
     * Classify bonds.
     */
    public void classify(MoleculeGraph mol) {
        ctab = mol.getCtab();
        alloc(ctab.length);

        for (int i=0; i<ctab.length; i++) {
            if (visited[i] == 0) {
                dfsroot = dfsindex;
                traverse(i);
            }
        }
    }

    private void traverse(int actid) {
        // visited holds 0 for unvisited, 1 while the atom is on the current path and 2 once all
        // its neighbours are done.
        if (visited[actid] == 2) // all visited
            return;

        if (visited[actid] == 1) { // visited
            setRing(actid);
            return;
        }

        visited[actid] = 1;
        root[actid] = dfsroot;
        dfs[dfsindex++] = actid;
        path[pathlen++] = actid;

        // src is the atom the search came from, so the bond back to it is skipped rather than
        // taken as a ring closure.
        int src = pathlen >= 2 ? path[pathlen-2] : -1;
        int len = ctab[actid].length;

        for (int i = 0; i < len; i++) {
            int nextid = ctab[actid][i];
            if (src == nextid) // back bond
                continue;
            traverse(nextid);
        }

        visited[actid] = 2; // all visited
        pathlen--;
    }

    private void setRing(int root) {
        int prev = root;
        // Walks back from the end of the path to the revisited atom, marking each bond and atom of
        // the closed cycle.
        for (int i = pathlen-1; path[i] != root; i--) {
            ringbond[getBondIndex(prev, path[i])] = true;
            ringatom[path[i]] = true;
            prev = path[i];
        }
        ringatom[root] = true;
        ringbond[getBondIndex(prev, root)] = true;
    }

    private int getBondIndex(int i, int j) {
        // Triangular index of an unordered pair, the same for both orders: (2,5) and (5,2) both
        // give 5*4/2+2 = 12.
        return (i > j) ? i*(i-1)/2 + j : j*(j-1)/2 + i;
    }

    private void alloc(int n) {
        int size = 1;
        if (visited != null)
            size = visited.length;
        // Capacity doubles until it reaches n: 64 stays 64 for n=50 and becomes 128 for n=100.
        // Arrays are reallocated only when they must grow, but they are cleared on every call.
        while (size < n)
            size *= 2;
        if ((visited == null) || (size > visited.length)) {
            visited = new int[size];
            path = new int[size];
            dfs = new int[size];
            root = new int[size];
            ringatom = new boolean[size];
            ringbond = new boolean[size*(size-1)/2];
        }
        Arrays.fill(visited, 0);
        Arrays.fill(ringatom, false);
        Arrays.fill(ringbond, false);
        dfsindex = 0;
        pathlen = 0;
    }
}
