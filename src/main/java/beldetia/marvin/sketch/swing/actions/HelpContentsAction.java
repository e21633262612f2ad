/*
 * Opens the help contents through the panel. It is enabled only while a panel with a help URL is
 * attached, and this is checked again on each context change. In popup menus it appears only when
 * the context has a selection document that is empty.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class HelpContentsAction extends AbstractContextAction implements PopupActionProvider {

    public HelpContentsAction() {
    }

    public HelpContentsAction(SketchPanel sketchDesktopPanel) {
        super(sketchDesktopPanel);
        init();
    }

    private void init() {
        // Both the panel and its help URL must be non-null; otherwise the action is disabled.
        setEnabled((getPanel() != null) && (getPanel().getHelpURL() != null));
    }

    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            init();
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Checks the same condition again at click time, so a missing panel or URL does nothing
        // instead of failing.
        if ((getPanel() != null) && (getPanel().getHelpURL() != null)) {
            getPanel().doHelp(0);
        }
    }


    public Action createLocalInstance(Context context){
        MSelectionDocument doc = lookupSelectionDocument(context);
        // A missing document or a non-empty selection yields null, which hides the entry.
        return ((doc != null) && doc.isEmpty()) ? this : null;
    }

}
