package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * A ring system (rings sharing bonds) of a molecule: its rings in ring order, how they are
 * fused, its peripheral numbering, and the other ring systems it shares spiro atoms with.
 */
class RingSystem {
    /** The molecule whose atom indices the rings hold. */
    final Molecule mol;
    /**
     * Each ring holds atom indices of mol in cyclic order, as set by the constructor.
     */
    private final int[][] rings;
    /** Indices (in the ring tree) of the ring systems joined to this one by a spiro atom. */
    IntVector connections = new IntVector();
    /** The spiro atom of each connection (atom index of the molecule). */
    IntVector spiroAtoms = new IntVector();

    /**
     * @param mol the molecule
     * @param sssr the rings of this system (atom indices of mol)
     */
    RingSystem(Molecule mol, int[][] sssr) {
        this.mol = mol;
        rings = new int[sssr.length][];
        for (int i = 0; i < sssr.length; i++) {
            rings[i] = cyclicOrder(mol, sssr[i]);
        }
    }

    /** The ring atoms in the order they follow each other around the ring. */
    static int[] cyclicOrder(Molecule mol, int[] ring) {
        // The walk starts at ring[0] and always takes the first unused ring atom bonded to the
        // previous one. The ring atoms are expected to form a simple cycle.
        int n = ring.length;
        int[] o = new int[n];
        boolean[] done = new boolean[n];
        o[0] = ring[0];
        done[0] = true;
        for (int k = 1; k < n; k++) {
            MolAtom a = mol.getAtom(o[k - 1]);
            for (int j = 0; j < n; j++) {
                if (!done[j] && a.getBondTo(mol.getAtom(ring[j])) != null) {
                    o[k] = ring[j];
                    done[j] = true;
                    break;
                }
            }
        }
        return o;
    }

    int[][] getRings() {
        return rings;
    }

    int[] getRing(int i) {
        return rings[i];
    }

    /** The two atoms shared by rings i and j, or null if they are not ortho-fused. */
    int[] getFusion(int i, int j) {
        IntVector v = new IntVector();
        for (int k = 0; k < rings[i].length; k++) {
            if (Util.indexOf(rings[i][k], rings[j]) >= 0) {
                v.add(rings[i][k]);
            }
        }
        // Exactly two shared atoms mean a shared bond. One shared atom (spiro) or three or more
        // give null.
        return v.size() == 2 ? v.toArray() : null;
    }

    /** For each ring fused to ring i: {ring, atom1, atom2}. */
    int[][] getFusions(int i) {
        ArrayList<int[]> l = new ArrayList<int[]>();
        for (int j = 0; j < rings.length; j++) {
            if (j != i) {
                int[] f = getFusion(i, j);
                if (f != null) {
                    // The fusion atoms come in ring i's cyclic order.
                    l.add(new int[] {j, f[0], f[1]});
                }
            }
        }
        return l.toArray(new int[l.size()][]);
    }

    /** The rings in order along a linear chain of fusions (each fused to at most two), or null. */
    int[] getLinearFusedRings() {
        int n = rings.length;
        int start = -1;
        for (int i = 0; i < n; i++) {
            int f = getFusions(i).length;
            // More than two fusions is a branch. An unfused ring is allowed only when it is the
            // system's sole ring.
            if (f > 2 || f == 0 && n > 1) {
                return null;
            }
            // The chain starts at the first ring with at most one fusion. If every ring has two
            // fusions, the rings close into a cycle and no start exists.
            if (f <= 1 && start < 0) {
                start = i;
            }
        }
        if (start < 0) {
            return null;
        }
        int[] order = new int[n];
        boolean[] done = new boolean[n];
        order[0] = start;
        done[start] = true;
        for (int k = 1; k < n; k++) {
            int next = -1;
            int[][] f = getFusions(order[k - 1]);
            for (int j = 0; j < f.length; j++) {
                // The last unvisited neighbour wins; in a chain there is at most one.
                if (!done[f[j][0]]) {
                    next = f[j][0];
                }
            }
            // No unvisited neighbour before all n rings are placed means the rings do not form one
            // chain.
            if (next < 0) {
                return null;
            }
            order[k] = next;
            done[next] = true;
        }
        return order;
    }

    /** Whether ring r2 is fused to r1 and r3 at opposite bonds (a straight, not angular, line). */
    boolean straight(int r1, int r2, int r3) {
        int[] ring = rings[r2];
        int n = ring.length;
        int[] f1 = getFusion(r1, r2);
        int[] f2 = getFusion(r3, r2);
        if (f1 == null || f2 == null) {
            return false;
        }
        // A fusion bond's position is the lower index of its two atoms. A bond that wraps from n-1
        // to 0 is placed at n-1 below.
        int a = Math.min(Util.indexOf(f1[0], ring), Util.indexOf(f1[1], ring));
        int b = Math.min(Util.indexOf(f2[0], ring), Util.indexOf(f2[1], ring));
        if (Math.abs(Util.indexOf(f1[0], ring) - Util.indexOf(f1[1], ring)) > 1) {
            a = n - 1;
        }
        if (Math.abs(Util.indexOf(f2[0], ring) - Util.indexOf(f2[1], ring)) > 1) {
            b = n - 1;
        }
        int d = Math.abs(a - b);
        // Opposite bonds lie n/2 apart. In a six-ring, bonds at 0 and 3 give 3 (straight), while 0
        // and 2 give 2 (angular).
        return Math.min(d, n - d) == n / 2;
    }

    private boolean isFusionAtom(int atom) {
        int c = 0;
        for (int i = 0; i < rings.length; i++) {
            if (Util.indexOf(atom, rings[i]) >= 0) {
                c++;
            }
        }
        // A fusion atom belongs to more than one ring of the system.
        return c > 1;
    }

    /** The bond a-b lies in exactly one ring of the system (it is on the periphery). */
    private boolean peripheral(int a, int b) {
        int c = 0;
        for (int i = 0; i < rings.length; i++) {
            int ia = Util.indexOf(a, rings[i]);
            int ib = Util.indexOf(b, rings[i]);
            int n = rings[i].length;
            // Adjacency in cyclic order includes the wrap from the last position back to position
            // 0.
            if (ia >= 0 && ib >= 0 && ((ia + 1) % n == ib || (ib + 1) % n == ia)) {
                c++;
            }
        }
        // A bond in two rings is a fusion bond inside the system, not on the periphery.
        return c == 1;
    }

    /**
     * Numbers the periphery starting at atom first and going on to atom second: atoms of one
     * ring get the next number, fusion atoms the previous number with a letter (4a, 8a).
     */
    void peripheryNumbering(int first, int second, int[] out) {
        int count = 0;
        int letter = 0;
        int prev = first;
        int cur = first;
        int next = second;
        // The sum of ring sizes counts fusion atoms more than once, so it bounds the walk even if
        // it never returns to first.
        int total = 0;
        for (int i = 0; i < rings.length; i++) {
            total += rings[i].length;
        }
        do {
            // count > 0 makes the first atom take 1 even when it is a fusion atom. After atom 4,
            // successive fusion atoms get 4a and 4b.
            if (isFusionAtom(cur) && count > 0) {
                letter++;
                out[cur] = Util.locant(count, 0, (char) ('a' + letter - 1), 0);
            } else {
                count++;
                letter = 0;
                out[cur] = count;
            }
            if (--total < 0) {
                break;
            }
            prev = cur;
            cur = next;
            next = -1;
            MolAtom a = mol.getAtom(cur);
            for (int j = 0; j < a.getBondCount(); j++) {
                int l = mol.indexOf(a.getLigand(j));
                // The next atom must be bonded, not the one just left, inside the system, and
                // joined by a peripheral bond. The walk ends on returning to first or at a dead
                // end.
                if (l != prev && l >= 0 && inSystem(l) && peripheral(cur, l)) {
                    next = l;
                    break;
                }
            }
        } while (cur != first && next >= 0);
    }

    private boolean inSystem(int atom) {
        for (int i = 0; i < rings.length; i++) {
            if (Util.indexOf(atom, rings[i]) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Periphery numbering from position start of ring r, in direction dir (1 or -1) of the ring. */
    void fusedNumbering(int r, int start, int dir, int[] out) {
        int[] ring = rings[r];
        int n = ring.length;
        // Any integer start is allowed. For example, -1 with n = 6 gives position 5.
        int s = ((start % n) + n) % n;
        int d = dir >= 0 ? 1 : -1;
        peripheryNumbering(ring[s], ring[(s + d + n) % n], out);
    }

    /**
     * Periphery numbering of a terminal ring r starting at the atom next to a fusion atom:
     * offset 0 and dir 1 start after the first fusion atom going forwards, offset -1 and dir -1
     * start before it going backwards.
     */
    void fusedNumberingFromNextFusionNeighbourAtom(int r, int offset, int dir, int[] out) {
        int[] ring = rings[r];
        int n = ring.length;
        int f = -1;
        for (int k = 0; k < n; k++) {
            // The first pair of consecutive fusion atoms; in a terminal ring this is its single
            // fusion bond.
            if (isFusionAtom(ring[k]) && isFusionAtom(ring[(k + 1) % n])) {
                f = k;
                break;
            }
        }
        if (f < 0) {
            throw new IUPACNamer.UnsupportedError("Ring is not fused");
        }
        // f and f + 1 are the fusion atoms: forwards the walk starts at f + 2, backwards at f - 1
        int s = dir >= 0 ? f + 2 + offset : f - 2 - offset;
        fusedNumbering(r, s, dir, out);
    }

    /** The numberings of linearly fused rings: from both terminal rings, in both directions. */
    int[][] linearFusedNumberings(int[] ringOrder, int atomCount) {
        ArrayList<int[]> l = new ArrayList<int[]>();
        // The two terminal rings of the chain. The result order is first end forwards, first end
        // backwards, then the same for the last end.
        int[] ends = {ringOrder[0], ringOrder[ringOrder.length - 1]};
        for (int e = 0; e < ends.length; e++) {
            int[] num1 = new int[atomCount];
            int[] num2 = new int[atomCount];
            fusedNumberingFromNextFusionNeighbourAtom(ends[e], 0, 1, num1);
            fusedNumberingFromNextFusionNeighbourAtom(ends[e], -1, -1, num2);
            l.add(num1);
            l.add(num2);
        }
        return l.toArray(new int[l.size()][]);
    }
}
