/*
 * Constraint bound to one molecule ID whose energy and derivative read zero while ring disabling
 * is on; subclasses supply their MSD share and whether an atom is assigned.
 */
package beldetia.marvin.alignment;

abstract class AssignedConstraint extends Constraint {
	/**
	 * When set, the constraint contributes no energy.
	 **/
	boolean disabledByRing = false;

	// -------------- fields ----------------
	int molID;

	// -------------- constr ----------------
	public AssignedConstraint(int molID) {
		this.molID = molID;
	}

	// -------------- get -------------------
	public int getMolID() {
		return molID;
	}

	abstract public double getMSDComponent();

	@Override
	public double getEnergy() {
		// Zeroing both energy and derivative means a ring-disabled constraint neither adds to the
		// total nor pulls on the coordinates.
		if (isDisabledByRing()) {
			return 0;
		} else {
			return super.getEnergy();
		}
	}

	@Override
	public double getEnergyDerivate() {
		if (isDisabledByRing()) {
			return 0;
		} else {
			return super.getEnergyDerivate();
		}
	}

	public boolean isDisabledByRing() {
		return disabledByRing;
	}

	public void setDisabledByRing(boolean b) {
		disabledByRing = b;
	}

	// -------------- is --------------------
	public boolean isAssignedToMolID(int molID) {
		return molID == this.molID;
	}

	abstract public boolean isAssignedToAtom();
}
