/*
 * Flags bonds of a 2D drawing whose angles to neighbouring bonds are off from an allowed set. For
 * a bond leaving a ring atom that has two other ring bonds, check compares the exocyclic angles
 * with each other. Otherwise it compares each angle with a neighbouring bond against a static list
 * chosen by bond order and by the shared atom's bond count. calculateCosAFromSkalarMul supplies
 * cosines from x and y coordinates, and find matches values within 0.02, removing the match when
 * asked.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks for unreasonable bond angles. 
 */
public class BondAngleChecker extends BondChecker {
	
	/**
	 * Allowed angles are in radians and are matched within 0.02; they are filled once in the
	 * static block and shared by all instances.
	 */
	private static List<Double> allowedAngles; //count = 1
	private static List<Double> allowedAnglesForDoubleBond; //count = 3
	private static List<Double> allowedAnglesForTripleBond; //count = 1
	private static List<Double> allowedAnglesForNodeWith3Bonds; //count = 1
	private static List<Double> allowedAnglesForNodeWith4Bonds; //count = 4
	
	static {
		allowedAngles = new ArrayList<Double>();
		allowedAnglesForNodeWith3Bonds = new ArrayList<Double>();
		allowedAnglesForNodeWith4Bonds = new ArrayList<Double>();
		allowedAnglesForDoubleBond = new ArrayList<Double>();
		allowedAnglesForTripleBond = new ArrayList<Double>();
		allowedAngles.add(Math.PI * 2 / 3);
		allowedAnglesForNodeWith3Bonds.add(Math.PI * 2 / 3);
		allowedAnglesForNodeWith4Bonds.add(Math.PI);
		allowedAnglesForNodeWith4Bonds.add(Math.PI / 2);
		allowedAnglesForNodeWith4Bonds.add(Math.PI / 3);
		allowedAnglesForNodeWith4Bonds.add(Math.PI * 2 / 3);
		allowedAnglesForDoubleBond.add(Math.PI);
		allowedAnglesForDoubleBond.add(Math.PI / 2);
		allowedAnglesForDoubleBond.add(Math.PI * 2 / 3);
		allowedAnglesForTripleBond.add(Math.PI);
	}
	
	/**
	 * Creates a new instance of BondAngleChecker
	 */
	public BondAngleChecker() {
		super(StructureCheckerErrorType.BOND_ANGLE);
	}
	
	/**
	 * @see beldetia.checkers.StructureChecker#check(Molecule)
	 */
	protected StructureCheckerResult check1(Molecule mol) {
		//if molecule is 3D do nothing
		if (mol.getDim() == 3) {
			// Angles are computed from x and y only, so 3D molecules are skipped.
			return null;
		}
		return super.check1(mol);
	}

	protected boolean check(Molecule mol, MolBond bond) {
		//ring bonds and bonds of type 9 are not checked
		if (mol.isRingBond(mol.indexOf(bond)) || bond.getType() == MolBond.COORDINATION) {
			return false;
		}
		MolAtom node = null;
		if (bond.getAtom1().getBondCount() == 4) {
			node = bond.getAtom1();
		} else
		if (bond.getAtom2().getBondCount() == 4) {
			node = bond.getAtom2();
		}
		// Four-bond ring atom case (atom1 wins if both qualify): the checked bond is one of its
		// two non-ring bonds, and the other one becomes terminalBond.
		if (node != null && checkForRingWithTwoTerminalBonds(mol, bond, node)) {
			
			//find the only terminal bond
			MolBond terminalBond = null; 
			List<Double> usedAngles = new ArrayList<Double>();
			for (int j = 0; j < node.getBondCount(); j++) {
				MolBond otherBond = node.getBond(j);
				// usedAngles collects the cosines between the checked bond and each ring bond at
				// the node.
				if (otherBond != bond && !mol.isRingBond(mol.indexOf(otherBond))) {
					terminalBond = otherBond;
				} else
					if (otherBond != bond)
				{
					usedAngles.add(calculateCosAFromSkalarMul(bond, otherBond));
				}
			}
			// Each ring-bond cosine seen from terminalBond must match and consume one cosine seen
			// from the checked bond, so the two exocyclic bonds must sit symmetrically; this
			// branch returns without reaching the general test.
			for (int j = 0; j < node.getBondCount(); j++) {
				MolBond otherBond = node.getBond(j);
				double a = calculateCosAFromSkalarMul(terminalBond, otherBond);

				if ((terminalBond != otherBond && mol.isRingBond(mol.indexOf(otherBond))
						&& !find(a, usedAngles, true))) {
					return true;
				}
			}
			return false;
		} else {
			node = null;
			if (bond.getAtom1().getBondCount() == 3) {
				node = bond.getAtom1();
			} else
			if (bond.getAtom2().getBondCount() == 3) {
				node = bond.getAtom2();
			}
			// Three-bond ring atom case, with the checked bond outside the ring.
			if (node != null && checkForRingWithOneTerminalBond(mol, bond, node)) {
				List<Double> usedAngles = new ArrayList<Double>();
				for (int j = 0; j < node.getBondCount(); j++) {
					MolBond otherBond = node.getBond(j);
					if (bond != otherBond) {
						double a = calculateCosAFromSkalarMul(bond, otherBond);
						// Example: cosines -0.5 and -0.5 cancel and leave the list empty, so the
						// general test follows; -0.5 and -0.6 stay as two entries, and the bond is
						// flagged because it does not bisect the ring angle.
						if (!find(a, usedAngles, true)) {
							usedAngles.add(a);
						}
					}
				}
				if (!usedAngles.isEmpty()) {
					return true;
				}
			}
		}
		// General test: each bond listed as a neighbour is compared with the checked bond, and the
		// first bad angle flags it.
		List<MolBond> neighbourBonds = StructureCheckerHelper.createNeighbourBonds(mol, bond);
		for (int j = 0; j < mol.getBondCount(); j++) {
			MolBond otherBond = mol.getBond(j);
			if (bond != otherBond && neighbourBonds.contains(otherBond)) {
				if (badAngle(bond, otherBond)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts ring bonds at the node other than the checked bond and gives true for exactly two.
	 */
	private boolean checkForRingWithOneTerminalBond(Molecule mol, MolBond bond, MolAtom node) {
		int otherRingBondCount = 0;
		for (int j = 0; j < node.getBondCount(); j++) {
			MolBond otherBond = node.getBond(j);
			if (bond != otherBond && mol.isRingBond(mol.indexOf(otherBond))) {
				otherRingBondCount++;
			}
		}
		return otherRingBondCount == 2;
	}

	private boolean checkForRingWithTwoTerminalBonds(Molecule mol, MolBond bond, MolAtom node) {
		int otherRingBondCount = 0;
		for (int j = 0; j < node.getBondCount(); j++) {
			MolBond otherBond = node.getBond(j);
			if (otherBond != bond && mol.isRingBond(mol.indexOf(otherBond))) {
				otherRingBondCount++;
			}
		}
		return otherRingBondCount == 2;
	}

	/**
	 * Returns the index of the first SSSR ring whose bond list holds the bond, or -1 when the bond
	 * is in none.
	 */
	public static int getRingIndex(Molecule mol, MolBond bond) {
		int bondIndex = mol.indexOf(bond);
		int[][] sssrBonds = mol.getSSSRBonds();

		for (int i = 0; i < sssrBonds.length; i++) {
			int[] bonds = sssrBonds[i];
			for (int j = 0; j < bonds.length; j++) {
				if (bonds[j] == bondIndex) {
					return i;
				}
			}
		}
		return -1;
	}

	private boolean badAngle(MolBond bond1, MolBond bond2) {

		double a = calculateCosAFromSkalarMul(bond1, bond2);
		List<Double> angles = getAllowedAngles(bond1, bond2);
		// The cosine is clamped to [-1, 1] because rounding can push it just outside, where
		// Math.acos returns NaN and would match nothing.
		return !find(Math.acos(Math.max(Math.min(a, 1.0), -1.0)), angles, false);//arc cos
	}

	private List<Double> getAllowedAngles(MolBond bond1, MolBond bond2) {
		// Triple takes precedence over double; for two single bonds the list depends on the shared
		// atom's bond count, for example three bonds allow only 2π/3.
		if (bond1.getType() == MolBond.TRIPLE || bond2.getType() == MolBond.TRIPLE) {
			return allowedAnglesForTripleBond;
		} else if (bond1.getType() == MolBond.DOUBLE || bond2.getType() == MolBond.DOUBLE) {
			return allowedAnglesForDoubleBond;
		} else {
			MolAtom node;
			// The shared atom is bond1's first atom if bond2 touches it, otherwise bond1's second
			// atom.
			if (bond1.getAtom1() == bond2.getAtom1() ||
					bond1.getAtom1() == bond2.getAtom2()) {
				node = bond1.getAtom1();
			} else {
				node = bond1.getAtom2();
			}
			int count = node.getBondCount();
			if (count == 3)
				return allowedAnglesForNodeWith3Bonds;
			else if (count == 4)
				return allowedAnglesForNodeWith4Bonds;
			else
				return allowedAngles;
		}
	}

	/**
	 * Returns the cosine of the angle between two bonds: the dot product of vectors pointing away
	 * from their shared atom, divided by both lengths. Example: A(0,0)-B(1,0) and A(0,0)-C(0,1)
	 * share A, the dot product is 0, so the cosine is 0, a right angle. Bonds with no shared atom
	 * give 0.
	 */
	private double calculateCosAFromSkalarMul(MolBond b1, MolBond b2) {
		double a1 = 0.0;
		if (b1.getAtom1() == b2.getAtom1()) {
			a1 = (b1.getAtom2().getX() - b1.getAtom1().getX())
					* (b2.getAtom2().getX() - b2.getAtom1().getX()) +
					(b1.getAtom2().getY() - b1.getAtom1().getY())
					* (b2.getAtom2().getY() - b2.getAtom1().getY());
		} else if (b1.getAtom2() == b2.getAtom1()) {
			a1 = (b1.getAtom1().getX() - b1.getAtom2().getX())
					* (b2.getAtom2().getX() - b2.getAtom1().getX()) +
					(b1.getAtom1().getY() - b1.getAtom2().getY())
					* (b2.getAtom2().getY() - b2.getAtom1().getY());
		} else if (b1.getAtom1() == b2.getAtom2()) {
			a1 = (b1.getAtom2().getX() - b1.getAtom1().getX())
					* (b2.getAtom1().getX() - b2.getAtom2().getX()) +
					(b1.getAtom2().getY() - b1.getAtom1().getY())
					* (b2.getAtom1().getY() - b2.getAtom2().getY());
		} else if (b1.getAtom2() == b2.getAtom2()) {
			a1 = (b1.getAtom1().getX() - b1.getAtom2().getX())
					* (b2.getAtom1().getX() - b2.getAtom2().getX()) +
					(b1.getAtom1().getY() - b1.getAtom2().getY())
					* (b2.getAtom1().getY() - b2.getAtom2().getY());
		}
		double a2 = b1.getLength();
		double a3 = b2.getLength();
		return a1 / a2 / a3;
	}

	/**
	 * Linear scan; with reomve set, the matched value is taken out of the list so it cannot match
	 * twice, and the method returns at once so the iterator is not used after the removal.
	 */
	private boolean find(double i, List<Double> list, boolean reomve) {
		for (Iterator<Double> it = list.iterator(); it.hasNext();) {
			double d = it.next();
			if (Math.abs(i - d) < 0.02) {
				if (reomve) {
					list.remove(d);
				}
				return true;
			}

		}
		return false;
	}
	
}
