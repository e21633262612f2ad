/*
 * Binds an Action to a JCheckBox the same way ActionButton binds one to a JButton: construction
 * and event handling call ActionButton's static helpers, so the box tracks only the action's
 * enabled and selected properties. Serialization writes a zero version byte, the default fields
 * and the action, in that order.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBox;

public class ActionCheckBox extends JCheckBox implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 6131344149171552165L;

    private transient boolean notInReadObject = true;
    private transient Action action;

    public ActionCheckBox(Action action) {
        super((String)action.getValue("Name"));
        // Also adds the action as an ActionListener, so toggling the box runs the action.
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
        in.readByte(); // ignore VERSION
        in.defaultReadObject();
        action = (Action)in.readObject();
        // Transient fields come back false, so events stay ignored until this line runs.
        notInReadObject = true;
    }

}
