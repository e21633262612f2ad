/*
 * Holds one link-node repetition count as a radio item and sends that count to the canvas as the
 * maximum repetition.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class LinkNodeAction extends AbstractStateAction {

	private SketchPanel panel;	
	private int value;
	private MolAtom atom;
	private boolean middleAtom;
		
	/**
	 * middleAtom decides whether the atom or null is passed to the canvas as the parent.
	 */
	public LinkNodeAction(SketchPanel panel, String name, MolAtom atom, boolean middleAtom, int value) {
		super(name);
		this.panel       = panel;
		this.value       = value;
		this.atom        = atom;
		this.middleAtom  = middleAtom;
		setRadio(true);
		update();
	}
	
	private void update() {
		setEnabled(isEnabledFor(atom));
		// an atom that was never a link node has 0 repetitions: it is once there, as "none" says
		setSelected(isEnabled() && Math.max(1, atom.getMaxRepetitions()) == value);
	}
	
	/**
	 * Enabled only for a bonded atom that isLP rejects; atoms without bonds are excluded.
	 */
	static boolean isEnabledFor(MolAtom atom) {
		return atom != null && atom.getBondCount() != 0 && !AbstractSketchAction.isLP(atom);
	}
	
	public void actionPerformed(ActionEvent e) {
		// For a middle atom the canvas gets null instead of the atom.
		MolAtom parent = middleAtom ? null : atom;
		panel.getCanvas().setLinkNodeMaxRepetition(parent,value);
	}

}
