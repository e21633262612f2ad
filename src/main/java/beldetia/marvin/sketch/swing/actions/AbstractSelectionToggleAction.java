package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ExtendedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import javax.swing.Action;

/**
 * A selection action with a selected state: a check box (or, with <tt>radio</tt>, one of a
 * group of radio buttons) in menus and a toggle button in tool bars. The state shows whether the
 * property the action sets already holds for the current selection.
 */
public abstract class AbstractSelectionToggleAction extends AbstractSelectionAction {

    /**
     * Creates an action that is not yet associated to any panel.
     *
     * @param radio whether the action is one of a group of exclusive choices
     */
    public AbstractSelectionToggleAction(boolean radio) {
        super();
        // Runs after the base constructor, so the radio and selected values are set on a fully
        // built action.
        init(radio);
    }

    /**
     * Creates an action working on the selection of the given panel.
     *
     * @param panel the sketch panel
     * @param radio whether the action is one of a group of exclusive choices
     */
    public AbstractSelectionToggleAction(SketchPanel panel, boolean radio) {
        super(panel);
        init(radio);
    }

    private void init(boolean radio) {
        AbstractExtendedAction.setRadio(this, radio);
        // A non-null selected value marks the action as selectable for the GUI builders.
        putValue(ExtendedAction.SELECTED, Boolean.FALSE);
    }

    /**
     * Determines whether the property of this action holds for the given selection. Called
     * only for selections the action is enabled for.
     *
     * @param selection the selected object
     * @return whether the action shows as selected
     */
    protected abstract boolean isSelected(Object selection);

    /**
     * Updates the enabled and the selected state for the current selection on events of type 0.
     *
     * @param e the sketch change event
     */
    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == SketchChangeEvent.CONTEXT_CHANGED) {
            Object selection = getSelection();
            boolean enabled = isEnabledFor(selection);
            setEnabled(enabled);
            // A disabled action is never shown selected, and isSelected is not called for it. With
            // nothing selected and isEnabledFor(null) false, the action shows disabled and
            // unselected.
            AbstractExtendedAction.setSelected(this, enabled && isSelected(selection));
        }
    }

    /**
     * Creates an action bound to the given selection that also carries the selected state
     * computed for it.
     *
     * @param selection the selected object
     * @return the bound action
     */
    @Override
    protected Action createLocalInstance(final Object selection) {
        Action action = super.createLocalInstance(selection);
        // The bound action is a plain delegate that does not inherit the radio flag, so it is
        // copied from this action.
        AbstractExtendedAction.setRadio(action, AbstractExtendedAction.isRadio(this));
        // Applies the same rule as stateChanged, using the enabled state the delegate computed
        // from isEnabledFor at creation; the selected state is not refreshed later.
        AbstractExtendedAction.setSelected(action, action.isEnabled() && isSelected(selection));
        return action;
    }
}
