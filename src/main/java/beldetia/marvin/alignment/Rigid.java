/*
 * Holds the shared state of a rigid alignment: a molecule list, an assigned constraint list and
 * the status of the last run. Subclasses supply align(); findFirst() checks that constraints exist
 * and are all mapped, runs align(), then records the match flag and the mean square deviation as
 * the score.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

abstract class Rigid<T extends ExternalLikeConstraint> {

	AssignedConstraintList<T> usr;
	StatusOpt statusOpt = new StatusOpt();

	MoleculeList molecules;

	public Rigid() {
		usr = new AssignedConstraintList<T>();
		molecules = new MoleculeList();
	}

	/**
	 * Each new molecule gets its list size as ID, so the first gets 0 and the next 1. A molecule
	 * with an error status is rejected before it is added.
	 */
	StatusMol addMol(Molecule m) throws AlignmentException {
		AlignmentMolecule am = new AlignmentMolecule(molecules.size(), m, false);
		if (am.getStatus().isError()) {
			throw new AlignmentException(am.getStatus().toString());
		}
		molecules.add(am);
		return am.getStatus();
	}

	public void removeAllMolecules() {
		molecules.removeAllElements();
	}

	double[][] getCrd(int molID) {
		for (AlignmentMolecule mol : molecules) {
			if (mol.getMolID() == molID)
				return mol.getCrd();
		}
		return null;
	}

	public void findFirst() throws AlignmentException {
		if (usr.size() == 0)
			throw new AlignmentException("No constraints added.");
		if (!usr.isAssigned())
			throw new AlignmentException("Not all constraints are mapped. ");
		align();
		statusOpt.cleanMatch();
		if (usr.isMatch())
			statusOpt.setStatus(StatusOpt.MATCH);
		statusOpt.setScore(usr.getMSD());
	}

	public void removeAllConstraints() {
		usr.removeAllElements();
	}

	abstract void align() throws AlignmentException;

	public StatusOpt getStatusOpt() {
		return statusOpt;
	}

	public AlignmentMolecule getMolecule(int i) {
		return molecules.get(i);
	}
}
