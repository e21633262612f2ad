/*
 * Moves molecule 0 toward its user constraints by gradient optimization over a six-component
 * variable vector that TransRot evaluates together with its gradient.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

class RigidMolConstrOpt extends RigidMolConstr {

	private double[] variableLine = new double[6];
	private double[] variableSafe = new double[6];
	private double[] variables = new double[6];
	private double[] gradient = new double[6];
	private double gradientRMSlimit = 0.00001;
	private Visualizer vis;
	private boolean wishCancel = false;

	public RigidMolConstrOpt() {
		super();
	}

	@Override
	void align() throws AlignmentException {
		// Every vector is zeroed, so each call starts from zero rather than from the previous
		// result.
		for (int i = 0; i < 6; i++) {
			variables[i] = 0;
			variableSafe[i] = 0;
			variableLine[i] = 0;
			gradient[i] = 0;
		}

		TransRot trr = new TransRot<ExternalUserConstraint>(getMolecule(0), variables, gradient, usr, 0);

		if (vis != null)
			trr.setVis(vis);
		trr.setWishCancel(wishCancel);
		GradientOptimization gr = new GradientOptimization(trr);
		gr.setGradientRMSLimit(gradientRMSlimit);
		// Step components are capped at pi/6, and with step criteria off only the gradient RMS
		// limit decides convergence.
		gr.setMaxStepComponent(Math.PI / 6.0);
		gr.setUseStepCriteria(false);
		trr.setGr(gr);
		try {
			gr.run();
			// A run that ends unconverged without being cancelled only sets a status. Optimizer
			// errors are rethrown as AlignmentException.
			if (!trr.isCancelled() && !gr.isOptimizationConverged()) {
				statusOpt.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
			}
		} catch (GradientOptimization.GradientOptimizationException ex) {
			throw new AlignmentException(ex.getMessage());
		}
	}

	void setVis(Visualizer vis) {
		this.vis = vis;
	}

	public void setWishCancel(boolean wishCancel) {
		this.wishCancel = wishCancel;
	}

}
