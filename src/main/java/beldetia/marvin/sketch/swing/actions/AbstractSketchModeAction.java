package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ExtendedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * An action that switches the editor to a sketch mode (drawing a bond, a template, a graphical
 * object, erasing, ...). The mode is created on first use by {@link #createSketchMode()} and
 * kept; the action shows as selected while the editor is in its mode.
 */
public abstract class AbstractSketchModeAction extends AbstractContextAction {

    /** The mode of this action, created on first use. */
    private SketchMode sketchMode;

    /**
     * Creates an action that is not yet associated to any panel.
     */
    public AbstractSketchModeAction() {
        super();
        init();
    }

    /**
     * Creates an action switching the editor of the given panel.
     *
     * @param panel the sketch panel
     */
    public AbstractSketchModeAction(SketchPanel panel) {
        super(panel);
        init();
    }

    private void init() {
        // A non-null selected value makes the GUI show the action as a toggle.
        putValue(ExtendedAction.SELECTED, Boolean.FALSE);
    }

    /**
     * Creates the sketch mode of this action for the current editor.
     *
     * @return the new sketch mode, or {@code null} if it cannot be made
     */
    protected abstract SketchMode createSketchMode();

    /**
     * Returns the sketch mode of this action, creating it on the first call.
     *
     * @return the sketch mode, {@code null} without a panel
     */
    protected SketchMode getSketchMode() {
        // Creation is tried only with a panel. A null result is not kept, so createSketchMode runs
        // again on the next call.
        if (sketchMode == null && getPanel() != null) {
            sketchMode = createSketchMode();
        }
        return sketchMode;
    }

    /**
     * Whether the sketch mode has been created already.
     *
     * @return true if the mode exists
     */
    protected boolean isModeInitialized() {
        return sketchMode != null;
    }

    /**
     * Whether the editor is in the mode of this action.
     *
     * @return true if the editor's current mode places the same object as this action's mode
     */
    protected boolean isModeSelected() {
        SketchMode current = getEditor() != null ? getEditor().getSketchMode() : null;
        // An action whose mode was never created is never selected. A different mode instance
        // counts as selected when containedObjectEquals accepts it.
        return isModeInitialized() && current != null
                && (current == sketchMode || sketchMode.containedObjectEquals(current));
    }

    /**
     * Updates the selected state from the editor's current mode.
     */
    protected void update() {
        // Without a panel the action always shows as unselected.
        AbstractExtendedAction.setSelected(this, getPanel() != null && isModeSelected());
    }

    /** {@inheritDoc} */
    @Override
    public void setSketchPanel(SketchPanel panel) {
        // A mode belongs to the editor it was made for.
        if (panel != getPanel()) {
            // The comparison uses the panel held before the superclass call. Setting the same
            // panel again keeps the created mode.
            sketchMode = null;
        }
        super.setSketchPanel(panel);
    }

    /**
     * Updates the selected state on context (0) and sketch mode (5) changes.
     *
     * @param event the sketch change event
     */
    @Override
    public void stateChanged(SketchChangeEvent event) {
        // Other event types leave the selected state as it is.
        if (event.getType() == SketchChangeEvent.CONTEXT_CHANGED || event.getType() == SketchChangeEvent.SKETCH_MODE_CHANGED) {
            update();
        }
    }

    /**
     * Switches the editor to the mode of this action.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        SketchMode mode = getSketchMode();
        if (mode != null) {
            getPanel().setSketchMode(mode, false, false, false, false);
        }
        // Runs even when no mode could be made, so the selected state is refreshed either way.
        update();
    }
}
