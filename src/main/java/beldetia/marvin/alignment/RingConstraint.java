package beldetia.marvin.alignment;

/**
 * This class represents a constraint based on a distance of the ring centers.
 */
class RingConstraint extends OwnConstraint {
	private int ringId;
	
	public RingConstraint(double dist0, double k, int ringId) {
		this.ringId = ringId;
		// getDist0 and setWeight cast pot to QuadraticPotential, so pot must keep that type.
		pot = new QuadraticPotential(dist0, 0.01, k);
	}
	/**
	 * Return with the id of the ring to which the constraint is based on
	 * @return ring id
	 */
	public int getRingId() {
		return ringId;
	}
	
	public String toString() {
		return "Ring" + super.toString() + " Dist0: " + df.format(getDist0()) + " RingID: " + ringId;
	}
	/**
	 * The desired distance
	 * @return distance in angstrom
	 */
	public double getDist0() {
		// The desired distance is the r0 of the quadratic potential given as dist0 in the
		// constructor.
		return ((QuadraticPotential)pot).getR0();
	}
	/**
	 * Set the prefactor of the harmonic potential
	 * @param k prefactor
	 */
	public void setWeight(double k) {
		((QuadraticPotential)pot).setWeight(k);
	}
}
