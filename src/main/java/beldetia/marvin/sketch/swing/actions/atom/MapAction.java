/*
 * Holds one atom-map number as a radio item: Mn for a fixed number, "none" for 0 and "M..." for a
 * custom number asked from the user. It is selected when the atom's current map equals its value.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

class MapAction extends AbstractStateAction {

	/**
	 * MIN_VALUE marks the custom entry and cannot clash with 0 or a positive map number.
	 */
	static final int CUSTOM = Integer.MIN_VALUE;
	
	private static final ResourceBundle bundle = BundleUtil.getBundle(MapAction.class.getName(), MapAction.class);
	
	private SketchPanel panel;	
	private MolAtom atom;
	private int value;
	
	public MapAction(SketchPanel panel,int val) {
		this.panel  = panel;
		this.value = val;
		setRadio(true);
		init();
		update();
	}
		
	private void init() {
		String name = null;
		if(value == CUSTOM) {
			name = "M...";
			putValue(NAME,name);
		} else if(value == 0) {
			name = bundle.getString("noneLabel");
			putValue(NAME,name);
		} else {
			name = "M"+value;
			putValue(NAME,name);
		}
	}
	
	private void update() {
		// An atom that already has a map stays enabled even if it is not mappable, so its map can
		// still be changed or cleared.
		setEnabled(atom != null && (atom.isMappable() || atom.getAtomMap() > 0));
		setSelected(isEnabled() && atom.getAtomMap() == value);
	}
	
	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}
	
	public void actionPerformed(ActionEvent e) {
		int actVal =  value;
		if(value == CUSTOM) {
			String prevVal = atom.getAtomMap() > 0 ? Integer.toString(atom.getAtomMap()) : null;
			// The M prefix is optional in the input, so "M7" and "7" both give 7; cancel or
			// non-numeric input returns before anything changes.
			Integer val    = MenuUtil.showIntegerInputDialog(panel,bundle.getString("custom.message"),bundle.getString("title"), "M");
			if(val == null) {
				return;
			}
			actVal = val.intValue();
		}
		panel.getCanvas().setAtomMap(atom,actVal);
	}

}
