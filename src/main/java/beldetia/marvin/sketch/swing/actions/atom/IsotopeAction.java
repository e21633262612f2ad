/*
 * Holds one isotope choice for an atom as a radio item. The isotope value holds the mass number
 * plus a 0x1000 flag bit; the item is selected only when the atom's mass number equals the value
 * without that bit and the atom's special-isotope-symbol preference equals the bit. For example,
 * 0x1000|2 matches only an atom with mass number 2 that prefers the special symbol. The full
 * value, flag bit included, is passed to setIsotope.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class IsotopeAction extends AbstractStateAction {

	private SketchPanel panel;
	private int isotope;
	private MolAtom atom;
	
	public IsotopeAction(SketchPanel panel, MolAtom atom, String name, int isotope) {
		super(name);
		this.panel = panel;
		this.isotope = isotope;
		setRadio(true);
		this.atom = atom;
		update();
	}
	
	private void update() {
		setEnabled(AbstractSketchAction.isNormalAtom(atom));		
		int isotope      = atom.getMassno();
		boolean isoFlag1 = (this.isotope & 0x1000) != 0;
		boolean isoFlag2 = atom.isSpecIsotopeSymbolPreferred();
		setSelected(isEnabled() && isotope == (this.isotope & ~0x1000) && isoFlag1 == isoFlag2);
	}
	
	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}
	
	public void actionPerformed(ActionEvent e) {
		panel.getCanvas().setIsotope(atom,isotope);
	}

}
