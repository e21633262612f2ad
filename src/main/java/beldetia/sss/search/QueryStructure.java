package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The query side of a structure search: the query atoms and the init mode
 * telling how the query graph is prepared.
 * Init mode 0 folds the plain explicit hydrogens of the query into hydrogen
 * count conditions of their neighbours; init mode 1 matches every query atom
 * as it is.
 */
public class QueryStructure {
    /** The query atoms. */
    public MolAtom[] atoms = new MolAtom[0];
    /** Indicator of the tables built for the current target, or null. */
    public InitializationIndicator targetInit = null;
    private int initMode = 0;

    public QueryStructure() {
    }

    /**
     * @param query the query molecule
     */
    public QueryStructure(Molecule query) {
        setMolecule(query);
    }

    public void setMolecule(Molecule query) {
        // A null query gives an empty atom array, so a later query can also be cleared this way.
        atoms = query == null ? new MolAtom[0] : query.getAtomArray();
    }

    public int getInitMode() {
        return initMode;
    }

    /**
     * Sets the init mode; a change makes the target tables stale.
     * @param mode 0 or 1
     */
    public void setInitMode(int mode) {
        // Only a real change resets the target tables. Setting the current mode again keeps the
        // tables already built for the current target.
        if (mode != initMode) {
            initMode = mode;
            if (targetInit != null) {
                // The indicator itself is kept and only reset, so the same object is used for the
                // next target.
                targetInit.reset();
            }
        }
    }
}
