/*
 * Stores a small graph in parallel int arrays, with atoms and bonds each addressed by a dense
 * index from zero, and answers the Smolecule queries from them. Each atom keeps its own list of
 * incident bond indexes, so neighbour and bond lookups scan only that atom's bonds rather than
 * every bond. Removals shift the later array entries down and renumber every stored index above
 * the removed one, so indexes a caller holds past that point change. The search object from
 * gearch() is built on first call and discarded by each add or remove of an atom or bond.
 */
package beldetia.struc;

import beldetia.struc.gearch.SmoleculeGearch;

/**
 * A light weight graph held in arrays: atoms have an element number and an
 * atom map, bonds a type. Used as work graph by the ring algorithms.
 */
public class StaticMolecule implements WSmolecule {

    private int[] atno;
    private int[] atomMap;
    private int atomCount;

    private int[] bondA1;
    private int[] bondA2;
    private int[] bondType;
    private int bondCount;

    /** Bond indexes per atom. */
    private int[][] atomBonds;
    /**
     * How many leading entries of each atomBonds row are in use; the row itself may be longer.
     */
    private int[] atomBondCount;

    private final int options;
    private transient SmoleculeGearch gearch;

    public StaticMolecule() {
        this(4, 4, 0);
    }

    /**
     * @param atomCapacity initial atom capacity
     * @param bondCapacity initial bond capacity
     * @param options creation options, kept for {@link #newInstance}
     */
    public StaticMolecule(int atomCapacity, int bondCapacity, int options) {
        // Clamping to one keeps the capacity doubling in addAtom and addBond from producing a
        // zero-length array while the count is still zero.
        atomCapacity = Math.max(atomCapacity, 1);
        bondCapacity = Math.max(bondCapacity, 1);
        atno = new int[atomCapacity];
        atomMap = new int[atomCapacity];
        atomBonds = new int[atomCapacity][];
        atomBondCount = new int[atomCapacity];
        bondA1 = new int[bondCapacity];
        bondA2 = new int[bondCapacity];
        bondType = new int[bondCapacity];
        this.options = options;
    }

    public WSmolecule newInstance(int atomCapacity, int bondCapacity, int options) {
        return new StaticMolecule(atomCapacity, bondCapacity, options);
    }

    public Gearch gearch() {
        if (gearch == null) {
            gearch = new SmoleculeGearch(this);
        }
        return gearch;
    }

    private void changed() {
        gearch = null;
    }

    /** Appends an atom of the given element; returns nothing, the index is getAtomCount()-1. */
    public void addAtom(int elem) {
        // All four per-atom arrays grow together so they keep the same length; new atomBonds slots
        // stay null until an atom is added there.
        if (atomCount == atno.length) {
            int n = atomCount * 2;
            atno = java.util.Arrays.copyOf(atno, n);
            atomMap = java.util.Arrays.copyOf(atomMap, n);
            atomBonds = java.util.Arrays.copyOf(atomBonds, n);
            atomBondCount = java.util.Arrays.copyOf(atomBondCount, n);
        }
        atno[atomCount] = elem;
        atomMap[atomCount] = 0;
        atomBonds[atomCount] = new int[4];
        atomBondCount[atomCount] = 0;
        atomCount++;
        changed();
    }

    public void addAtom(Smolecule src, int idx) {
        // Only a StaticMolecule source supplies an element; any other source gives 6. The atom map
        // is copied from the source in either case.
        addAtom(src instanceof StaticMolecule ? ((StaticMolecule) src).atno[idx] : 6);
        atomMap[atomCount - 1] = src.getAtomMap(idx);
    }

    public void setAtomMap(int atom, int map) {
        atomMap[atom] = map;
    }

    public int getAtomMap(int atom) {
        return atomMap[atom];
    }

    public void addBond(int a1, int a2, int type) {
        if (bondCount == bondA1.length) {
            int n = bondCount * 2;
            bondA1 = java.util.Arrays.copyOf(bondA1, n);
            bondA2 = java.util.Arrays.copyOf(bondA2, n);
            bondType = java.util.Arrays.copyOf(bondType, n);
        }
        bondA1[bondCount] = a1;
        bondA2[bondCount] = a2;
        bondType[bondCount] = type;
        addAtomBond(a1, bondCount);
        // A bond from an atom to itself is listed only once in that atom's bond list.
        if (a2 != a1) {
            addAtomBond(a2, bondCount);
        }
        bondCount++;
        changed();
    }

    private void addAtomBond(int a, int b) {
        if (atomBondCount[a] == atomBonds[a].length) {
            atomBonds[a] = java.util.Arrays.copyOf(atomBonds[a], atomBonds[a].length * 2);
        }
        atomBonds[a][atomBondCount[a]++] = b;
    }

    public void removeBond(int bond) {
        // Every atom's list is rewritten in place: the removed index is dropped and higher indexes
        // drop by one to match the compaction below, e.g. removing bond 2 turns [1, 2, 3] into [1,
        // 2].
        for (int a = 0; a < atomCount; a++) {
            int[] bs = atomBonds[a];
            int n = 0;
            for (int j = 0; j < atomBondCount[a]; j++) {
                int b = bs[j];
                if (b != bond) {
                    bs[n++] = b > bond ? b - 1 : b;
                }
            }
            atomBondCount[a] = n;
        }
        int len = bondCount - bond - 1;
        System.arraycopy(bondA1, bond + 1, bondA1, bond, len);
        System.arraycopy(bondA2, bond + 1, bondA2, bond, len);
        System.arraycopy(bondType, bond + 1, bondType, bond, len);
        bondCount--;
        changed();
    }

    public void removeAtom(int atom) {
        // Bonds are removed from the highest index down, so each removal only renumbers bonds that
        // were already checked.
        for (int b = bondCount - 1; b >= 0; b--) {
            if (bondA1[b] == atom || bondA2[b] == atom) {
                removeBond(b);
            }
        }
        // Bond ends above the removed atom shift down by one to follow the atom arrays compacted
        // next.
        for (int b = 0; b < bondCount; b++) {
            if (bondA1[b] > atom) {
                bondA1[b]--;
            }
            if (bondA2[b] > atom) {
                bondA2[b]--;
            }
        }
        int len = atomCount - atom - 1;
        System.arraycopy(atno, atom + 1, atno, atom, len);
        System.arraycopy(atomMap, atom + 1, atomMap, atom, len);
        System.arraycopy(atomBonds, atom + 1, atomBonds, atom, len);
        System.arraycopy(atomBondCount, atom + 1, atomBondCount, atom, len);
        atomCount--;
        changed();
    }

    public int getAtomCount() {
        return atomCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getAtom1(int bond) {
        return bondA1[bond];
    }

    public int getAtom2(int bond) {
        return bondA2[bond];
    }

    public int getBondType(int bond) {
        return bondType[bond];
    }

    public int getNeighborCount(int atom) {
        return atomBondCount[atom];
    }

    public int getNeighbor(int atom, int j) {
        int b = atomBonds[atom][j];
        // For a bond from the atom to itself this returns the atom itself.
        return bondA1[b] == atom ? bondA2[b] : bondA1[b];
    }

    public int getBondIndex(int a1, int a2) {
        // Only a1's list is scanned; with several bonds between the same two atoms the first one
        // listed wins, and -1 means they are not bound.
        for (int j = 0; j < atomBondCount[a1]; j++) {
            int b = atomBonds[a1][j];
            if ((bondA1[b] == a1 && bondA2[b] == a2) || (bondA1[b] == a2 && bondA2[b] == a1)) {
                return b;
            }
        }
        return -1;
    }

    public int getBondType(int a1, int a2) {
        int b = getBondIndex(a1, a2);
        return b < 0 ? 0 : bondType[b];
    }
}
