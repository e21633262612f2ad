/*
 * Aligns all added molecules by pairing every atom of each molecule with every atom of each later
 * molecule. Each pair is a Gaussian constraint with weight 1 and tolerance 1, and then the
 * multi-molecule optimization runs.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class RigidMolMultiG {

	RigidMolMulti r;
	double weight;
	double tolerance;

	public RigidMolMultiG() {
		r = new RigidMolMulti();
		weight = 1.0;
		tolerance = 1.0;
	}

	public StatusMol addMol(Molecule m) throws AlignmentException {
		return r.addMol(m);
	}

	public void align() throws AlignmentException {
		// Old constraints are cleared so repeated calls don't stack. Two molecules of 3 and 4
		// atoms give 12 constraints.
		r.removeAllConstraints();
		for (int m1 = 0; m1 < r.molecules.size() - 1; m1++) {
			Molecule mol1 = r.molecules.get(m1).getM();
			for (int m2 = m1 + 1; m2 < r.molecules.size(); m2++) {
				Molecule mol2 = r.molecules.get(m2).getM();
				for (int a1 = 0; a1 < mol1.getAtomCount(); a1++) {
					for (int a2 = 0; a2 < mol2.getAtomCount(); a2++) {
						System.err.println("m1: " + m1 + " m2:" + m2 + " a1: " + a1 + " a2: " + a2);
						r.addConstraint(m1, a1, m2, a2, weight, tolerance, PotentialType.GAUSSIAN_POT);
					}

				}
			}

		}
		r.align();
	}

	StatusOpt getStatusOpt() {
		return r.getStatusOpt();
	}

	void removeAllMolecules() {
		r.removeAllMolecules();
	}

}
