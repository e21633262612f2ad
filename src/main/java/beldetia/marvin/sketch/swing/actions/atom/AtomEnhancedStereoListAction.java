/*
 * Builds the enhanced stereo entries of an atom popup menu as EnhancedStereoAction items, each
 * built from a stereo group code and a group number. createActions assembles the whole list and
 * passes it through updateActions, which binds every item to the target atom. When the menu is
 * shown for another atom, the same items are rebound rather than rebuilt.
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
 * Popup menu action containing a list of enhanced stereo type
 * for the clicked atom.
 */
public class AtomEnhancedStereoListAction extends AbstractDynamicAction implements PopupActionProvider
{
    public static final int MAX_STEREO_ITEMS = 2;

    public AtomEnhancedStereoListAction() {
    }

    public AtomEnhancedStereoListAction(final SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(final Object obj) {
        final List<Action> actions = new ArrayList<Action>();

        // Codes 0 and 1 use the single-argument overload, so their group number is -1.
        actions.add(createAction(0));
        actions.add(createAction(1));

        // Codes 2 and 3 each get numbered entries 1..MAX_STEREO_ITEMS followed by one entry with
        // group number -1, giving 2 + 3 + 3 = 8 items with the current limit.
        for (int i = 1; i <= MAX_STEREO_ITEMS; ++i) {
            actions.add(createAction(2, i));
        }
        actions.add(createAction(2, -1));

        for (int i = 1; i <= MAX_STEREO_ITEMS; ++i) {
            actions.add(createAction(3, i));
        }
        actions.add(createAction(3, -1));

        final Action[] actions2 = actions.toArray(new Action[actions.size()]);
        return updateActions(actions2, obj);
    }

    private EnhancedStereoAction createAction(final int stereogroup) {
        return createAction(stereogroup, -1);
    }

    private EnhancedStereoAction createAction(final int stereogroup, final int groupnum) {
        return new EnhancedStereoAction(getPanel(), stereogroup, groupnum);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] updateActions(final Action[] actions, final Object obj) {
        update(actions, obj);
        return actions;
    }

    private void update(final Action[] actions, final Object obj) {
        // Every slot is cast to EnhancedStereoAction, so the array must hold only items built by
        // createActions.
        final MolAtom atom = (MolAtom)obj;
        for (int i = 0; i < actions.length; ++i) {
            ((EnhancedStereoAction)actions[i]).setAtom(atom);
        }
    }

    public Action createLocalInstance(final Context ctx) {
        final MolAtom atom = lookupAtom(ctx);
        return atom != null ? createLocalInstance(atom) : null;
    }
}
