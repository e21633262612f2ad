/*
 * Removes a single atom through the canvas, enabled whenever the selection is a MolAtom. A popup
 * instance is made for the atom found in the context, or none when there is no atom.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class RemoveAtomAction extends AbstractSelectionAction implements PopupActionProvider {

	public RemoveAtomAction() {
		
	}
	public RemoveAtomAction(SketchPanel panel) {
		super(panel);
        // With the panel set, stateChanged sets the initial enabled state.
        stateChanged();
	}
	
	@Override
	protected Object getSelection() {
		return getSelectedAtom(false);
	}

	@Override
	protected boolean isEnabledFor(Object selection) {

		// instanceof also rejects null, so no selection disables the action.
		return selection instanceof MolAtom;
	}

	@Override
	protected void actionPerformed(Object selection) {

		MolAtom atom = (MolAtom) selection;
		getPanel().getCanvas().doRemoveAtom(atom);

	}

	public Action createLocalInstance(Context context) {
		MolAtom atom = lookupAtom(context,false);
		return atom != null ? createLocalInstance(atom) : null;	
	}

}
