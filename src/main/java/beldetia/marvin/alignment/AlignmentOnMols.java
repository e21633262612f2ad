package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Abstraction of aligning objects that is represented by a molecule in the
 * program. The main task is to forward messages or execute them on some or all
 * aligning entities.
 */
abstract interface AlignmentOnMols {
    /**
     * Runs the first alignment search over all registered molecules.
     */
    void findFirst() throws AlignmentException;

    /**
     * Adds a constraint between an atom of one molecule and an atom of another, with the given
     * weight, size and potential shape.
     */
    void addConstraint(int molID, int atomSeq1, int molID2, int atomSeq2,
                       double weight, double size, PotentialType potType)
                       throws AlignmentException;

    StatusMol addMol(Molecule m) throws AlignmentException;

    AlignmentMolecule getMolecule(int i);

    StatusOpt getStatusOpt();

    void addConstraint(ExternalMolecularConstraint e);

    void removeAllConstraints();

    void removeConstraintAt(int i);

    int getExternalConstraintCount();
}
