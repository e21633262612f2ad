package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Represents a <code>MolEnumerator</code> which has only one element.
 */
public class SimpleEnumerator extends MolEnumerator {
    private Molecule mol = null;

    private boolean more = false;

    /**
     * Constructor.
     */
    public SimpleEnumerator() {
    }

    /**
     * Constructor setting the molecule to be enumerated.
     */
    public SimpleEnumerator(Molecule mol) {
        setMol(mol);
    }

    /**
     * Sets the molecule to be enumerated.
     */
    public void setMol(Molecule mol) {
        this.mol = mol;
        // Each setMol re-arms the single output.
        more = true;
    }

    /**
     * Returns a copy of this.
     */
    public Object clone() {
        SimpleEnumerator ret = (SimpleEnumerator) super.clone();
        ret.mol = mol;
        return ret;
    }

    /**
     * Returns <code>true</code> if the enumerator has not returned yet a molecule after initialization, and
     * <code>false</code> if it has.
     */
    public boolean hasMoreElements0() {
        // In random mode this stays true after the first output, so the same molecule can be drawn
        // repeatedly.
        return more || random;
    }

    /**
     * Sets whether the enumeration is random.
     */
    public void setRandom(boolean random) {
        super.setRandom(random);
    }

    /**
     * Returns the molecule to be enumerated and sets the enumerator to not return any molecules until the new
     * molecule's initialization.
     */
    protected Molecule nextElement0(boolean random) {
        Molecule ret = null;
        if (hasMoreElements0()) {
            // A clone is returned and union atoms are unmarked on it, so the stored molecule is
            // left unchanged.
            ret = mol.cloneMolecule();
            unmarkUnionAtoms(ret);
            more = false;
        }
        return ret;
    }
}
