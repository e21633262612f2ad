/*
 * Moves the panel to the previous page of the document. The no-argument form needs a panel before
 * use.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Shows the previous page of the current document
 */
public final class PreviousPageAction extends AbstractPageAction {

    public PreviousPageAction() {
    }

    public PreviousPageAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doPreviousPage();
    }

}
