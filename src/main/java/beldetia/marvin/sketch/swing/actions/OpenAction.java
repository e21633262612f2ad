/*
 * Opens a file through the panel. The enabled state follows whether the panel allows reading, and
 * it is set again whenever a panel is assigned.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class OpenAction extends AbstractSketchAction {

    public OpenAction(SketchPanel panel) {
        super(panel);
        init();
    }

    public OpenAction() {
    }

    /**
     * Setting a different panel recomputes the enabled state for that panel.
     */
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        init();
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doOpen();
        }
    }

    private void init() {
        // With no panel the action is disabled, as it is when the panel does not allow reading.
        setEnabled(getPanel() != null && getPanel().isReadEnabled());
    }

}
