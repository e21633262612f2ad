/*
 * Flips the selected part of the structure through the panel, but only when the editor accepts the
 * selection. Otherwise it shows an explanation and leaves the sketch unchanged. The action is
 * enabled only while something is selected.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class FlipAction extends AbstractContextAction {

    public void stateChanged(SketchChangeEvent event) {
        // Other event types leave the enabled state as it is.
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            setEnabled(getEditor().hasSelection());
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (!getEditor().canFlipSelection()) {
            JOptionPane.showMessageDialog(getPanel(),
                    "Invalid selection:\n" +
                            "Selecting disjunctive structures or part(s) of structure connected with more\n" +
                            "than one bond (of any type) to the rest of the molecule is not permitted.");

            // Returns early, so doFlip never runs on a selection the editor rejected.
            return;
        }
        getPanel().doFlip();
    }


}
