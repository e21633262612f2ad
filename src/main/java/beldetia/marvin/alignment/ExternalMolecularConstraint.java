package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * <p> Constraint that is set up between two molecules in the alignment scheme.
 * This is just like any internal Constraint applied here inside a single
 * separate molecule, but with two properties when actual atoms are not known:
 * </p>
 * <ul>
 * <li> It has a second molecule. This is set to the second molecule when they
 * join. </li>
 * <li> Second atoms in each molecule (atomD and atomE) is included, but wont
 * be set up until these atoms are determined explicitly, which is actually the
 * vectors, d and e. </li>
 * <li> There could be no actual atoms associated with the molecules, only
 * vectors. Prior atoms are needed, if the coordinates of which one wants to
 * move, or result in a new conformer when atoms are mapped/re-mapped to the
 * particular constraint (with new (d,e) vectors). There might stay an
 * approximately assigned atom, that acts as proximal electron to the assigned
 * vector (d or e). </li>
 * <li> Class name has misleading post-fix: Externally stored internal constraints
 * belong as well to this object as molecule to molecule constraints. </li>
 * </ul>
 *
 *
 */
class ExternalMolecularConstraint extends ExternalLikeConstraint {
	/*
	 * status modifies the energy function
	 */
	public static final int CHANGED_BY_PROXIMITY = 0;
	/**
	 * Created by orientation when two (parts of) molecules are adjacent.
	 */
	public static final int ADDED_BY_ORIENTATION = 1;
	/**
	 * Created by the user, or he changed proximity status and this is so
	 * other.
	 */
	public static final int ADDED_BY_USER = 2;

	public static final int ENABLED_GAUSS = 3;

	public static final int DISABLED_GAUSS = 4;

	/**
	 * Second molecule's ID number assigned to this Constraint. More otherMol
	 * associated with molecule molIDE. If molID2 == -1, it is ignored and only
	 * describes a potential assigned to molIDD.
	 */
	int molID2 = -1;

	/** Atom sequence number related to electron D (in molecule molID) */
	int atomD = -1;

	/** Atom sequence number related to electron E (in molecule molID2) */
	int atomE = -1;

	/**
	 * Status that changes the potential that was originally set up, but there
	 * is no reason to erase this, since it should be reconstructed after e.g.
	 * tryMapping.
	 */
	int status = ENABLED_GAUSS;

	/**
	 * Creates a new constraint.
	 */
	public ExternalMolecularConstraint(int molIDD, int molIDE, double weight,
			double tolerance, PotentialType potentialType) {
		// The first molecule ID is passed to the super constructor as the electron ID, which
		// becomes molID.
		super(molIDD, weight, tolerance, potentialType);
		molID2 = molIDE;
	}

	/**
	 * Sets the coordinates of atom in molID related to D electron; atom is
	 * associated with this constraint. x, y and z coordinates are given.
	 * 
	 * @param molIDD
	 *            molecule ID to which electron D belongs
	 * @param crd
	 *            coordinates x, y, z of the electron D
	 * @param atomD
	 *            atom number associated with the electrons D and E.
	 */
	public void setD(int molIDD, int atomD, double[] crd) {
		d = crd;
		// Setting D also replaces molID, so later lookups by molecule ID follow the most recent
		// setD.
		molID = molIDD;
		this.atomD = atomD;
	}

	/**
	 * Sets the coordinates of atom molID2 related to E electron; atom is
	 * associated with this constraint. x, y and z coordinates are given.
	 * 
	 * @param molIDE
	 *            other molecule ID to which electron E belongs
	 * @param crd
	 *            coordinates x, y, z of the electron E
	 * @param atomE
	 *            atom number associated with the electrons D and E.
	 */
	public void setE(int molIDE, int atomE, double[] crd) {
		e = crd;
		molID2 = molIDE;
		this.atomE = atomE;
	}

	public boolean isAssignedToMolID(int molID) {
		return molID == this.molID || molID == molID2;
	}

	public int getAssignedAtomSeq(int molID) {
		// molID2 is tested first, so if both molecule IDs are equal atomE is returned.
		if (molID2 == molID) {
			return atomE;
		} else if (molID == this.molID) {
			return atomD;
		}
		return -1;
	}

	public int getMolID2() {
		return molID2;
	}

	public double[] assignedCrdToOther(int molID) {
		// Returns the partner's coordinates: e for molID, d for molID2, null for any other ID.
		if (molID == this.molID) {
			return e;
		} else if (molID == molID2) {
			return d;
		}
		return null;
	}

	/**
	 * @return coordinates of the electron attached to molID, or null.
	 */

	public double[] assignedCrd(int molID) {
		if (molID == this.molID) {
			return d;
		} else if (molID == molID2) {
			return e;
		}
		return null;
	}

	public String toString() {
		// Shown atom numbers are 1-based, so an unassigned -1 is printed as 0.
		int ia = 1; // MolData starts with atom 0.
		return (atomD + ia) + " " + (atomE + ia) + " " + potentialType + " status:" + status;
	}

	public boolean isAssignedToAtom() {
		// True only after both setD and setE have supplied real atoms.
		return atomD != -1 && atomE != -1;
	}

	public double[] calcCenter() {
		double[] d2 = new double[3];
		double ed = MolGeom.getLength(e);
		double dd = MolGeom.getLength(d);
		double[] _e = e;
		double[] _d = d;
		// The shorter vector is always put in _e, but the midpoint is symmetric, so the swap does
		// not change the result.
		if (ed > dd) {
			_e = d;
			_d = e;
		}
		d2[0] = (_d[0] + _e[0]) / 2.0;
		d2[1] = (_d[1] + _e[1]) / 2.0;
		d2[2] = (_d[2] + _e[2]) / 2.0;
		return d2;
	}

	public double getValue(double[] t) {
		double[] d2 = calcCenter();
		double v = Math.sqrt((t[0] - d2[0]) * (t[0] - d2[0]) + (t[1] - d2[1])
				* (t[1] - d2[1]) + (t[2] - d2[2]) * (t[2] - d2[2]));
		// Works only when pot is a GaussianDouble; any other potential type throws
		// ClassCastException.
		return ((GaussianDouble) pot).getDensityValue(v, getDist());
	}

	public double getEnergy() {
		// A disabled constraint adds neither energy nor gradient, but it keeps its potential so it
		// can be enabled again.
		if (status != DISABLED_GAUSS) {
			return super.getEnergy();
		}
		return 0;
	}

	public double getEnergyDerivate() {
		if (status != DISABLED_GAUSS) {
			return super.getEnergyDerivate();
		}
		return 0;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
