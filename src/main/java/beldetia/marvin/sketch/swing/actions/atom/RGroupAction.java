/*
 * Holds one R-group number as an item: Rn for a fixed number, plain "R" for 0 and "R..." for a
 * number typed by the user. It is selected when the atom is already an R-group atom whose R-group
 * number equals the value, and choosing it sends the number to the canvas's setRGroup.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

class RGroupAction extends AbstractStateAction {

	/**
	 * MIN_VALUE marks the custom entry and cannot clash with 0 or a positive group number.
	 */
	static final int CUSTOM = Integer.MIN_VALUE;
	
	private static final ResourceBundle bundle = BundleUtil.getBundle(RGroupAction.class.getName(), RGroupAction.class);
	
	private SketchPanel panel;
	private MolAtom atom;
	private final int value;
	
	public RGroupAction(SketchPanel panel,int value) {
		this.panel = panel;
		this.value = value;
		init();
		update();
	}
	
	private void init() {
		String name = null;
		if(value == CUSTOM) {
			name = "R...";
			putValue(NAME,name);
		} else if(value == 0) {
			name = "R";
			putValue(NAME,name);
		} else {
			name = "R"+value;
			putValue(NAME,name);
		}
	}
	
	private boolean isEnabled(MolAtom atom) {
		// Enabled for an atom that is already an R-group, or when the editor allows a test
		// molecule holding new MolAtom(134); isLP atoms and SgroupAtom instances are always
		// excluded.
		return atom != null && (AbstractSketchAction.isRGroup(atom) || panel.getEditor().isAllowed(new Molecule(null, new MolAtom(134))))
		                                         && !AbstractSketchAction.isLP(atom) && !(atom instanceof SgroupAtom);
	}
	
	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}
	
	private void update() {
		setEnabled(isEnabled(atom));
		// The atomic-number check keeps non-R-group atoms unselected even when their getRgroup
		// value happens to match.
		setSelected(isEnabled() && atom.getAtno() == MolAtom.RGROUP &&
		            atom.getRgroup() == value);
	}
	
	public void actionPerformed(ActionEvent e) {
		int val = value;
		if(value == CUSTOM) {
			// The R prefix is optional, so "R5" and "5" both give 5; cancel or bad input returns
			// before anything changes.
			Integer intVal = MenuUtil.showIntegerInputDialog(panel,bundle.getString("custom.message"),bundle.getString("title"), "R");
			if(intVal == null) {
				return;
			}
			val = intVal.intValue();
		}
		panel.getCanvas().setRGroup(atom,val);
	}

	

}
