/*
 * Runs the panel's doPasteImage routine. With the no-argument constructor the panel must be set
 * before the action fires.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class PasteImageAction extends AbstractSketchAction {

    public PasteImageAction(SketchPanel panel) {
        super(panel);
    }

    public PasteImageAction() {
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doPasteImage();
    }

}
