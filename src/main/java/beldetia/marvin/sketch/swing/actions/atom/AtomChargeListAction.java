/*
 * Builds the charge entries of an atom popup menu: one radio-style ChargeAction per charge from
 * -MAX_CHARGE to +MAX_CHARGE, plus a final custom entry. createActions makes a fresh set and binds
 * it to the target atom. updateActions only rebinds an existing set to another atom, so the
 * entries are built once and then reused. Atoms inside an S-group get no local instance.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Popup menu action containing a list of atom charges.
 */
public class AtomChargeListAction extends AbstractDynamicAction implements PopupActionProvider
{
    /**
     * Bounds the fixed entries; raising it adds one more entry on both the negative and the
     * positive side.
     */
    public static final int MAX_CHARGE = 2;

    public AtomChargeListAction() {
    }

    public AtomChargeListAction(final SketchPanel panel) {
        super(panel);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] createActions(Object obj) {
        final ChargeAction[] actions = createActions();
        updateActions(actions, (MolAtom)obj);
        return actions;
    }

    protected Action[] updateActions(final Action[] actions, final Object obj) {
        updateActions(actions, (MolAtom)obj);
        return actions;
    }

    private void updateActions(final Action[] actions, final MolAtom atom) {
        for (int i = 0; i < actions.length; ++i) {
            // Null slots are skipped, and every other slot must be a ChargeAction or the cast
            // fails.
            if (actions[i] != null) {
                ((ChargeAction)actions[i]).setAtom(atom);
            }
        }
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx, false);
        return atom == null || isSGroupAtom(atom) ? null : createLocalInstance(atom);
    }

    private ChargeAction[] createActions() {
        final List<Action> actions = new ArrayList<Action>();
        // Negatives come first in descending order, then zero, then positives, so with MAX_CHARGE
        // 2 the menu reads -2, -1, 0, +1, +2, then the custom entry.
        for (int i = MAX_CHARGE; i >= 1; --i) {
            actions.add(createAction(-i));
        }
        actions.add(createAction(0));
        for (int i = 1; i <= MAX_CHARGE; ++i) {
            actions.add(createAction(i));
        }
        // Integer.MAX_VALUE is the sentinel that ChargeAction treats as the entry that prompts for
        // a value.
        actions.add(createAction(Integer.MAX_VALUE));
        return actions.toArray(new ChargeAction[actions.size()]);
    }

    private ChargeAction createAction(final int charge) {
        return new ChargeAction(getPanel(), charge);
    }
}
