package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Action based menu item which can be set to a selected state
 * via the selected property of the action.
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements PropertyChangeListener, MActionComponent {

    private static final long serialVersionUID = 7947549730058920376L;

    /**
     * Counts constructions minus removeFromAction calls across all instances. It is static and not
     * synchronized.
     */
    private static int numRefsInActions = 0;

    /**
     * An Action is used as the data model by this menu item.
     */
    private transient Action action = null;

    private transient Object target;

    public ActionCheckBoxMenuItem(Action action) {
        this(action, null);
    }

    /**
     * target is only returned by getCurrentTarget; it is null when built through the public
     * constructor.
     */
    ActionCheckBoxMenuItem(Action action, Object target) {
        super((String)action.getValue(Action.NAME));
        // Menu item init, so accelerator, mnemonic and small icon are also taken from the action.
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
    public void propertyChange(PropertyChangeEvent evt) {
        // Unlike the sibling classes, events here are not gated by a read-object flag. The shared
        // handler also updates text and mnemonic.
        ActionMenuItem.propertyChange(this, evt);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0/*VERSION*/);
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws
                            ClassNotFoundException, IOException {
        // Any version byte above 0 is rejected before any field is read.
        byte version = in.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + version + ")");
        in.defaultReadObject();
        action = (Action)in.readObject();
        // Reapplies the platform shortcut setup once the action is restored.
        SwingUtil.initCtrlShortcutForMac(this);
    }
}
