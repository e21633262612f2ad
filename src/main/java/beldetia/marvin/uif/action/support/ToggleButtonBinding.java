package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ExtendedAction;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Keeps the selected state of a toggle button (or check box / radio button menu item) and the
 * "Selected" value of an action the same, in both directions.
 */
public final class ToggleButtonBinding {

    private ToggleButtonBinding() {
    }

    /**
     * Binds the button's selected state to the action's "Selected" value. The action holds the
     * button only weakly, so a dropped button does not stay alive with a long-lived action.
     *
     * @param button the button
     * @param action the action
     */
    public static void bind(AbstractButton button, Action action) {
        // The listeners are added before the first update, so no change after the binding is
        // missed. At bind time the action's state wins over the button's.
        Handler handler = new Handler(button, action);
        action.addPropertyChangeListener(handler);
        button.addItemListener(handler);
        handler.update();
    }

    private static class Handler implements PropertyChangeListener, ItemListener {

        private final WeakReference<AbstractButton> buttonRef;
        private final Action action;

        Handler(AbstractButton button, Action action) {
            // The action's listener list holds the handler, and the handler holds the action
            // strongly. Only the button is reachable weakly from this side.
            this.buttonRef = new WeakReference<AbstractButton>(button);
            this.action = action;
        }

        /** Sets the button from the action. */
        void update() {
            AbstractButton button = buttonRef.get();
            if (button == null) {
                // Removal happens lazily, on the first action event after the button has been
                // collected.
                action.removePropertyChangeListener(this);
                return;
            }
            boolean selected = AbstractExtendedAction.isSelected(action);
            // Both directions compare before they write. A change made by one side is therefore
            // not written back to it in a loop.
            if (button.isSelected() != selected) {
                button.setSelected(selected);
            }
        }

        public void propertyChange(PropertyChangeEvent e) {
            String name = e.getPropertyName();
            if (name == null || ExtendedAction.SELECTED.equals(name)) {
                update();
            }
        }

        /** Sets the action from the button when the user toggles it. */
        public void itemStateChanged(ItemEvent e) {
            AbstractButton button = buttonRef.get();
            // Item events arriving after the button has been collected are ignored.
            if (button != null && button.isSelected() != AbstractExtendedAction.isSelected(action)) {
                action.putValue(ExtendedAction.SELECTED, Boolean.valueOf(button.isSelected()));
            }
        }
    }
}
