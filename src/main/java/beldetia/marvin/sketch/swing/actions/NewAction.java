/*
 * Starts a new document through the panel. When no panel is attached it does nothing.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class NewAction extends AbstractSketchAction {

    public NewAction() {
    }

    public NewAction(SketchPanel panel) {
        super(panel);
    }


    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doNew();
        }
    }

}
