/*
 * Mirrors horizontally through the panel. The menu action is enabled whenever the editor holds a
 * non-empty molecule. Popup menus show this same instance only while something is selected.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Reflects the selected part of the structure horizontally.
 */
public class MirrorHorizontallyAction extends AbstractContextAction implements PopupActionProvider {
    public MirrorHorizontallyAction() {
    }

    public MirrorHorizontallyAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }


    private void update() {
        // The null check guards the isEmpty call when the editor has no molecule.
        setEnabled(getEditor().getMol() != null && !getEditor().getMol().isEmpty());
    }

    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            update();
        }
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doHmirror();
    }

    public Action createLocalInstance(Context context) {
        // Null keeps the entry out of the popup; the context is not inspected.
        return getEditor().hasSelection() ? this : null;
    }

}
