package beldetia.marvin.alignment;

/**
 * <p>Represents two points (two electrons in molecule pair constraints) in space
 * that are paired, and  one of them is static, while the other is modifiable.
 * Two children of this works with the original and the optimized molecules
 * respectively.
 * </p> 
 *
 */
abstract class ExternalLikeConstraint extends AssignedConstraint {

	/** square root of the weight (potential strength) */
	double weightSqrt;

	PotentialType potentialType;

	public ExternalLikeConstraint(int electronID, double weight,
			double tolerance, PotentialType potentialType) {
		super(electronID);
		changePot(weight, tolerance, potentialType);
		// Taken from the weight at construction only; a later changePot does not update it.
		weightSqrt = Math.sqrt(getWeight());
	}

	public void changePot(double weight, double tolerance,
			PotentialType potentialType) {
		this.potentialType = potentialType;
		// Any potential type not listed here leaves pot unchanged, which stays null if it was
		// never set.
		if (potentialType == PotentialType.QUADRATIC_POT) {
			pot = new QuadraticPotential(weight, tolerance, 0);
		} else if (potentialType == PotentialType.BOWL_POT) {
			pot = new ExternalHalfBowlPotential(weight, tolerance);
		} else if (potentialType == PotentialType.GAUSSIAN_POT) {
			pot = new GaussianPotentialOld(weight, tolerance);
		} else if (potentialType == PotentialType.GAUSSIAN_D_POT) {
			pot = new GaussianDouble(weight, tolerance);
		} else if (potentialType == PotentialType.EXP_POT) {
			pot = new ExpPotential(weight, tolerance ,0.0);
		}
	}

	/**
	 * Changes gauss potential to parabolic and vice versa
	 */
	public void changePot(PotentialType potentialType) {
		if (pot != null) {
			// The current weight and tolerance are kept across the switch. For a bowl potential
			// getTolerance returns the unscaled base value, so it is not scaled twice.
			changePot(pot.getWeight(), pot.getTolerance(), potentialType);
			return;
		}
		throw new UnsupportedOperationException("pot is null");
	}

	public double getWeightSqrt() {
		return weightSqrt;
	}

	public double getTolerance() {
		return pot.getTolerance();
	}

	/** Returns the molecular sequence number of the atom that this
	 * constraints is assigned for, or -1. If molID is -1
	 * returns the atom associated with (unique) molecule in this Constraint.
	 * @param molID molecular ID. It could be -1.
	 * @return atom sequence number, or -1;
	 */
	public abstract int getAssignedAtomSeq(int molID) ;


	public double getMSDComponent() {
		// The MSD contribution is the squared distance, not a potential energy.
		return getDistSQ();
	}

	public String toString() {
		return "ExternalConstraint tolerance: " + getTolerance() + " " + super.toString();
	}

	public PotentialType getPotentialType() {
		return potentialType;
	}

	public abstract double[] assignedCrd(int molID);

	public abstract double[] assignedCrdToOther(int molID);
}
