package beldetia.struc;

/**
 * Read-only view of a molecular graph by atom and bond indexes, as used by
 * the graph algorithms (ring search, connected components).
 */
public interface Smolecule {

    /** Returns the search cache of this graph. */
    Gearch gearch();

    /**
     * Atom indexes run from 0 to getAtomCount()-1; every atom argument below must lie in that
     * range.
     */
    int getAtomCount();

    /**
     * Bond indexes run from 0 to getBondCount()-1.
     */
    int getBondCount();

    /** Index of the first atom of the bond. */
    int getAtom1(int bond);

    /** Index of the second atom of the bond. */
    int getAtom2(int bond);

    /** The atom map number of the atom (e.g. an index in another graph). */
    int getAtomMap(int atom);

    /** Number of neighbours of the atom. */
    int getNeighborCount(int atom);

    /** The j-th neighbour of the atom. */
    int getNeighbor(int atom, int j);

    /** Index of the bond between the two atoms or -1. */
    int getBondIndex(int atom1, int atom2);

    /** Type of the bond between the two atoms or 0 if they are not bound. */
    int getBondType(int atom1, int atom2);
}
