package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Base class of the page navigation actions; they are enabled while the document of the
 * editor is shown on multiple pages.
 */
public abstract class AbstractPageAction extends AbstractContextAction {

    /**
     * Creates an action that is not yet associated to any panel.
     */
    public AbstractPageAction() {
        super();
    }

    /**
     * Creates a page action of the given panel.
     *
     * @param panel the sketch panel
     */
    public AbstractPageAction(SketchPanel panel) {
        super(panel);
        // Replaces the enabled state the base constructor set from panel presence alone with the
        // multipage check.
        stateChanged();
    }

    /**
     * Enabled when the editor's document has multipage mode on, checked on events of type 0.
     *
     * @param event the sketch change event
     */
    @Override
    public void stateChanged(SketchChangeEvent event) {
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            // Without an editor the action is disabled.
            setEnabled(getEditor() != null && getEditor().isMultipageEnabled());
        }
    }
}
