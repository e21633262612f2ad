/*
 * Dearomatizes the panel's structure by calling doAromatize with false.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class DearomatizeAction extends AbstractSketchAction {
    public DearomatizeAction(SketchPanel panel) {
        super(panel);
    }

    public DearomatizeAction() {
    }

    public void actionPerformed(ActionEvent e) {
        // The false flag selects dearomatizing in the same panel method the aromatize action calls
        // with true.
        getPanel().doAromatize(false);
    }
}
