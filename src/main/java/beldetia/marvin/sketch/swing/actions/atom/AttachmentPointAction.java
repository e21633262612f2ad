/*
 * Toggle action that switches an atom's attachment point through the canvas. It counts as selected
 * whenever the atom's attachment value is nonzero, and it is enabled for any atom at all.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Toggle action to turn on/off attachment point for the atom.
 */
public class AttachmentPointAction extends AbstractSelectionToggleAction implements PopupActionProvider
{
    public AttachmentPointAction() {
        super(false);
    }

    public AttachmentPointAction(final SketchPanel panel) {
        super(panel, false);
    }

    protected boolean isSelected(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        // Any nonzero attachment value counts as selected.
        return isEnabledFor(obj) && atom.getAttach() != 0;
    }

    protected void actionPerformed(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        // Flips the attachment state on the canvas rather than setting a chosen value.
        getPanel().getCanvas().toggleAtomAttachmentPoint(atom);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected boolean isEnabledFor(final Object obj) {
        // Any non-null atom qualifies, with no normal-atom check as in the radical toggle.
        return (MolAtom)obj != null;
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx, false);
        // The local instance passes through filterAction; with no atom, null is returned.
        return atom == null ? null : filterAction(createLocalInstance(atom));
    }
}
