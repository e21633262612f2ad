package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * Action based radio button menu item which can be set to a selected state
 * via the selected property of the action.
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 5384729187647889557L;

    /**
     * Counts constructions minus removeFromAction calls across all instances; static and not
     * synchronized.
     */
    private static int numRefsInActions = 0;

    private transient boolean notInReadObject = true;

    /**
     * An Action is used as the data model by this menu item.
     */
    private transient Action action = null;

    private transient Object target;

    public ActionRadioButtonMenuItem(Action action) {
        this(action, null);
    }

    /**
     * target is only returned by getCurrentTarget and is null for the public constructor. The item
     * registers itself strongly on the action, so removeFromAction must be called to release it.
     */
    ActionRadioButtonMenuItem(Action action, Object target) {
        super((String)action.getValue(Action.NAME));
        // Menu item init also copies the accelerator and small icon from the action.
        ActionMenuItem.init(this, action);
        action.addPropertyChangeListener(this);
        ++numRefsInActions;
        this.action = action;
        this.target = target;
    }

    public Object getCurrentTarget() {
        return target;
    }

    public void removeFromAction() {
        --numRefsInActions;
        action.removePropertyChangeListener(this);
    }

    /**
     * The property fired by the Action is used to set the text of the button,
     * the enable state and the selected state.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Events are ignored until deserialization has finished.
        if (notInReadObject) {
            // The shared handler also updates the text and mnemonic, not only the selected and
            // enabled state.
            ActionMenuItem.propertyChange(this, e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0/*VERSION*/);
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws
                            ClassNotFoundException, IOException {
        // Only version 0 can be read; a higher byte fails with IOException before any field is
        // read.
        byte version = in.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + version + ")");
        in.defaultReadObject();
        action = (Action)in.readObject();
        // Reapplies the platform shortcut setup after the action has been restored.
        SwingUtil.initCtrlShortcutForMac(this);
        notInReadObject = true;
    }
}
