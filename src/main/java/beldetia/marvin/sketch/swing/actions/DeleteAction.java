/*
 * Deletes a selection from the sketch. The editor's own selection is handed to the panel's delete
 * routine. Any other selection document has its atoms, or its single bond, and its objects removed
 * from the canvas, and this is recorded as one history step. getSelection supplies the selection
 * document that isEnabledFor checks, so the action is enabled only for a non-empty
 * MSelectionDocument.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

public class DeleteAction extends AbstractSelectionAction implements PopupActionProvider {

    public DeleteAction() {
        super();
    }

    public DeleteAction(SketchPanel panel) {
        super(panel);
        // Sets the enabled state as soon as the panel is attached.
        stateChanged();
    }

    protected Object getSelection() {
        return getSelectionDocument();
    }

    protected void actionPerformed(Object selection) {
        // This is an identity check, not equals: only the editor's live selection document goes to
        // the panel, and any other document, such as one found in a popup context, is removed
        // piece by piece below.
        if (selection == getEditor().getSelectionDocument()) {
            getPanel().doDeleteSelection();
        } else {
            delete((MSelectionDocument) selection);
        }
    }

    private void delete(MSelectionDocument selection) {
        // Recording is turned off so each removal does not leave its own undo step; the finally
        // block restores the earlier flag and records one history entry even when a removal
        // throws.
        boolean oldState = getEditor().setHistorizeEnabled(false);
        try {
            MoleculeGraph graph = selection.getMainMoleculeGraph();
            //special trick of removing an atom from molecule without deleting the second one as well
            if (graph.getAtomArray().length == 2 && graph.getBondCount() == 1) {
                getCanvas().removeBond(graph.getBond(0));
            } else {
                // In every other case, all atoms of the main graph are removed together.
                getCanvas().doRemoveAtoms(selection.getMainMoleculeGraph().getAtomArray());
            }
            // Objects that are not molecules are removed one at a time, after the atoms.
            for (int i = 0; i < selection.getObjectCount(); i++) {
                getCanvas().removeObject(selection.getObject(i));
            }
        } finally {
            getEditor().setHistorizeEnabled(oldState);
            getEditor().historize();
        }
    }

    protected boolean isEnabledFor(Object selection) {
        return selection instanceof MSelectionDocument
                && !((MSelectionDocument) selection).isEmpty();
    }

    @Override
    public Action createLocalInstance(Context context) {
        // Builds the popup instance for the selection document found in the context, then passes
        // it through filterAction.
        return filterAction(createLocalInstance(lookupSelectionDocument(context)));
    }
}
