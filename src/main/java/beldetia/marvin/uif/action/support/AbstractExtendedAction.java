package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ExtendedAction;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Base of the actions with the extended keys of {@link ExtendedAction}
 * (selection, radio behaviour, large icon, help id, ...).
 */
public abstract class AbstractExtendedAction extends AbstractAction implements ExtendedAction {

    public AbstractExtendedAction() {
        super();
    }

    public AbstractExtendedAction(String name) {
        super(name);
    }

    public AbstractExtendedAction(String name, Icon icon) {
        super(name, icon);
    }

    /** Whether the action's "Selected" value is TRUE. */
    public static boolean isSelected(Action action) {
        // A missing or non-Boolean value counts as not selected.
        return Boolean.TRUE.equals(action.getValue(SELECTED));
    }

    /** Sets the action's "Selected" value. */
    public static void setSelected(Action action, boolean selected) {
        // Stores the shared Boolean constants. Setting the current value again fires no property
        // change.
        action.putValue(SELECTED, selected ? Boolean.TRUE : Boolean.FALSE);
    }

    /** Whether the action behaves as a radio button (one of a group). */
    public static boolean isRadio(Action action) {
        return Boolean.TRUE.equals(action.getValue(RADIO));
    }

    /**
     * Stores the shared Boolean constants, as setSelected does.
     */
    public static void setRadio(Action action, boolean radio) {
        action.putValue(RADIO, radio ? Boolean.TRUE : Boolean.FALSE);
    }
}
