package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * Lone pair display rules of the painter.
 */
public class LonePairPainter {

	/**
	 * Whether the charge of an atom is written as a label.
	 *
	 * @param atom the atom
	 * @return true if the atom has a charge to show
	 */
	public static boolean isChargeVisible(MolAtom atom) {
		// Any nonzero charge, positive or negative, is shown; zero never is.
		return atom.getCharge() != 0;
	}
}
