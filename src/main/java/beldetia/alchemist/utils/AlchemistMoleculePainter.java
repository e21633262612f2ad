package beldetia.alchemist.utils;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws molecules in the views of Alchemist applications, scaled to fit the given bounds.
 * Display options are bit flags of this class.
 */
public final class AlchemistMoleculePainter {

	/** Display option: implicit hydrogens are not drawn. */
	public static final int HIDE_IMPLICIT_HYDROGENS = 1;

	/** Display option: atom maps and other atom labels are drawn as usual (no flags). */
	public static final int DEFAULT = 0;

	private AlchemistMoleculePainter() {
	}

	/**
	 * Draws the molecule; a molecule without coordinates is laid out in 2D first (on a copy).
	 *
	 * @param g the graphics
	 * @param mol the molecule, null or empty draws nothing
	 * @param bounds the area to draw in
	 * @param dispOpts the display options of this class
	 */
	public static void paint(Graphics2D g, Molecule mol, Rectangle bounds, int dispOpts) {
		// Returns before any drawing for a missing or empty molecule or a zero-sized area.
		if (mol == null || mol.getAtomCount() == 0 || bounds.width <= 0 || bounds.height <= 0) {
			return;
		}
		Molecule m = mol;
		// A dimension of 0 means no coordinates, so a copy is laid out in 2D and the caller's
		// molecule stays unchanged.
		if (m.getDim() == 0) {
			m = mol.cloneMolecule();
			m.clean(2, null);
		}
		MolPrinter printer = new MolPrinter(m);
		// Tested as a bit, so the flag still works when combined with other options.
		if ((dispOpts & HIDE_IMPLICIT_HYDROGENS) != 0) {
			printer.setImplicitH("off");
		}
		printer.setScale(printer.maxScale(bounds));
		printer.paint(g, bounds);
	}
}
