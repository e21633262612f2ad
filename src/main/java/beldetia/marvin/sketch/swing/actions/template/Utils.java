/*
 * Helpers that compare atoms and bonds by their chemistry rather than by identity.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

class Utils {

	
	private Utils() {}
	
	
	
	/**
	 * Equal when both are the same reference, including both null, or when both are non-null with
	 * matching charge, atomic number and radical.
	 */
	public static boolean equals(MolAtom atom0, MolAtom atom1) {
		return atom0 == atom1 || (atom0 != null && atom1 != null &&
				atom0.getCharge() == atom1.getCharge() &&
				atom0.getAtno() == atom1.getAtno() &&
				atom0.getRadical() == atom1.getRadical());
	}
	
	public static boolean equals(MolBond bond0, MolBond bond1) {
		// Requires identical flags and endpoints that match in either orientation.
		return bond0.getFlags() == bond1.getFlags() &&
				((equals(bond0.getAtom1(), bond1.getAtom1()) && equals(bond0.getAtom2(), bond1.getAtom2())) ||
				 (equals(bond0.getAtom2(), bond1.getAtom1())) && equals(bond0.getAtom1(), bond1.getAtom2()));
	}
	
	
}
