package beldetia.util;

import beldetia.struc.MoleculeGraph;

/**
 * Tells the ring atoms and ring bonds of a molecule graph.
 */
public interface RingClassifier {

    /**
     * Classifies the atoms and bonds of a graph; the other methods answer
     * for the graph classified last.
     *
     * @param mol the graph
     */
    void classify(MoleculeGraph mol);

    /**
     * @param i an atom index
     * @return <code>true</code> if the atom is in a ring
     */
    boolean isRingAtom(int i);

    /**
     * @param i an atom index
     * @param j the index of an atom bonded to it
     * @return <code>true</code> if the bond between them is in a ring
     */
    boolean isRingBond(int i, int j);
}
