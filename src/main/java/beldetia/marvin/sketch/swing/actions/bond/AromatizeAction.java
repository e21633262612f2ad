/*
 * Aromatizes the panel's structure by calling doAromatize with true.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class AromatizeAction extends AbstractSketchAction {
    public AromatizeAction(SketchPanel panel) {
        super(panel);
    }

    public AromatizeAction() {
    }

    public void actionPerformed(ActionEvent e) {
        // The flag picks aromatizing; the dearomatize action passes false to the same method.
        getPanel().doAromatize(true);
    }
}
