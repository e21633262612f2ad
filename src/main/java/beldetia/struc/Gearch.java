package beldetia.struc;

/**
 * Graph search cache of a molecular graph: connected components (fragments)
 * and ring information.
 */
public interface Gearch {

    /** Number of fragments of the given component kind. */
    int fragCount(int type);

    /** Fragment id of an atom. */
    int fragId(int type, int atom);

    /** Number of atoms in a fragment. */
    int fragSize(int type, int frag);

    /** Splits the graph into fragments built from the given template. */
    Smolecule[] findFrags(int ccType, WSmolecule target, int options);

    int getSSSRCount();

    int getSSSRAtomCount(int ringIdx);

    int getSSSRAtom(int ringIdx, int atomNum);

    int getGrinv(int[] target, int grinvOptions);

    void resetGrinv();
}
