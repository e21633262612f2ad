package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Shows the 'Go to Page' dialog to let user input the destination page number.
 */
public final class GotoPageAction extends AbstractPageAction {

    public GotoPageAction() {
    }

    public GotoPageAction(SketchPanel panel) {
        super(panel);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Needs a panel; the page number is asked for by the panel's dialog.
        getPanel().doGoToPageFromMenu();
    }

}
