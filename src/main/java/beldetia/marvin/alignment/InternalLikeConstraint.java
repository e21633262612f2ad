package beldetia.marvin.alignment;

/**
 * Abstract superclass for Alignment internals that have two atoms.
 * The two atom could reside on the same object, or could be from two objects too.
 * Extending this class automatically extends AssignedConstraint
 *
 */
abstract class InternalLikeConstraint extends AssignedConstraint {

    /**
     * Index of the atom in molecule D
     */
    int atomD;

    /**
     * Index of the atom in the molecule E
     */
    int atomE;

    public int getAtomD() {
        return atomD;
    }

    public int getAtomE() {
        return atomE;
    }

    // CONSTRUCTOR(s)

    /**
     * Creates an InternalLikeConstraint with the given index
     *
     * @param index Index of the constraint
     */
    public InternalLikeConstraint(int index) {
        // -1 marks an unmapped slot; isMapped and isAssignedToAtom both need the two slots to be
        // set.
        super(index);
        atomD=-1;
        atomE=-1;
    }



    public boolean isMapped() {
        return atomD != -1 && atomE != -1;
    }

    public void resetMap() {
        atomD=-1;
        atomE=-1;
        // The coordinate references are dropped along with the indices, so a remap has to supply
        // new coordinates.
        e=null;
        d=null;
    }


    @Override
    public boolean isAssignedToAtom() {
        return atomD!=-1&&atomE!=-1;
    }



    @Override
    public String toString() {
        // Atom indices are printed one-based.
        return "Constraint between atoms: "
            + ( atomD + 1 ) + " "
            + ( atomE + 1 ) + "\t"
            + super.toString()+" Disabled:"+disabledByRing;
    }





}
