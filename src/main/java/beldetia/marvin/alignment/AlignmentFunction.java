/*
 * Objective that the gradient optimizer minimizes. Its value is the summed energy of the internal
 * and external constraint lists, plus ring and proximity constraints when present. Its variables
 * are the torsion angles of rotatable dihedrals. initVariables decides which dihedrals and
 * conformation constraints take part, calcAngles loads the current angles, and setVariables
 * rotates the dihedrals before energies are read again. The optimizer polls isCancelled, which
 * ends a run on user cancel, full constraint match, step limit or time limit, recording the reason
 * in statusOpt.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.calculations.AlignmentPlugin;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;

import java.util.BitSet;
import java.util.Vector;

/**
 * This function is made of different types of constraint. The sum of the constraint energies is the value of the function.
 */
abstract class AlignmentFunction<INT extends InternalLikeConstraint,EXT extends ExternalLikeConstraint> implements GradientOptimization.FunctionToMinimize {

    /**
     * One torsion angle per entry of rotatableDiheds, in the same order; it needs at least that
     * length before calcAngles or the numeric derivative run.
     */
    double[] variables;
	/**
	 * Same length and order as variables; getFunctionGradient overwrites it in place and returns
	 * this same array.
	 */
	double[] gradient;

	MoleculeList molecules;

	Visualizer vis;

    /**
     * Incremented once per gradient evaluation and compared with stepLimit in isCancelled.
     */
    int stepCount = 0;

    boolean useNumeric = false;

	boolean use180atRandomize;
    /**
     * When true, isCancelled stops as soon as every constraint matches.
     */
    boolean wishCancel;
	private boolean cancelled = false;
	int stepLimit;
	long startTime;
	double runTime;

    /**
     * Milliseconds measured from startTime; a negative value disables the limit.
     */
    private int timeLimit;


	AssignedConstraintList<INT> internals;
	AssignedConstraintList<EXT> externals;

	//Members for assignment of the results
	StatusOpt statusOpt;


	//Conformation constraints

	Vector<Dihedral> rotatableDiheds;
	/**
	 * initVariables sets these two lists together or leaves both null; both stay null only for a
	 * single rigid molecule.
	 */
	ConstraintList<RingConstraint> ringConstraints;
	ConstraintList<ProximityConstraint> proximityConstraints;


	/**
	 * Set by a progress-monitor cancel. isCancelled returns it when no other condition applies,
	 * and only resetCancel clears it.
	 */
	boolean cancelForced = false;

	/**
	 * IDs of molecules touched by at least one constraint; only these contribute dihedrals and
	 * conformation constraints.
	 */
	BitSet affectedMolecules;

	private MProgressMonitor progressMonitor;
	int progressBarCounter;
	private int countStart;

	private boolean allDihedralsRigid  = false;


	AlignmentFunction(MoleculeList molecules, AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, boolean wishCancel, int stepLimit, int timeLimit)
	{
		this.molecules = molecules;

		this.wishCancel = wishCancel;
		this.stepLimit = stepLimit;
		this.timeLimit = timeLimit;
		this.startTime = System.currentTimeMillis();

		this.internals = internals;
		this.externals = externals;
		this.statusOpt = new StatusOpt();

		affectedMolecules = new BitSet();
		for(InternalLikeConstraint il : internals)
			affectedMolecules.set(il.getMolID());
		// An external molecular constraint links two molecules, so both IDs are marked.
		for(ExternalLikeConstraint el : externals) {
			affectedMolecules.set(el.getMolID());
			if(el instanceof ExternalMolecularConstraint)
				affectedMolecules.set(((ExternalMolecularConstraint)el).getMolID2());
		}

	}


	public void setAllDihedralsRigid(boolean allDihedralsRigid) {
		this.allDihedralsRigid = allDihedralsRigid;
	}


    /* side effect */
	public boolean setVariables(double[] variables)
	{
		// Always reports success; a failed rotation throws instead.
		return this.rotateDihedrals(variables);
	}

	/**
	 * Applies the angles to the dihedrals in list order, then calls resetDist on the molecule list
	 * and both constraint lists after the geometry has changed.
	 */
	public boolean rotateDihedrals(double[] variables) {
		for (int cd = 0; cd < this.rotatableDiheds.size(); cd++) {
            Dihedral da = rotatableDiheds.get(cd);
            try {
                da.rotateTo(variables[cd]);
            } catch (MolGeom.LinearBondAngleException e) {
                System.err.println(da);
                // A linear bond angle leaves the torsion undefined. The dihedral is printed,
                // statusOpt is marked BUG and the error is rethrown unchecked, which stops the
                // optimizer.
                statusOpt.setStatus(StatusOpt.BUG);
                throw new UnsupportedOperationException(e.getMessage());
            }
		}
		this.resetDist();
		return true;
	}

	/**
	 * With allDihedralsRigid, both conformation lists are empty and no dihedral is variable. A
	 * single molecule uses its own lists when flexible and leaves them null when rigid. Several
	 * molecules merge the lists of flexible, affected molecules only. An empty molecule list
	 * throws.
	 */
	void initVariables()
	{

        this.rotatableDiheds = new Vector<Dihedral>();

        if (!this.allDihedralsRigid) {
            if (this.molecules.size() == 1) {

                if (!this.molecules.get(0).isRigid()) {
                    FlexibleMolecule mol = (FlexibleMolecule) this.molecules.get(0);
                    this.proximityConstraints = mol.getProximityConstraints();
                    this.ringConstraints = mol.getRingConstraints();
                }

            } else if (this.molecules.size() > 1) {
                this.proximityConstraints = new ConstraintList<ProximityConstraint>();
                this.ringConstraints = new ConstraintList<RingConstraint>();
                for (AlignmentMolecule mym : this.molecules) {

                    if (!mym.isRigid() && affectedMolecules.get(mym.getMolID())) {
                        FlexibleMolecule molecule = (FlexibleMolecule) mym;
                        proximityConstraints.addAll(molecule.getProximityConstraints());
                        ringConstraints.addAll(molecule.getRingConstraints());
                    }
                }
            } else throw new UnsupportedOperationException();



            //Gather all the rotatableDiheds of all the molecules.
            for (AlignmentMolecule mym : this.molecules) {

                // Takes dihedrals from affected molecules not flagged rigid as a whole, skipping
                // those marked keep-rigid; their order fixes the layout of variables and gradient.
                if (!mym.isRigidMol() && affectedMolecules.get(mym.getMolID())) {
                    Vector<Dihedral> diheds = ((FlexibleMolecule) mym).getRotatableDiheds();
                    for (Dihedral dihed : diheds) {
                        if (dihed.isKeepRigid()) continue;
                        this.rotatableDiheds.add(dihed);
                    }
                }
            }
        } else {
            proximityConstraints = new ConstraintList<ProximityConstraint>();
            ringConstraints = new ConstraintList<RingConstraint>();
        }
	}

	/**
	 * Reads each dihedral's current angle into variables at the same index; a linear bond angle
	 * marks BUG and throws, as in rotateDihedrals.
	 */
	void calcAngles()
	{
		for (int i = 0; i < this.rotatableDiheds.size(); i++)
        {
            Dihedral tmpd = rotatableDiheds.get(i);
            double angle = 0;
            try {
                angle = tmpd.getAngle();
                this.variables[i] = angle;
            } catch (MolGeom.LinearBondAngleException e) {
                statusOpt.setStatus(StatusOpt.BUG);
                throw new UnsupportedOperationException(e.getMessage());
            }
        }

	}


	private double getEnergyExternal()
	{
		return this.externals.getEnergy();
	}

	private double getEnergyInternal()
	{
		double total = this.internals.getEnergy();
		// Testing proximityConstraints covers ringConstraints too, since initVariables sets or
		// leaves null both together.
		if (this.proximityConstraints != null)
			total += this.proximityConstraints.getEnergy() + this.ringConstraints.getEnergy();
		return total;
	}

	double[] getNumericDerivateOfDihedrals() {
		return this.getNumericDerivateOfDihedrals(new double[variables.length]);
	}

	/**
	 * Central difference per angle with step 1e-5: grad = (f(x+d) - f(x-d)) / (2d). For f = x^2 at
	 * x = 1 this gives (1.0000200001 - 0.9999800001) / 0.00002 = 2. Each angle is restored and the
	 * dihedrals rotated back before the next one, so geometry and variables agree on return; grad
	 * needs room for every dihedral.
	 */
	double[] getNumericDerivateOfDihedrals(double[] grad) {

		double delta0 = 0.00001;

		for (int cd = 0; cd < this.rotatableDiheds.size(); cd++) {

			//Temporary store the old angle.
			double angle0 = variables[cd];

			// plus delta
			{
				variables[cd] += delta0;
				this.rotateDihedrals(variables);
				double f1 = this.getFunctionValue();

				// minus delta
				variables[cd] -= 2 * delta0;
				rotateDihedrals(variables);
				double f2 = this.getFunctionValue();
				grad[cd] = (f1 - f2) / (2 * delta0);
			}

			// set back to actual angle
			variables[cd] = angle0;
                rotateDihedrals(variables);
		}

		return grad;
	}

	/**
	 * Returns a zero matrix sized by variables; no second derivatives are computed.
	 */
	private double[][] getHessian() {

		double delta0 = 0.0000001;

		return new double[this.variables.length][this.variables.length];
   }

    /**
     * Reads the current geometry, so the dihedrals must already be rotated to the variables being
     * evaluated.
     */
    public double getFunctionValue() {

		return (this.getEnergyExternal() + this.getEnergyInternal());
	}

	/**
	 * Counts one step, refreshes the visualizer if set, and takes each entry from the matching
	 * dihedral's calcDerivate.
	 */
	public double[] getFunctionGradient() {
        this.stepCount++;
		if (this.vis != null) {
			this.vis.showSteps();

		}

        for (int i = 0; i < this.rotatableDiheds.size(); i++) {
            gradient[i] = rotatableDiheds.get(i).calcDerivate();
        }

		return gradient;
    }

	AssignedConstraintList<EXT> getExternals() {
		return externals;
	}

	AssignedConstraintList<INT> getInternals() {
		return internals;
	}

	ConstraintList<ProximityConstraint> getProximityConstraints() {
		return proximityConstraints;
	}

	ConstraintList<RingConstraint> getRingConstraints() {
		return ringConstraints;
	}

	Vector<Dihedral> getRotatableDiheds() {
		return rotatableDiheds;
	}

	public void print(String string) {

	}

    int getStepCount() {
		return stepCount;
	}

	void setStepCount(int i) {
		stepCount = i;
	}

	void setStartTime(long currentTimeMillis) {
		startTime = currentTimeMillis;
	}

	double getRunTime() {
		return runTime;
	}

	void setVis(Visualizer v) {
		vis = v;
	}

	public void print() {

	}

	public double[] getVariables() {
		return variables;
	}


	void resetDist() {

		this.molecules.resetMyDist();
		this.internals.resetDist();
		this.externals.resetDist();

	}

	/**
	 * Returns the asymmetry of the given matrix: the difference of each element and its transposed pair.
	 * @param hessi the matrix to check
	 */
	static double[][] checkHessian(double[][] hessi) {

		// The result is square with hessi's row count, so hessi must be square. Both cells of a
		// pair are written, and the later visit overwrites the earlier one: for [[1,2],[3,4]] both
		// off-diagonal cells end as 1, that is 3 - 2.
		double[][] check = new double[hessi.length][hessi.length];

		for (int ac1 = 0; ac1 < hessi.length; ac1++) {

			for (int ac2 = 0; ac2 < hessi[ac1].length; ac2++) {

				check[ac1][ac2] = hessi[ac1][ac2] - hessi[ac2][ac1];
				check[ac2][ac1] = check[ac1][ac2];

			}

		}


		return check;
	}

	/* For assigning the results */
	void calcMatch() {
		// Starts from MATCH and falls back to cleanMatch at the first unmatched constraint, so
		// empty lists count as a match.
		this.statusOpt.setStatus(StatusOpt.MATCH);


		for (AssignedConstraint ac : this.internals)
		{
			if(!ac.isMatch())
			{
				this.statusOpt.cleanMatch();
				return;
			}

		}

		for (AssignedConstraint ac : this.externals)
		{
			if(!ac.isMatch())
			{
				this.statusOpt.cleanMatch();
				return;
			}

		}

		return;
	}

	StatusOpt getStatusOpt() {
		return statusOpt;
	}


	/**
	 * Called by the optimization method. Encapsulates the user cancel, constraint match, step limit and time limit stop conditionals.
	 */
	public boolean isCancelled() {

		// Checks run in order: progress-monitor cancel, full match when wishCancel is set, step
		// limit, time limit, then any earlier forced cancel.
		if(this.progressMonitor != null)
		{
			this.progressBarCounter++;

			// The bar value grows by one per poll but is capped at countStart +
			// AlignmentPlugin.STEP_DEFAULT.
			if(this.progressBarCounter > this.countStart+AlignmentPlugin.STEP_DEFAULT) this.progressBarCounter = this.countStart+AlignmentPlugin.STEP_DEFAULT;

			this.progressMonitor.setProgressValue(this.progressBarCounter);

			if(this.progressMonitor.isCanceled())
			{
				cancelled = true;
				cancelForced = true;
				return cancelled;
			}
		}

		if (this.wishCancel) {
			this.calcMatch();
			// These lists can be null for a single rigid molecule; a missing list counts as a match.
			if(this.statusOpt.isMatch() && (this.ringConstraints == null || this.ringConstraints.isMatch())
					&& (this.proximityConstraints == null || this.proximityConstraints.isMatch()))
            {
					cancelled = true;
					return true;
                }
		}
		// Equality ends the run exactly at stepLimit; a stepLimit of -1 never matches, because
		// stepCount must exceed -1.
		if (this.stepCount > -1
				&& this.stepCount == stepLimit)
		{
			statusOpt.setStatus(StatusOpt.STEPCOUNT_LIMIT_REACHED);
			cancelled = true;
			return true;

		}

		// Refreshed on each poll that gets this far, so getRunTime reports the last check.
		this.runTime = System.currentTimeMillis() - this.startTime;

        if (this.timeLimit > -1&&this.runTime > this.timeLimit)
		{
			statusOpt.setStatus(StatusOpt.RUNTIME_LIMIT_REACHED);
			cancelled = true;
			return true;
        }


		// No limit was hit, so the result falls back to a forced cancel from an earlier
		// progress-monitor poll.
		cancelled = cancelForced;
		return cancelled;
	}

    /**
     * Clears both cancel flags and resets distance state so the function can serve another run.
     */
    void resetCancel() {
		cancelled = false;
		cancelForced = false;
		resetDist();
	}

	boolean wasCancelled() {
		return cancelled;
	}

    void setUseNumeric(boolean useNumeric) {
        this.useNumeric = useNumeric;
    }

	/**
	 * The bar counter restarts at countStart.
	 */
	public void setProgressMonitor(MProgressMonitor pm, int countStart) {
		this.progressMonitor = pm;

		this.countStart = countStart;
		this.progressBarCounter = countStart;
	}






}
