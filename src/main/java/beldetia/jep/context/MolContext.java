/*
 * Holds the molecule and fingerprint that expression context functions read during evaluation.
 * callback answers "mol" and "fingerprint" and returns null for any other name, which subclasses
 * take as a cue to try their own names. Errors come back as ParseException objects instead of
 * being thrown.
 */
package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * Contextual evalation of molecule functions
 *
 *
 */

public class MolContext extends ChemContext {

    public static String[] CFNS = {"mol", "fingerprint"};

    private Molecule mol = null;
    private int[] fingerprint = null;

    public MolContext() {}

    public MolContext(Molecule mol) {
        this();
        setMolecule(mol);
    }

    public String[] getContextFunctionNames() {
        return CFNS;
    }

    public Object callback(String name, Object param) {
        if (name.equalsIgnoreCase("mol")) {
            // "mol" counts as defined once either a molecule or a fingerprint has been set.
            return (mol != null || fingerprint != null) ?
                mol :
                (Object)new ParseException("Undefined symbol: mol");
        }
        if (name.equalsIgnoreCase("fingerprint")) {
            return getFingerprint(param);
        }
        return null;
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Sets the user fingerprint array.
     */
    public void setFingerprint(int[] fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Returns the user defined fingerprint array.
     */
    public int[] getFingerprint() {
        return fingerprint;
    }

    /**
     * Returns the internal fingerprint array if (molecule == key).
     */
    protected int[] getFingerprint(Object key) {
        // The molecule is compared by identity, so the fingerprint is only given for the exact
        // molecule instance stored here; the "fingerprint" callback passes its argument as the
        // key.
        return (mol == key) ? fingerprint : null;
    }

    public void clear() {
        // Clearing both fields lets one context be reused for the next molecule.
        mol = null;
        fingerprint = null;
    }
}
