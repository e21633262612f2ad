package beldetia.marvin.alignment;

/**
 * <p>Half bond constraint for molecules that will modify the potential 
 * function attached to the constraint. Resulting in that once the
 * constraint is satisfied via relative position of electrons involved
 * the half bond energy dips below zero.
 * </p> 
 *
 * 
 */
class ExternalHalfBowlPotential extends BowlFunction implements PotentialFunction {

	/** Radius scale factor */
	public static final double EXTERNAL_RADIUS_SCALE = 0.9;

	/** Tolerance of a match	 */
	private double tolerance;

	/**
	 * Creates a new half bowl potential for molecule to molecule constraint.
	 * @param weight the strength of the potential
	 * @param baseTolerance Tolerance value from which the actual could be derived when necessary
	 */
	public ExternalHalfBowlPotential(double weight, double baseTolerance){
		super(weight, weight/2.0);
		// The stored tolerance is the scaled one, 0.9 times the base; e.g. base 1.0 stores 0.9.
		tolerance = baseTolerance * EXTERNAL_RADIUS_SCALE;
	}

	public double getFunctionValue(double x) {
		return function(x, tolerance, true);
	}

	public double getFunctionDerivate(double x) {
		return functionDeriv(x, tolerance, true);
	}

	public double getTolerance() {
		// Undoes the 0.9 scale, so callers get the base tolerance back, e.g. 0.9 becomes 1.0.
		return tolerance/EXTERNAL_RADIUS_SCALE;
	}

	public boolean isMatch(double dist) {
		// Matching uses the unscaled base tolerance, not the scaled one the bowl shape uses.
		return dist < getTolerance();
	}	

}
