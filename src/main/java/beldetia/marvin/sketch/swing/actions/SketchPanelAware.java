package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Implemented by objects (actions, menu providers) that work on a <tt>SketchPanel</tt> given to
 * them after construction, e.g. actions created by class name from the GUI configuration.
 */
public interface SketchPanelAware {

    /**
     * Associates the object with the given panel.
     *
     * @param panel the sketch panel, may be {@code null} to detach
     */
    void setSketchPanel(SketchPanel panel);
}
