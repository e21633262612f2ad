/*
 * Fits molecule 0 onto its user constraints in one quaternion step, changing the coordinate array
 * from getCrd.
 */
package beldetia.marvin.alignment;

class RigidMolConstrQ extends RigidMolConstr {

	QuaternionAlign qa;

	public RigidMolConstrQ() {
		super();
		qa = new QuaternionAlign<ExternalUserConstraint>();
	}

	@Override
	void align() throws AlignmentException {
		qa.align(usr, getMolecule(0).getCrd());
	}

}
