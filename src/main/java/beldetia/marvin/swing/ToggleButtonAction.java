package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;

/**
 * An action with an on/off state (property "selected"), shown as a check box menu item. A
 * component that performs it passes its own selection on; otherwise performing it toggles.
 */
public class ToggleButtonAction extends MAction {

    private static final long serialVersionUID = 1L;

    public ToggleButtonAction(String actionCommand, String name) {
        super(actionCommand, name);
        // isSelected treats any value other than Boolean.TRUE as off.
        putValue("selected", Boolean.FALSE);
    }

    public ToggleButtonAction(String actionCommand, String name, KeyStroke accelerator) {
        super(actionCommand, name, accelerator);
        putValue("selected", Boolean.FALSE);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue("selected"));
    }

    /** Sets the state; the menu items and buttons of the action follow it. */
    public void setSelected(boolean selected) {
        putValue("selected", Boolean.valueOf(selected));
    }

    @Override
    protected void setActionState(ActionEvent e) {
        // A button has already flipped its own state when it fires, so its state is copied;
        // toggling would undo it. Other sources, such as a key binding, toggle.
        Object src = e.getSource();
        if (src instanceof AbstractButton) {
            setSelected(((AbstractButton)src).isSelected());
        } else {
            setSelected(!isSelected());
        }
    }

    @Override
    public Component addTo(Container c, int flags, Object reg) {
        ActionCheckBoxMenuItem p = new ActionCheckBoxMenuItem(this, reg);
        // A new item starts in the action's current state.
        p.setSelected(isSelected());
        setMenuItem(p, flags);
        c.add(p);
        if ((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(c, p);
        }
        return p;
    }
}
