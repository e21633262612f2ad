package beldetia.marvin.modules;

import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maximum common substructure of two molecules. A common substructure is a connected set of atoms
 * of the first molecule mapped one to one onto atoms of the second so that mapped atoms have the
 * same color and two mapped atoms are bonded in one molecule exactly when their images are bonded
 * in the other, with the same bond type (induced common subgraph). The search is a complete
 * backtracking enumeration from every seed atom pair, pruned by the size of the largest structure
 * found; it stops after a fixed number of steps and then reports what it found.
 * <p>
 * Results ({@link #getCS(int)}) are arrays over the atoms of the first molecule holding the index
 * of the matching atom of the second one or -1, sorted by size, largest first.
 */
public class MCS {
    /** Search steps before the search stops with the structures found so far. */
    private static final int MAX_STEPS = 2000000;
    /** Most structures kept. */
    private static final int MAX_RESULTS = 500;

    private int n0, n1;
    private int[] col0, col1;
    private int[][] ctab0, ctab1;
    private int[][] btype0, btype1;
    private boolean[][] ring0, ring1;
    private boolean allCS = false;
    private boolean dontBreakRingBonds = false;
    private int minSize = 1;

    private final List<int[]> results = new ArrayList<int[]>();
    private final Set<String> seen = new HashSet<String>();
    /**
     * Largest structure size recorded so far; grow prunes branches that cannot reach it.
     */
    private int best;
    private long steps;
    /**
     * Inverse partial mappings between the molecules, -1 where unmapped; grow keeps them
     * consistent with each other.
     */
    private int[] map0, map1;
    /**
     * Atoms of the first molecule barred from the current structure in this search branch.
     */
    private boolean[] excluded;

    /**
     * Sets the two molecules and the colors of their atoms (atoms of different color never match;
     * null colors: all atoms match by atomic number).
     */
    public void setMolecules(MoleculeGraph m0, int[] color0, MoleculeGraph m1, int[] color1) {
        n0 = m0.getAtomCount();
        n1 = m1.getAtomCount();
        // Null colors fall back to atomic numbers, so only same-element atoms match.
        col0 = color0 != null ? color0 : atnos(m0);
        col1 = color1 != null ? color1 : atnos(m1);
        ctab0 = m0.getCtab();
        ctab1 = m1.getCtab();
        btype0 = bondTypes(m0);
        btype1 = bondTypes(m1);
        ring0 = ringBonds(m0);
        ring1 = ringBonds(m1);
        results.clear();
        seen.clear();
    }

    /** If true, all common substructures are kept (else only the largest one). */
    public void setAllCS(boolean b) {
        allCS = b;
    }

    /** If true, a ring bond may only match a ring bond. */
    public void setDontBreakRingBonds(boolean b) {
        dontBreakRingBonds = b;
    }

    /** Smallest size (atom count) of a structure that counts. */
    public void setMinimumCommonSize(int n) {
        // Values below 1 are raised to 1.
        minSize = Math.max(1, n);
    }

    /**
     * Runs the search.
     *
     * @return true if a common substructure of at least the minimum size was found
     */
    public boolean findFirst() {
        results.clear();
        seen.clear();
        // One below the minimum, so structures of exactly the minimum size still pass the pruning
        // in grow.
        best = minSize - 1;
        steps = 0;
        map0 = new int[n0];
        map1 = new int[n1];
        excluded = new boolean[n0];
        // The step limit is also checked here, so no new seed starts once it is used up.
        for (int i = 0; i < n0 && steps < MAX_STEPS; i++) {
            for (int j = 0; j < n1 && steps < MAX_STEPS; j++) {
                if (col0[i] != col1[j]) {
                    continue;
                }
                Arrays.fill(map0, -1);
                Arrays.fill(map1, -1);
                Arrays.fill(excluded, false);
                // atoms before the seed belong to structures of earlier seeds
                for (int k = 0; k < i; k++) {
                    excluded[k] = true;
                }
                map0[i] = j;
                map1[j] = i;
                grow(1);
            }
        }
        // Largest first; the sort is stable, so equal sizes keep the order they were found in.
        results.sort((a, b) -> size(b) - size(a));
        if (!allCS && results.size() > 1) {
            results.subList(1, results.size()).clear();
        }
        return !results.isEmpty();
    }

    /** Number of common substructures found. */
    public int getCSCount() {
        return results.size();
    }

    /** Atom count of the i-th common substructure. */
    public int getCSSize(int i) {
        return size(results.get(i));
    }

    /** The i-th common substructure: for each atom of the first molecule its match or -1. */
    public int[] getCS(int i) {
        // A copy, so callers cannot change the stored result.
        return results.get(i).clone();
    }

    private void grow(int size) {
        ++steps;
        // Once the limit is passed, every pending call returns at once and the search unwinds.
        if (steps > MAX_STEPS) {
            return;
        }
        int free = 0;
        for (int k = 0; k < n0; k++) {
            if (map0[k] < 0 && !excluded[k]) {
                ++free;
            }
        }
        // The most this branch can reach is size plus the smaller of the free first-molecule atoms
        // and the unmapped second-molecule atoms. For example, with best 6, size 3 and 2 free
        // atoms, at most 5 is reachable, so the branch is dropped. Equal to best is still
        // explored, so ties get recorded.
        if (size + Math.min(free, n1 - size) < best) {
            return;
        }
        // Only atoms bonded to the structure are added, which keeps it connected.
        int a = -1;
        for (int k = 0; k < n0 && a < 0; k++) {
            if (map0[k] < 0 && !excluded[k]) {
                for (int nb : ctab0[k]) {
                    if (map0[nb] >= 0) {
                        a = k;
                        break;
                    }
                }
            }
        }
        // No free atom touches the structure, so it cannot grow further in this branch.
        if (a < 0) {
            record(size);
            return;
        }
        for (int b = 0; b < n1; b++) {
            if (map1[b] < 0 && col0[a] == col1[b] && compatible(a, b)) {
                map0[a] = b;
                map1[b] = a;
                grow(size + 1);
                // Undo the mapping before the next candidate, so map0 and map1 stay inverse.
                map0[a] = -1;
                map1[b] = -1;
            }
        }
        // The branch where a stays out of the structure; it is restored afterwards.
        excluded[a] = true;
        grow(size);
        excluded[a] = false;
    }

    /** Bonds of a to mapped atoms must correspond to the bonds of b to their images. */
    private boolean compatible(int a, int b) {
        int bonded = 0;
        for (int k = 0; k < ctab0[a].length; k++) {
            int nb = ctab0[a][k];
            int img = map0[nb];
            if (img < 0) {
                continue;
            }
            // The result is 0 when b and img are not bonded.
            int t = bondTo(ctab1, btype1, b, img);
            if (t != btype0[a][k]) {
                return false;
            }
            if (dontBreakRingBonds && ring0[a][k] != ringTo(b, img)) {
                return false;
            }
            ++bonded;
        }
        int bonded1 = 0;
        for (int nb : ctab1[b]) {
            if (map1[nb] >= 0) {
                ++bonded1;
            }
        }
        // Equal counts mean b has no bond to a mapped atom that a lacks, which makes the subgraph
        // induced. Each mapped neighbour of a was matched above to a bonded neighbour of b.
        return bonded > 0 && bonded == bonded1;
    }

    private static int bondTo(int[][] ctab, int[][] types, int a, int b) {
        for (int k = 0; k < ctab[a].length; k++) {
            if (ctab[a][k] == b) {
                return types[a][k];
            }
        }
        return 0;
    }

    private boolean ringTo(int a, int b) {
        for (int k = 0; k < ctab1[a].length; k++) {
            if (ctab1[a][k] == b) {
                return ring1[a][k];
            }
        }
        return false;
    }

    private void record(int size) {
        if (size < minSize) {
            return;
        }
        if (size > best) {
            best = size;
        }
        if (results.size() >= MAX_RESULTS) {
            // drop a smallest one to make room for a larger one
            int worst = 0;
            for (int k = 1; k < results.size(); k++) {
                if (size(results.get(k)) < size(results.get(worst))) {
                    worst = k;
                }
            }
            // A full list takes a new structure only if it is strictly larger than the smallest
            // one kept.
            if (size(results.get(worst)) >= size) {
                return;
            }
            seen.remove(Arrays.toString(results.get(worst)));
            results.remove(worst);
        }
        // The whole mapping is the key, so a structure reached again from another seed or order is
        // stored once.
        String key = Arrays.toString(map0);
        if (seen.add(key)) {
            results.add(map0.clone());
        }
    }

    private static int size(int[] cs) {
        int s = 0;
        for (int v : cs) {
            if (v >= 0) {
                ++s;
            }
        }
        return s;
    }

    private static int[] atnos(MoleculeGraph m) {
        int[] c = new int[m.getAtomCount()];
        for (int i = 0; i < c.length; i++) {
            c[i] = m.getAtom(i).getAtno();
        }
        return c;
    }

    private static int[][] bondTypes(MoleculeGraph m) {
        int[][] ctab = m.getCtab();
        int[][] btab = m.getBtab();
        int[][] t = new int[ctab.length][];
        for (int i = 0; i < ctab.length; i++) {
            t[i] = new int[ctab[i].length];
            for (int k = 0; k < ctab[i].length; k++) {
                // btab[i][j] is the index of the bond between atoms i and j. t[i][k] lines up with
                // ctab[i][k].
                t[i][k] = m.getBond(btab[i][ctab[i][k]]).getType();
            }
        }
        return t;
    }

    private static boolean[][] ringBonds(MoleculeGraph m) {
        int[][] ctab = m.getCtab();
        int[][] btab = m.getBtab();
        boolean[][] r = new boolean[ctab.length][];
        for (int i = 0; i < ctab.length; i++) {
            r[i] = new boolean[ctab[i].length];
            for (int k = 0; k < ctab[i].length; k++) {
                r[i][k] = m.isRingBond(btab[i][ctab[i][k]]);
            }
        }
        return r;
    }
}
