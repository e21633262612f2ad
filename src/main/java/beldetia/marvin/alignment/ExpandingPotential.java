package beldetia.marvin.alignment;

/**
 * <p>Potential function that can be used when proximity scheme is changed, and
 * atoms of the molecules would  be necessary to be pushed away from origo.</p>
 * 
 */
class ExpandingPotential implements PotentialFunction {
	
	double weight;

	public ExpandingPotential(double weight) {
		this.weight = weight;
	}

	public double getFunctionValue(double dist) {
		// Linear and negative for positive weight, so the energy keeps falling as dist grows,
		// which drives atoms outwards.
		return -dist*weight;
	}

	public double getFunctionDerivate(double dist) {
		return -weight;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getTolerance() {
		return 0;
	}

	public boolean isMatch(double dist) {
		// Never reports a match, and getTolerance returns 0.
		return false;
	}

	public String toString() {
		return "Expaning pot. w: " + weight;
	}

}
