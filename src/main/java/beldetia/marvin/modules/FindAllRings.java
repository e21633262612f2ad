package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Finds all simple rings (cycles) of a molecule graph up to a given size,
 * optionally only the ones whose atoms can all be aromatic. A ring is given by
 * its atom indexes in walking order (consecutive atoms, and the last and first
 * atom, are bound).
 */
public class FindAllRings {

    private final MoleculeGraph mol;
    private int[][] rings = new int[0][];

    public FindAllRings(MoleculeGraph mol) {
        this.mol = mol;
    }

    /**
     * Whether the element can be a member of an aromatic ring.
     */
    public static boolean aromElements(int atno) {
        switch (atno) {
            case 5:  // B
            case 6:  // C
            case 7:  // N
            case 8:  // O
            case 15: // P
            case 16: // S
            case 33: // As
            case 34: // Se
            case 52: // Te
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the atom can be a member of an aromatic ring: an aromatic
     * element, a list with such an element, or an any, hetero or negated list
     * query atom.
     */
    public static boolean aromAtom(MolAtom a) {
        int atno = a.getAtno();
        if (atno == MolAtom.LIST) {
            int[] list = a.getList();
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.length; i++) {
                if (aromElements(list[i])) {
                    return true;
                }
            }
            return false;
        }
        if (atno == MolAtom.NOTLIST || atno == MolAtom.ANY || atno == MolAtom.HETERO) {
            return true;
        }
        return aromElements(atno);
    }

    /**
     * Searches the rings.
     * @param maxSize the largest ring size, no limit if not positive
     * @param aromatizableOnly if true only rings of atoms that can be aromatic
     * (see {@link #aromAtom}) are searched
     * @param maxCount the maximum number of rings, no limit if not positive
     */
    public void startRingSearch(int maxSize, boolean aromatizableOnly, int maxCount) {
        int n = mol.getAtomCount();
        int[][] ctab = mol.getCtab();
        boolean[] usable = new boolean[n];
        for (int i = 0; i < n; i++) {
            usable[i] = !aromatizableOnly || aromAtom(mol.getAtom(i));
        }
        // Pruning changes no result; it only shrinks the search. An atom left with fewer than two
        // usable neighbours cannot close a cycle.
        pruneChains(ctab, usable);
        // With no positive limit, the atom count is the largest possible ring size.
        int limit = maxSize > 0 ? maxSize : n;
        List<int[]> found = new ArrayList<int[]>();
        // No atom appears twice on the path, so it never holds more than n atoms, even when
        // maxSize is larger than n.
        int[] path = new int[n + 1];
        boolean[] onPath = new boolean[n];
        // The ring limit is checked here and before each neighbour in search, so the search can
        // stop partway through one start atom.
        for (int s = 0; s < n && (maxCount <= 0 || found.size() < maxCount); s++) {
            if (!usable[s]) {
                continue;
            }
            path[0] = s;
            onPath[s] = true;
            search(s, s, 1, limit, maxCount, ctab, usable, path, onPath, found);
            onPath[s] = false;
        }
        // List.sort is stable, so rings of equal size keep the order in which they were found.
        found.sort(Comparator.comparingInt((int[] r) -> r.length));
        rings = found.toArray(new int[found.size()][]);
    }

    /** Removes the atoms that cannot be on a cycle (chains) from the usable ones. */
    private static void pruneChains(int[][] ctab, boolean[] usable) {
        int n = ctab.length;
        int[] deg = new int[n];
        for (int i = 0; i < n; i++) {
            if (usable[i]) {
                for (int j : ctab[i]) {
                    if (usable[j]) {
                        deg[i]++;
                    }
                }
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < n; i++) {
                if (usable[i] && deg[i] < 2) {
                    usable[i] = false;
                    changed = true;
                    for (int j : ctab[i]) {
                        if (usable[j]) {
                            deg[j]--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Extends the path from atom a; the start atom is the smallest index of
     * the ring, and the second atom is smaller than the last one, so each ring
     * is found once.
     */
    private void search(int start, int a, int len, int limit, int maxCount, int[][] ctab, boolean[] usable,
                        int[] path, boolean[] onPath, List<int[]> found) {
        for (int b : ctab[a]) {
            if (maxCount > 0 && found.size() >= maxCount) {
                return;
            }
            // A neighbour below the start index is skipped because any ring through it was already
            // found when that smaller atom was the start.
            if (!usable[b] || b < start) {
                continue;
            }
            if (b == start) {
                // The length check drops the two-atom walk out and back along one bond. The index
                // check keeps one of the two walking directions: the ring 0-1-2 is walked as 0,1,2
                // and as 0,2,1, and only the first is kept because 1 < 2.
                if (len >= 3 && path[1] < path[len - 1]) {
                    found.add(Arrays.copyOf(path, len));
                }
                continue;
            }
            // The closing test above runs before this size check, so a ring of exactly limit atoms
            // is still recorded.
            if (onPath[b] || len >= limit) {
                continue;
            }
            path[len] = b;
            onPath[b] = true;
            search(start, b, len + 1, limit, maxCount, ctab, usable, path, onPath, found);
            onPath[b] = false;
        }
    }

    /** The rings found, smallest first. */
    public int[][] getRings() {
        return rings;
    }
}
