/*
 * Aligns exactly two molecules in one quaternion fit instead of optimization. The fit minimizes a
 * weighted squared deviation, so only quadratic constraints are accepted, and the molecule at list
 * position 1 is moved.
 */
package beldetia.marvin.alignment;

class RigidMolMolQ extends RigidMolMulti {

	public RigidMolMolQ() {
		super();
		qa = new QuaternionAlign<ExternalUserConstraint>();
	}

	QuaternionAlign qa;

	@Override
	public void addConstraint(int molID1, int atomID1, int molID2, int atomID2, double weight, double tolerance,
			PotentialType type) throws AlignmentException {
		// Other potential types fail here when added, before any alignment runs.
		if (type != PotentialType.QUADRATIC_POT)
			throw new UnsupportedOperationException("Only quadratic potential can be used at quaternion alignment");
		super.addConstraint(molID1, atomID1, molID2, atomID2, weight, tolerance, type);
	}

	@Override
	public void addConstraint(ExternalMolecularConstraint emc) {
		if (emc.getPotentialType() != PotentialType.QUADRATIC_POT)
			throw new UnsupportedOperationException("Only quadratic potential can be used at quaternion alignment");
		super.addConstraint(emc);
	}

	@Override
	void align() throws AlignmentException {
		// Exactly two molecules are required. Fewer or more throw instead of fitting.
		if (molecules.size() != 2) {
			throw new AlignmentException("Molecule count must be exactly 2");
		} else {
			qa.align(usr, molecules.get(1).getCrd());
		}
	}

}
