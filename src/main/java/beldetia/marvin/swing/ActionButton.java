/*
 * Adapts an Action to a JButton: the constructor copies the action's name, command, mnemonic,
 * enabled and selected state onto the button, makes the action its click handler and subscribes
 * the button to the action's property changes, so later enabled or selected changes are mirrored.
 * The static init and propertyChange helpers hold that logic so the check box and toggle button
 * variants can reuse it.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;

public class ActionButton extends JButton implements PropertyChangeListener, MActionComponent {
    private static final long serialVersionUID = 2230794873504101456L;

    /**
     * Transient, so deserialization leaves it false until readObject sets it at its end.
     */
    private transient boolean notInReadObject = true;
    private transient Action action;

    public ActionButton(Action action) {
        // The key "Name" is the value of Action.NAME, so the label starts as the action's name.
        super((String)action.getValue("Name"));
        init(this, action);
        action.addPropertyChangeListener(this);
        this.action = action;
    }

    public Object getCurrentTarget() {
        return null;
    }

    public void removeFromAction() {
        action.removePropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Events are ignored until deserialization has finished.
        if (notInReadObject) {
            propertyChange(this, event);
        }
    }

// --- Static methods used by ActionCheckBox, too

    static void init(AbstractButton button, Action action) {
        button.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        
        Integer mnemonic = (Integer)action.getValue(Action.MNEMONIC_KEY);
        if (mnemonic != null) {
            button.setMnemonic(mnemonic.intValue());
        }

        button.setEnabled(action.isEnabled());
        
        // set if the button/menu item is "selected"
        Object selectedObject = action.getValue("selected");
        // Only a Boolean TRUE selects; a null value or a String "true" leaves the button
        // unselected.
        button.setSelected(selectedObject != null &&
                           selectedObject instanceof Boolean &&
                           ((Boolean)selectedObject).booleanValue());
        
        button.addActionListener(action);
    }

    /**
     * Only "selected" and "enabled" are mirrored; a changed name or mnemonic is ignored here.
     */
    static void propertyChange(AbstractButton button, PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        
        // selected property
        if (propertyName.equals("selected")) {
            Object newSelected = e.getNewValue();
            button.setSelected(newSelected instanceof Boolean && ((Boolean)newSelected).booleanValue());
        }
        // enable/disable the button
        else if (propertyName.equals("enabled")) {
            Object enabled = e.getNewValue();
            button.setEnabled(enabled instanceof Boolean && ((Boolean)enabled).booleanValue());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0/*VERSION*/);
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws
                            ClassNotFoundException, IOException {
        // Reads must follow writeObject's order: the version byte, then the default fields, then
        // the action.
        in.readByte(); // ignore VERSION
        in.defaultReadObject();
        action = (Action)in.readObject();
        notInReadObject = true;
    }
}
