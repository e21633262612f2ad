/*
 * Builds the valence entries of an atom popup menu as ValenceAction items with values -1, 0 and
 * 1..MAX_VALENCE_INDEX, each bound to the selected atom. createActions builds the items once, and
 * updateActions rebinds them when the target atom changes. Atoms inside an S-group get no local
 * instance.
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
 * Popup menu action containing a list of atom valences.
 */
public class AtomValenceListAction extends AbstractDynamicAction implements PopupActionProvider
{
    private static final int MAX_VALENCE_INDEX = 8;

    public AtomValenceListAction() {
    }

    public AtomValenceListAction(final SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(final Object obj) {
        final List<Action> actions = new ArrayList<Action>();

        // Values -1 and 0 come before 1..MAX_VALENCE_INDEX, which gives 10 entries with the
        // current limit.
        actions.add(new ValenceAction(getPanel(), -1));
        actions.add(new ValenceAction(getPanel(), 0));
        for (int i = 1; i <= MAX_VALENCE_INDEX; ++i) {
            actions.add(new ValenceAction(getPanel(), i));
        }

        final Action[] actions2 = actions.toArray(new Action[actions.size()]);
        return updateActions(actions2, obj);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] updateActions(final Action[] actions, final Object obj) {
        // Every slot is cast to ValenceAction, so the array must come from createActions.
        for (int i = 0; i < actions.length; ++i) {
            ((ValenceAction)actions[i]).setAtom((MolAtom)obj);
        }
        return actions;
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx, false);
        // Both a missing atom and an S-group atom yield null.
        return atom == null || isSGroupAtom(atom) ? null : createLocalInstance(atom);
    }
}
