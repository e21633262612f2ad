/*
 * Aligns two or more rigid molecules by minimizing the energy of constraints, each linking an atom
 * of one molecule to an atom of another, with gradient optimization. Removing a molecule also
 * removes the constraints that touch it. After a run, the final function value is stored as the
 * energy in the status.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

class RigidMolMulti extends Rigid<ExternalMolecularConstraint> implements AlignmentOnMols {

	private double gradientRMSlimit = 0.00001;
	Visualizer vis;

	public void removeMolcule(int molID) {
		// Only the first molecule with a matching ID is removed. The constraint loop advances i
		// only when nothing was removed, because a removal shifts the later elements down.
		for (int i = 0; i < molecules.size(); i++) {
			if (molecules.get(i).getMolID() == molID) {
				molecules.remove(i);
				break;
			}
		}
		int i = 0;
		while (i < usr.size()) {
			ExternalMolecularConstraint element = usr.get(i);
			if (element.getMolID() == molID || element.getMolID2() == molID)
				usr.remove(i);
			else
				i++;
		}
	}

	public ExternalMolecularConstraint createConstraint(int molID1, int atomID1, int molID2, int atomID2,
			double weight, double tolerance, PotentialType type) throws AlignmentException {

		if (molecules.size() == 0)
			throw new AlignmentException("No molecule is added.");

		// molID1 and molID2 index the list by position, while removeMolcule matches getMolID. The
		// two agree only while positions equal IDs.
		double[][] c1 = molecules.get(molID1).getCrd();
		double[][] c2 = molecules.get(molID2).getCrd();
		ExternalMolecularConstraint con;

		// Each atom index must lie in the range from 0 to below its molecule's atom count; for
		// example, 5 atoms allow 0 to 4.
		if (atomID1 < 0 || atomID1 >= c1.length) {
			System.err.println("at: " + atomID1 + " " + c1.length);
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");
		}

		if (atomID2 < 0 || atomID2 >= c2.length)
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");

		con = new ExternalMolecularConstraint(molID1, molID2, weight, tolerance, type);

		con.setE(molID1, atomID1, c1[atomID1]);
		con.setD(molID2, atomID2, c2[atomID2]);

		return con;

	}

	@SuppressWarnings("unchecked")
	public void addConstraint(int molID1, int atomID1, int molID2, int atomID2, double weight, double tolerance,
			PotentialType type) throws AlignmentException {
		ExternalMolecularConstraint con;
		con = createConstraint(molID1, atomID1, molID2, atomID2, weight, tolerance, type);
		usr.add(con);
	}

	public void addConstraint(ExternalMolecularConstraint con) {
		usr.add(con);
	}

	@Override
	void align() throws AlignmentException {
		if (molecules.size() < 2) {
			throw new AlignmentException("Molecule count must be bigger than 1");
		}

		TransRotArray trr = new TransRotArray<ExternalMolecularConstraint>(molecules, usr);
		GradientOptimization gr = new GradientOptimization(trr);

		gr.setGradientRMSLimit(gradientRMSlimit);
		gr.setMaxStepComponent(Math.PI / 6.0);
		gr.setUseStepCriteria(false);
		trr.setGr(gr);
		if (vis != null) {
			trr.setVis(vis);
		}
		try {
			gr.run();
			// An unconverged run that was not cancelled only marks the status. Optimizer errors
			// become AlignmentException.
			if (!trr.isCancelled() && !gr.isOptimizationConverged()) {
				statusOpt.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
			}
		} catch (GradientOptimization.GradientOptimizationException ex) {
			throw new AlignmentException(ex.getMessage());
		}
		statusOpt.setEnergy(trr.getFunctionValue());
	}

	void setVis(Visualizer vis) {
		this.vis = vis;
	}

	public void removeConstraintAt(int i) {
		usr.remove(i);
	}

	/**
	 * Unlike addMol(Molecule), this adds the prepared molecule without checking its status, and it
	 * keeps whatever ID the molecule already has.
	 */
	public StatusMol addMol(AlignmentMolecule am) throws AlignmentException {

		molecules.add(am);
		return am.getStatus();
	}

	@Override
	public StatusMol addMol(Molecule m) throws AlignmentException {
		return super.addMol(m);
	}

	public int getExternalConstraintCount() {
		return usr.size();
	}

}
