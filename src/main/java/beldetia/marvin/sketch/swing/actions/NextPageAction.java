/*
 * Moves the panel to the next page of the document. The no-argument form needs a panel before use.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Shows the next page of the current document
 */
public final class NextPageAction extends AbstractPageAction {

    public NextPageAction() {
    }

    public NextPageAction(SketchPanel panel) {
        super(panel);
    }


    public void actionPerformed(ActionEvent e) {
        getPanel().doNextPage();
    }

}
