package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Switching sketch mode to eraser tool.
 * If something already selected, it will be deleted and sketch mode not altered.
 */
public class EraseModeAction extends AbstractSketchModeAction {

    public EraseModeAction() {
        super();
    }

    public EraseModeAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected SketchMode createSketchMode() {
        // Each call builds a new eraser mode bound to the current editor.
        return new RubberSM(getEditor());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With a selection, this acts as delete and keeps the current sketch mode; update then
        // refreshes this action.
        if (getEditor().hasSelection()) {
            getPanel().doDeleteSelection();
            update();
        } else {
            super.actionPerformed(e);
        }
    }
}
