/*
 * Sets up an alignment function whose variables and gradient hold one slot per rotatable dihedral,
 * then reads the current angles and switches the molecules to one-sided rotation against the
 * external constraints.
 */
package beldetia.marvin.alignment;

/**
 * Alignment function whose variables are the rotatable dihedrals only.
 */
class DihedralFunction<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends AlignmentFunction<INT, EXT> {


    public DihedralFunction(MoleculeList molecules, AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, boolean b, int pairID, int rotID) {
        super(molecules, internals, externals, b, pairID, rotID);
    }

    void initVariables() {
        super.initVariables();
        variables = new double[rotatableDiheds.size()];
        gradient = new double[rotatableDiheds.size()];
        calcAngles();
        molecules.setOneSideRotation(true, externals);
    }
}
