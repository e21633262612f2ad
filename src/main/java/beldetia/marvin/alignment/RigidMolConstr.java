/*
 * Base for aligning the single molecule at index 0 to fixed points keyed by ID. Constraints are
 * added with an ID and coordinates, then atoms are mapped to those IDs through the checker.
 */
package beldetia.marvin.alignment;

abstract class RigidMolConstr extends Rigid<ExternalUserConstraint> {

	UsrConstraintChecker chck;

	public RigidMolConstr() {
		chck = new UsrConstraintChecker(usr);
	}

	public void resetMap() {
		chck.resetMap();
	}

	public void map(int at, int id) throws AlignmentException {
		AlignmentMolecule a = molecules.get(0);

		if (a.getCrd() == null)
			throw new AlignmentException("First define molecule, than add map.");

		if (at < 0 || at >= a.getCrd().length)
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");

		// map returns false when no constraint carries this ID, and that becomes an exception.
		if (!chck.map(at, a.getCrd()[at], id))
			throw new AlignmentException("No such ID was found: " + id);
	}

	@SuppressWarnings("unchecked")
	public void addConstraint(int id, double[] coord, double weight, double tolerance,
			PotentialType PotType) throws AlignmentException {
		// An ID can be used only once, and exactly one molecule must already be present.
		if (chck.couldFind(id, id))
			throw new AlignmentException("Constraint with this id has already been added.");

		if (molecules.size() != 1)
			throw new AlignmentException("Molecule count must be exactly 1");

		ExternalUserConstraint con = new ExternalUserConstraint(0, id, coord, weight, tolerance, PotType);
		usr.add(con);
	}

}
