/*
 * Flips vertically through the panel. The menu action is enabled whenever the editor holds a
 * non-empty molecule. In popup menus this same instance appears only while something is selected.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Reflects the selected part of the structure vertically.
 */
public class FlipVerticallyAction extends AbstractContextAction implements PopupActionProvider {
    public FlipVerticallyAction() {
        super();
    }

    public FlipVerticallyAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    private void update() {
        // getMol is checked for null before isEmpty is called on it.
        setEnabled(getEditor().getMol() != null && !getEditor().getMol().isEmpty());
    }

    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            update();
        }
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doVflip();
    }

    public Action createLocalInstance(Context context) {
        // Returning null leaves the entry out of the popup; the context argument is not consulted.
        return getEditor().hasSelection() ? this : null;
    }

}
