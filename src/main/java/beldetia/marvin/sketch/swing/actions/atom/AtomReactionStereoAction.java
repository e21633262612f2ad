/*
 * Toggle action for one reaction stereo value of an atom. setValue fixes the value, chosen from 0,
 * 1 and 2, that this instance tests and applies. The action counts as selected when a normal
 * atom's reaction stereo equals that value, and performing it sets the value through the canvas.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public final class AtomReactionStereoAction extends AbstractSelectionToggleAction implements PopupActionProvider, ActionStub.EnumeratedAction<Integer>
{
    /**
     * Reaction stereo code that is compared and applied; it stays 0 until setValue is called.
     */
    private int value;


    public AtomReactionStereoAction() {
        super(true);
    }

    public void setValue(final Integer value) {
        this.value = value.intValue();
    }

    public Integer[] getValues() {
        return new Integer[] { 0, 1, 2 };
    }

    protected boolean isSelected(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        // Requires a non-null, normal atom whose reaction stereo exactly matches the stored value.
        return atom != null && isEnabledFor(obj) &&  atom.getReactionStereo() == value;
    }

    protected void actionPerformed(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        // Writes the stored value through the canvas rather than modifying the atom directly.
        getPanel().getCanvas().setReactionStereo(atom, value);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected boolean isEnabledFor(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        return atom != null && isNormalAtom(atom);
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx);
        // The local instance passes through filterAction; with no atom, null is returned.
        return atom != null ?  filterAction(createLocalInstance(atom)) : null;
    }
}
