package beldetia.marvin.modelling.forcefield;

/**
 * Holds per-atom formal charges and atom types for one molecule. The arrays are stored and
 * returned as given, not copied.
 */
public class MoleculeTypeCharge {

    private double[] molFormalCharges;
    private int[] molAtomTypes;

    /**
     * Gets the formal charges of the molecule.
     */
    public double[] getMolFormalCharges() {
        return molFormalCharges;
    }



    public void setMolFormalCharges(double[] molFormalCharges) {
        this.molFormalCharges = molFormalCharges;
    }



    /**
     * Gets the atom types of a molecule.
     * @return atom types
     */
    public int[] getMolAtomTypes() {
        return molAtomTypes;
    }


    /**
     * Sets the atom types of a molecule.
     * @param molAtomTypes atom types
     */
    public void setMolAtomTypes(int[] molAtomTypes) {
        this.molAtomTypes = molAtomTypes;
    }
}
