/*
 * Builds the link node entries for an atom's popup menu. The target is the atom under the pointer
 * or, failing that, the editor's middle selection atom. It is wrapped in a Parameter that records
 * which of the two it came from, and that flag is passed to every LinkNodeAction. The entries are
 * a none entry with value 1, followed by ranges from the atom's minimum repetition count up to
 * MAX_LINK_NUMBER, and the list is rebuilt on each update.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Popup menu action containing a list of link node numbers
 * for the clicked link node atom.
 */
public class AtomLinkNodeListAction extends AbstractDynamicAction implements PopupActionProvider
{
    /**
     * Upper end of every offered range.
     */
    private static final int MAX_LINK_NUMBER = 100;

    private ResourceBundle bundle = BundleUtil.getBundle(
        AtomLinkNodeListAction.class.getName(), AtomLinkNodeListAction.class);

    public AtomLinkNodeListAction() {
    }

    public AtomLinkNodeListAction(final SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(final Object obj) {
        final Parameter param = (Parameter)obj;
        final MolAtom atom = param != null ? param.atom : null;

        // With no atom, or when LinkNodeAction rejects the atom, the menu is empty.
        if (atom != null && LinkNodeAction.isEnabledFor(atom)) {
            final List<Action> actions = new ArrayList<Action>();
            actions.add(new LinkNodeAction(getPanel(), bundle.getString("noneLabel"), atom, param.middleAtom, 1));
            // 0 (never set) counts as 1, as for the enumerators
            int minRepetitions = Math.max(1, atom.getMinRepetitions());
            // When the minimum is 1, the range 1-1 is skipped because the none entry already
            // carries 1, so entries run L1-2 to L1-100. With a minimum of 3 they run L3-3 to
            // L3-100.
            for (int i = minRepetitions == 1 ? minRepetitions + 1 : minRepetitions; i <= MAX_LINK_NUMBER; ++i) {
                actions.add(new LinkNodeAction(getPanel(), "L" + minRepetitions + "-" + i, atom, param.middleAtom, i));
            }
            return actions.toArray(new Action[actions.size()]);
        }
        return new Action[0];
    }

    private MolAtom getMiddleSelectionAtom() {
        final MoleculeGraph mol = getEditor().getSelectionDocument().getMainMoleculeGraph();
        // A middle atom is offered only when the editor reports that link node creation is
        // possible and the main molecule does not have exactly one atom.
        return getEditor().isLinkNodeCreationPossible() && mol.getAtomCount() != 1 ? getEditor().getMiddleSelectionAtom() : null;
    }

    protected Object getSelection() {
        boolean middleAtom = false;
        MolAtom atom = getSelectedAtom(false);
        // Falls back to the middle selection atom and sets the flag, so the Parameter records
        // where the atom came from.
        if (atom == null) {
            atom = getMiddleSelectionAtom();
            middleAtom = true;
        }
        // A missing atom or a multicenter atom yields null, which createActions turns into an
        // empty menu.
        return isAllowed(atom) ? new Parameter(atom, middleAtom) : null;
    }

    protected Action[] updateActions(final Action[] actions, final Object obj) {
        return createActions(obj);
    }

    public Action createLocalInstance(final Context ctx) {
        boolean middleAtom = false;
        MolAtom atom = lookupAtom(ctx, false);
        // Same fallback as getSelection, applied when building the context-based instance.
        if (atom == null) {
            atom = getMiddleSelectionAtom();
            middleAtom = true;
        }
        return isAllowed(atom) ? createLocalInstance(new Parameter(atom, middleAtom)) : null;
    }

    private boolean isAllowed(final MolAtom atom) {
        return atom != null && atom.getAtno() != MolAtom.MULTICENTER;
    }

    /**
     * Immutable pair of the target atom and whether it came from the middle selection instead of
     * the pointer.
     */
    private static class Parameter
    {
        private final MolAtom atom;
        private final boolean middleAtom;

        private Parameter(final MolAtom atom, final boolean middleAtom) {
            this.atom = atom;
            this.middleAtom = middleAtom;
        }
    }
}
