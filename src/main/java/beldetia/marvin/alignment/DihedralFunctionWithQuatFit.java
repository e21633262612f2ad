/*
 * Dihedral-only alignment for one or two molecules that, after setup and after every variable
 * update, fits the coordinates of molecule 0 to the external constraints with a QuaternionAlign
 * and resets the distances. With external constraints present but no rotatable dihedrals,
 * cancelForced is set. A failed fit is rethrown as UnsupportedOperationException.
 */
package beldetia.marvin.alignment;

class DihedralFunctionWithQuatFit<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends DihedralFunction<INT, EXT> {

    QuaternionAlign qa;

    public DihedralFunctionWithQuatFit(MoleculeList molecules, AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, boolean b, int pairID, int rotID) {
        super(molecules, internals, externals, b, pairID, rotID);
        // Any molecule count other than one or two throws at construction.
        if (molecules.size() == 1 || molecules.size() == 2) {
        } else {
            throw new UnsupportedOperationException("Molecules size mismatch");
        }
        qa = new QuaternionAlign();
    }

    void initVariables() {
        super.initVariables();
        if (externals.size() > 0) {
            quatFit();
            resetDist();
            if (rotatableDiheds.size() == 0) {
                cancelForced = true;
            }
        }
        calcAngles();
        molecules.setOneSideRotation(true, externals);
    }

    public void quatFit() {
        try {
            qa.align(externals, molecules.get(0).getCrd());
        } catch (AlignmentException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    public boolean setVariables(double[] x) {
        super.setVariables(x);

        if (externals.size() > 0) {
            quatFit();
            resetDist();
            if (rotatableDiheds.size() == 0) {
                cancelForced = true;
            }
        }
        return true;
    }
}
