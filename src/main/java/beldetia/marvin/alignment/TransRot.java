package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.VectorUtil;
import beldetia.marvin.modelling.struc.MolGeom;

/**
 * This class has functions like setVariables() and getFunctionValue() which are required by the optimizer to minimize
 * distances between the aligned atoms which are belong to the fix geometry constraints
*/
/* PACKAGE */class TransRot<T extends ExternalLikeConstraint> implements GradientOptimization.FunctionToMinimize {
	private AlignmentMolecule al;
	private double[][] crd;
	/**
	 * Index of the first variable of this molecule in the optimizer's variable array.
	 */
	private int position = 0;
	/**
	 * In the line search the starting coordinates are stored.
	 */
	private double[][] crdLine;
	/**
	 * 3 for translation + 3 rotation 
	 */
	private double[] variablesAtLineSrchBegin;
	private double[] variablesForOptimizer;
	private double[] variablesCurrent;
	
	private double[][] tmp;
	
	GradientOptimization gr;
	/**
	 * Gradient of the distances.
	 */
	private double[] gradient;
	private AssignedConstraintList<T> constraints;

	private Visualizer vis;
	/**
	 * If currently the geometry matches
	 */
	private boolean match;
	
	/**
	 * Six degrees of freedom: translation x, y, z, then rotation angles about x, y, z, stored at
	 * position to position+5.
	 */
	public static final int DF = 6;
	private boolean wishCancel = true;
	/**
	 * Count of steps which are made from the initialization of this object. (step = function call)
	 */
	int stepCount = 0;
	private boolean useNumericDerivates = false;
	private boolean isInsideNumericGradient = false;
	
	/**
	 * allCoordinates and gradient are shared arrays, and this object touches only its six slots.
	 * setGr must be called before setVariables, which reads gr.
	 */
	public TransRot(AlignmentMolecule al, double[] allCoordinates, double[] gradient, AssignedConstraintList<T> constraints, int startPosition) {
		this.al = al;
		crd = al.getCrd();
		variablesAtLineSrchBegin = new double[DF];
		variablesCurrent = new double[DF];
		tmp = new double[4][3];
		this.gradient = gradient;
		this.constraints = constraints;
		position = startPosition;
		// Sets the translation variables to the centroid of the assigned atoms; the rotation
		// variables start at 0.
		calcCenter();
		variablesForOptimizer = allCoordinates;
		// Only the translation slots are written. The rotation slots must hold 0, or the first
		// setVariables rotates by whatever they contain.
		variablesForOptimizer[startPosition] = variablesCurrent[0];
		variablesForOptimizer[startPosition + 1] = variablesCurrent[1];
		variablesForOptimizer[startPosition + 2] = variablesCurrent[2];
		crdLine = MolGeom.arrayCopy(crd);
		for(int i = 0; i < DF; i++) {
			variablesAtLineSrchBegin[i] = variablesCurrent[i];
		}
	}

	public AlignmentMolecule getAl() {
		return al;
	}

	public void setGr(GradientOptimization gr) {
		this.gr = gr;
	}
	public double[] getVariables() {
		return variablesForOptimizer;
	}
	/**
	 * Returns the energy of the constraints.
	 * @return constraint energy
	 */
	public double getFunctionValue() {
		return constraints.getEnergy();
	}
	
	void setVis(Visualizer vis) {
		this.vis = vis;
	}
	
	private void resetDist() {
		constraints.resetDist();
	}
	
	
	
	public double[] getNumericDerivate() {
		return getNumericDerivate(new double[gradient.length]);
	}
			
	public double[] getNumericDerivate(double[] g) {
		// Makes setVariables skip line-search bookkeeping, so each probe moves from the current
		// state instead of the saved line-search start.
		isInsideNumericGradient = true;
		// Central difference (E(x+h) - E(x-h)) / 2h. E.g. E = x² at x = 1 gives (1.00020001 -
		// 0.99980001) / 0.0002 = 2.
		double tol = 0.0001;
		for(int i = position; i < position + DF; i++) {
			g[i] = 0.0;
			double s1 = variablesForOptimizer[i];
			variablesForOptimizer[i] = variablesForOptimizer[i] + tol;
			setVariables(variablesForOptimizer);

			double e1 = getFunctionValue();
			variablesForOptimizer[i] = s1 - tol;
			setVariables(variablesForOptimizer);
			double e2 = getFunctionValue();
			g[i] += (e1 - e2) / (2*tol);
			
			// Restores the exact value so the probes leave coordinates where they started.
			variablesForOptimizer[i] = s1;
			setVariables(variablesForOptimizer);
		}
		isInsideNumericGradient = false;
		return g;
	}

	void showSteps() {
		if(vis != null) {
			vis.showSteps();
		}
	}
	
	
	/**
	 * Calculates the analytical derivatives of the objective function and puts it into gradient. 
	 */
	public double[] getFunctionGradient() {
		showSteps();
		stepCount++;
		
		double diff[] = tmp[0]; //tmp(0,3)
		/*Direction of the different vectors are not relevant, only the shared axis is important,
		 so it does not matter in the torque, that the vector direction is in or out from the origin
		 that's why "diff" and "u" have same direcion*/
		double u[] = tmp[1]; 
		double l[] = tmp[2]; 
		double torque[] = tmp[3]; 
		/*
		 * gradient(Df) = {{0,...,0}}
		 */
		for(int i = position; i < position + DF; i++) {
			gradient[i] = 0.0;
		}
		for(int i = 0; i < constraints.size(); i++) {
			ExternalLikeConstraint c = constraints.get(i);
			if(!c.isAssignedToMolID(al.getMolID())){
				continue;
			}
			double energyDerivate = c.getEnergyDerivate();
			MolGeom.arrayCopy(c.assignedCrd(al.getMolID()), diff);
			//the direction vector of the distance is in assignedcrd - assignedcrdtoother
			MolGeom.substr(diff, c.assignedCrdToOther(al.getMolID()));
			double dist = c.getDist();
			// Coincident points have no direction; such a constraint contributes nothing and
			// avoids a division by zero.
			if(dist > 1e-10) {
				// diff becomes the unit direction from the other point to this one, so dE/dx =
				// dE/dd * unit vector.
				MolGeom.mul(diff, 1 / dist);
				gradient[position] += diff[0] * energyDerivate;
				gradient[position + 1] += diff[1] * energyDerivate;
				gradient[position + 2] += diff[2] * energyDerivate;
				
				c.getD();
				double[] asscrd = c.assignedCrd(al.getMolID());
				/*
				 * lever = position of the furthest point which is got into the constraint
				 * - rotational center
				 */
				l[0] = asscrd[0] - variablesCurrent[0];
				l[1] = asscrd[1] - variablesCurrent[1];
				l[2] = asscrd[2] - variablesCurrent[2];

				/*
				 * torque = u (cross product) lever, for each unit axis u
				 */

				u[0] = 1;
				u[1] = 0;
				u[2] = 0;
				// u × l is the velocity of the atom under unit rotation about u through the
				// center. E.g. u = x and l = (0,1,0) give (0,0,1).
				MolGeom.getVector3D(u, l, torque); 
				/*
				 * Translate energyDerivate into rotational direction
				 * E=f(r(alfa)) --> dE/dalfa = dE/dr * dr/dalfa
				 */
				gradient[position + 3] += VectorUtil.dot(diff, torque) * energyDerivate;
				
				u[0] = 0;
				u[1] = 1;
				u[2] = 0;
				MolGeom.getVector3D(u, l, torque);
				gradient[position + 4] += VectorUtil.dot(diff, torque) * energyDerivate;
				u[0] = 0;
				u[1] = 0;
				u[2] = 1;
				MolGeom.getVector3D(u, l, torque);
				gradient[position + 5] += VectorUtil.dot(diff, torque) * energyDerivate;
			}
		}
		
		return gradient;
	}
	
	public void setUseNumericDerivates(boolean useNumericDerivates) {
		this.useNumericDerivates = useNumericDerivates;
	}
	
	/**
	 * Sets the variables which are given by the optimizer.
	 * At the start of a line search the current state is saved, inside a line search
	 * it jumps back to the saved begin point.
	 * Then it translates and rotates the current crd to the given one.
	 */
	public boolean setVariables(double[] vars) {
		/*
		 * a new lineSearch is starting. otherwise its in a lineSearch by numericDerivatesGeneration
		 */
		if(!isInsideNumericGradient) {
			// Zero inner steps marks the first evaluation of a line search, so the begin state is
			// saved. Later trial points restore it and move from there.
			if(gr.getNumberOfInnerSteps() == 0) {
				MolGeom.arrayCopy(crd, crdLine);
				for(int i = 0; i < DF; i++) {
					variablesAtLineSrchBegin[i] = variablesCurrent[i];
				}
			}
			else {
				for(int i = 0; i < DF; i++) {
					variablesCurrent[i] = variablesAtLineSrchBegin[i];
				}
				MolGeom.arrayCopy(crdLine, crd);
			}
		}
		// vars hold absolute values, applied as differences. E.g. current x 1.0 and requested 1.5
		// shift every atom by +0.5.
		double xt = vars[position] - variablesCurrent[0];
		double yt = vars[position + 1] - variablesCurrent[1];
		double zt = vars[position + 2] - variablesCurrent[2];
		
		for(int i = 0; i < crd.length; i++) {
			crd[i][0] += xt;
			crd[i][1] += yt;
			crd[i][2] += zt;
		}
		variablesCurrent[0] = vars[position];
		variablesCurrent[1] = vars[position + 1];
		variablesCurrent[2] = vars[position + 2];
		
		double xr = vars[position + 3] - variablesCurrent[3];
		double yr = vars[position + 4] - variablesCurrent[4];
		double zr = vars[position + 5] - variablesCurrent[5];
		
		// Rotation is about the already translated center, so translation must come first.
		MolGeom.rot(crd, xr, yr, zr, variablesCurrent[0], variablesCurrent[1], variablesCurrent[2]);
		
		variablesCurrent[3] = vars[position + 3];
		variablesCurrent[4] = vars[position + 4];
		variablesCurrent[5] = vars[position + 5];
		
		/*
		 * We reset the minimumDistances because it is relative to current crd
		 * which is removed.
		 */
		resetDist();
		return true;
	}
	/**
	 * calculates the center which is the origin of the rotation axises,
	 * as the average of the atoms assigned to constraints.
	 */
	void calcCenter() {
		variablesCurrent[0] = 0.0;
		variablesCurrent[1] = 0.0;
		variablesCurrent[2] = 0.0;
		
		int as;
		int atomnum = 0;
		for(int i = 0; i < constraints.size(); i++) {
			as = constraints.get(i).getAssignedAtomSeq(al.getMolID());
			if(as == -1) { //-1 represents that there is no assignedAtom in the molecule
				continue;
			}
			variablesCurrent[0] += crd[as][0];
			variablesCurrent[1] += crd[as][1];
			variablesCurrent[2] += crd[as][2];
			atomnum++;
		}
		// With no assigned atom atomnum is 0, and the center becomes NaN.
		variablesCurrent[0] /= atomnum;
		variablesCurrent[1] /= atomnum;
		variablesCurrent[2] /= atomnum;
		
	}
	public void print() {
	}
	public void print(String s) {
	}
	private double[][] getHessian() {
		
		double h = 0.00001;
		double[][] hessian = new double[variablesForOptimizer.length][variablesForOptimizer.length];
		double[] g1 = new double[variablesForOptimizer.length];
		double[] g2 = new double[variablesForOptimizer.length];
		calcCenter();
		
		double[][] crdTmp = MolGeom.arrayCopy(crd);
		
		for(int i = 0; i < variablesForOptimizer.length; i++) {
			double s = variablesForOptimizer[i];
			variablesForOptimizer[i] = variablesForOptimizer[i] + h;
			setVariables(variablesForOptimizer);
			MolGeom.arrayCopy(getNumericDerivate(), g1);
			variablesForOptimizer[i] = s - h;
			setVariables(variablesForOptimizer);
			MolGeom.arrayCopy(getNumericDerivate(), g2);
			
			variablesForOptimizer[i] = s;
			setVariables(variablesForOptimizer);
			for(int j = 0; j < hessian.length; j++) {
				hessian[i][j] = (g1[j] - g2[j]) / (2 * h);
			}
		}
		return hessian;
	}

	public boolean isCancelled() {
		// With wishCancel, the default, the optimizer stops as soon as the constraints match; the
		// result is cached for isMatch.
		if(wishCancel) {
			match = constraints.isMatch();
			return match;
		}
		return false;
	}
	
	/**
	 * If minimization is stopped by the 'isMatch()' function.
	 * @return true if the constraints matched at the last cancel check
	 */
	public boolean isMatch() {
		// Stays false until isCancelled has run with wishCancel on.
		return match;
	}

	public void setWishCancel(boolean wishCancel) {
		this.wishCancel = wishCancel;
	}

	
	
}
