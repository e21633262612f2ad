/*
 * Binds an Action to a JToggleButton in the same way as ActionButton, whose static helpers copy
 * the action's initial state here and mirror later enabled and selected changes; the serialized
 * form is a zero version byte, the default fields, then the action.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * Action based button which can be set to a selected state
 * via the selected property of the action.
 */
public class ActionToggleButton extends JToggleButton implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = -5185314081498476700L;

    private transient boolean notInReadObject = true;
    private transient Action action;

    public ActionToggleButton(Action action) {
        // "Name" is the Action.NAME key, so the label starts as the action's name; later name
        // changes are not applied.
        super((String)action.getValue("Name"));
        ActionButton.init(this, action);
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
            ActionButton.propertyChange(this, event);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0/*VERSION*/);
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws
                            ClassNotFoundException, IOException {
        // The version byte is read and discarded, so any value is accepted.
        in.readByte(); // ignore VERSION
        in.defaultReadObject();
        action = (Action)in.readObject();
        notInReadObject = true;
    }
}
