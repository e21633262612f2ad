package beldetia.marvin.alignment;

/**
 * <p>Potential function of an exponential shape.</p>
 * 
 *
 */
class ExpPotential implements PotentialFunction {

	/** Center of the potenial field */
	double r0;

	/** Weight factor of the function.
	 * Method getFunctionValue(dist) returns exactly the weight
	 * value when dist is infinite */
	double weight;
	
	/** Tolerance of a match */
	double tolerance;

	
	public ExpPotential(double weight, double tolerance, double r0) {
		this.r0 = r0;
		this.weight = weight;
		this.tolerance = tolerance;
	}
	
	public double getFunctionValue(double dist) {
		// Zero at dist 0 and rising towards weight as dist grows; with tolerance 1 and dist 1 the
		// value is about 0.632*weight. r0 is not used here.
		return weight-Math.exp(-dist/tolerance)*weight;
	}

	public double getFunctionDerivate(double dist) {
		// Derivative of the value above; a zero tolerance divides by zero.
		return Math.exp(-dist/tolerance)*weight/tolerance;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setR0(double r0) {
		this.r0 = r0;
	}

	public double getWeight() {
		return weight;
	}

	public double getR0() {
		return r0;
	}

	public double getTolerance() {
		return tolerance;
	}

	public boolean isMatch(double dist) {
		// Unlike the value function, matching is measured from r0.
		return Math.abs(dist-r0) < tolerance;	
	}


}
