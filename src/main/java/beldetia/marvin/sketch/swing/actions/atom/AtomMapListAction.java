/*
 * Builds the atom map entries of a popup menu: a 0 entry, entries 1..MAX_MAP_INDEX, and a last
 * entry with Integer.MIN_VALUE. Each entry is a MapAction bound to the selected atom.
 * createActions builds the items once, and updateActions rebinds the same items whenever the
 * target atom changes.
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
 * Popup menu action containing a list of map application modes
 * for the atom.
 */
public class AtomMapListAction extends AbstractDynamicAction implements PopupActionProvider
{
    private static final int MAX_MAP_INDEX = 5;

    public AtomMapListAction() {
    }

    public AtomMapListAction(final SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(final Object obj) {
        final List<Action> actions = new ArrayList<Action>();

        // With MAX_MAP_INDEX 5 the list holds 7 items: 0, then 1..5, then Integer.MIN_VALUE.
        actions.add(new MapAction(getPanel(), 0));
        for (int i = 1; i <= MAX_MAP_INDEX; ++i) {
            actions.add(new MapAction(getPanel(), i));
        }
        actions.add(new MapAction(getPanel(), Integer.MIN_VALUE));

        final Action[] actions2 = actions.toArray(new Action[actions.size()]);
        return updateActions(actions2, obj);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] updateActions(final Action[] actions, final Object obj) {
        // Every slot is cast to MapAction, so the array must come from createActions.
        for (int i = 0; i < actions.length; ++i) {
            ((MapAction)actions[i]).setAtom((MolAtom)obj);
        }
        return actions;
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx, false);
        // Only an atom that reports itself mappable gets a local instance; otherwise null is
        // returned.
        return atom == null || !atom.isMappable() ? null : createLocalInstance(atom);
    }
}
