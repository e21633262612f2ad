/*
 * Pastes through the panel, and does nothing without one. In popup menus it appears only when the
 * context has a selection document with nothing selected.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class PasteAction extends AbstractSketchAction implements PopupActionProvider {

    public PasteAction() {
    }

    public PasteAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doPaste();
        }
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument doc = lookupSelectionDocument(context);
        // A null document or a non-empty selection yields null, hiding Paste from that popup;
        // otherwise this same instance is returned.
        return ((doc != null) && doc.isEmpty()) ? this : null;
    }

}
