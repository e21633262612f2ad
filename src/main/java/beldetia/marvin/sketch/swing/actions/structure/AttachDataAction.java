/*
 * Starts data S-group attachment for the current selection document through the sketch panel.
 * Enablement depends on whether the editor allows data S-group creation for that document. Popup
 * instances are Delegates bound to the document found in the context, so they act on that document
 * rather than on the selection at click time.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Custom action class for implementing single data sgroup creation for molecule fragment.
 */
public class AttachDataAction extends AbstractContextAction implements PopupActionProvider {

    public AttachDataAction() {
    }

    public AttachDataAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    public void stateChanged(SketchChangeEvent event) {
        // Other event types leave the enabled state unchanged, so it is recomputed only when the
        // context changes.
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            setEnabled(isEnabledFor(getSelectionDocument()));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actionPerformedImpl(getSelectionDocument());
    }

    private boolean isEnabledFor(MSelectionDocument sdoc) {
        return getEditor().isDataSgroupCreationPossible(sdoc);
    }

    private void actionPerformedImpl(Object selection) {
        getPanel().doAttachData(selection);
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument doc = context.lookup(MSelectionDocument.class);
        // The check runs when the instance is built. No popup entry is offered when creation is
        // not possible.
        return (doc != null && isEnabledFor(doc)) ? new Delegate(this, doc) : null;
    }

    /**
     * Holds its own target document and routes the click to the parent's shared implementation.
     */
    private static class Delegate extends AbstractAction {

        private AttachDataAction parent;

        private MSelectionDocument target;

        public Delegate(AttachDataAction aparent, MSelectionDocument atarget) {
            target = atarget;
            parent = aparent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            parent.actionPerformedImpl(target);
        }

    }

}
