/*
 * Aligns one molecule onto user-defined targets. Constraints are first added in terms of user IDs:
 * internal ones between two IDs and external ones for a molecule ID with an abcd array. map then
 * binds an atom sequence number of the single molecule to a user ID through two checkers, one for
 * each inherited constraint list. resetMap clears both checkers' maps along with the base mapping.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class FlexibleAlignmentOnConstraints extends FlexibleAlignmentBase {
    private UsrConstraintChecker chckInt;
    private UsrConstraintChecker chckExt;

    public FlexibleAlignmentOnConstraints() {
        chckExt = new UsrConstraintChecker(externals);
        chckInt = new UsrConstraintChecker(internals);
    }

    /**
     * Rejects equal endpoints and a pair that is already present as an internal constraint.
     */
    public void addConstraint(int atomId1, int atomId2, double lowerLimit, double upperLimit, double weight, PotentialType pt
    ) throws AlignmentException {
        if (atomId1 == atomId2) {
            throw new AlignmentException("The two endpoint IDs are equal.");
        }
        if (chckInt.couldFind(atomId1, atomId2)) {
            throw new AlignmentException("Distance constraint with these two IDs has been already added.");
        }

        InternalUserConstraint ic = new InternalUserConstraint(0, lowerLimit, upperLimit, weight,
                atomId1, atomId2, pt);
        internals.add(ic);
    }

    public void addConstraint(int molID1, double[] abcd, double lowerLimit, double upperLimit,
            PotentialType pt
    ) throws AlignmentException {
        if (chckExt.couldFind(molID1, molID1)) {
            throw new AlignmentException("Distance constraint with these two IDs has been already added.");
        }
        ExternalUserConstraint ec = new ExternalUserConstraint(0, molID1, abcd,
                lowerLimit, upperLimit, pt);
        externals.add(ec);
    }

    @Override
    public StatusMol addMol(Molecule m, boolean isRigid) throws AlignmentException {
        // only one molecule is kept
        molecules.removeAllElements();
        return super.addMol(m, isRigid);
    }

    /**
     * Needs a molecule and a sequence number inside its coordinate array; for example, 5 on a
     * 3-atom molecule is rejected. The atom's coordinates go to both checkers, and the call
     * succeeds if either accepts the user ID.
     */
    public void map(int molAtomSeqNumber, int userId) throws AlignmentException {
        double[][] crd = molecules.get(0).getCrd();
        if (crd == null) {
            throw new AlignmentException("First add the molecule, than add the map.");
        } else {
            if (molAtomSeqNumber < 0 || molAtomSeqNumber >= crd.length) {
                throw new AlignmentException("Atom sequence number is not valid for this molecule.");
            }
        }
        boolean ok = false;
        if (chckInt.map(molAtomSeqNumber, crd[molAtomSeqNumber], userId)) {
            ok = true;
        }
        if (chckExt.map(molAtomSeqNumber, crd[molAtomSeqNumber], userId)) {
            ok = true;
        }
        if (ok) {
            return;
        }
        throw new AlignmentException("No such ID was found: " + userId);
    }

    double[][] getCrd() {
        return molecules.get(0).getCrd();
    }

    @Override
    public void resetMap() {
        super.resetMap();
        chckExt.resetMap();
        chckInt.resetMap();
    }

    public StatusMol getStatusMol() {
        return molecules.get(0).getStatus();
    }
}
