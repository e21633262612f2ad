/*
 * Moves the panel to the last page of the document. The no-argument form needs a panel set before
 * use.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Shows the last page of the current document
 */
public final class LastPageAction extends AbstractPageAction {

    public LastPageAction() {
    }

    public LastPageAction(SketchPanel panel) {
        super(panel);
    }


    public void actionPerformed(ActionEvent e) {
        getPanel().doLastPage();
    }

}
