/*
 * Builds the R-group entries of an atom popup menu: a 0 entry, entries 1..MAX_GROUP_NUMBER, and a
 * last entry with Integer.MIN_VALUE. Each entry is an RGroupAction bound to the selected atom.
 * createActions builds the items, and updateActions rebinds the same items when the target atom
 * changes.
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
 * Popup menu action containing a list of R-group definitions
 * for the atom.
 */
public class AtomRGroupListAction extends AbstractDynamicAction implements PopupActionProvider
{
    private static final int MAX_GROUP_NUMBER = 5;

    public AtomRGroupListAction() {
    }

    public AtomRGroupListAction(final SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(final Object obj) {
        final List<Action> actions = new ArrayList<Action>();

        // With MAX_GROUP_NUMBER 5 the list holds 7 items: 0, then 1..5, then Integer.MIN_VALUE.
        actions.add(new RGroupAction(getPanel(), 0));
        for (int i = 1; i <= MAX_GROUP_NUMBER; ++i) {
            actions.add(new RGroupAction(getPanel(), i));
        }
        actions.add(new RGroupAction(getPanel(), Integer.MIN_VALUE));

        final Action[] actions2 = actions.toArray(new Action[actions.size()]);
        return updateActions(actions2, obj);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] updateActions(final Action[] actions, final Object obj) {
        // Every slot is cast to RGroupAction, so the array must come from createActions.
        for (int i = 0; i < actions.length; ++i) {
            ((RGroupAction)actions[i]).setAtom((MolAtom)obj);
        }
        return actions;
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx);
        // No atom in the context means no local instance.
        return atom != null ? createLocalInstance(atom) : null;
    }
}
