/*
 * Toggle action for one radical value of an atom. setValue fixes the value that this instance both
 * tests and applies, chosen from the codes getValues lists. The action counts as selected when a
 * normal atom's radical equals that value, and performing it sets that value on the canvas.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Toggle action for the atom radical.
 */
public final class AtomRadicalAction extends AbstractSelectionToggleAction implements PopupActionProvider, ActionStub.EnumeratedAction<Integer>
{
    /**
     * Radical code that is compared and applied; it stays 0 until setValue is called.
     */
    private int value;


    public AtomRadicalAction() {
        super(true);
    }

    public Integer[] getValues() {
        // The codes are passed through unchanged as radical values; nothing here interprets them.
        return new Integer[] { 0, 1, 2, 6, 10, 3, 7, 11 };
    }

    public void setValue(final Integer value) {
        this.value = value.intValue();
    }

    protected boolean isSelected(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        // Selected only for a normal atom whose radical equals the stored value.
        return isEnabledFor(atom) && atom.getRadical() == value;
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected boolean isEnabledFor(final Object obj) {
        final MolAtom atom = (MolAtom)obj;
        return atom != null && isNormalAtom(atom);
    }

    protected void actionPerformed(final Object obj) {
        getPanel().getCanvas().setRadical((MolAtom)obj, value);
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx);
        // The local instance passes through filterAction before it is returned; with no atom, null
        // is returned.
        return atom != null ? filterAction(createLocalInstance(atom)) : null;
    }
}
