package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Action based menu item which can be set to a selected state
 * via the selected property of the action.
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent {

    private static final long serialVersionUID = 2939865755214258229L;

    private static int numRefsInActions = 0;

    private transient boolean notInReadObject = true;

    /**
     * An Action is used as the data model by this menu item.
     */
    private transient Action action = null;

    private transient Object target;


    /**
     * The action holds this listener rather than the item. The listener keeps the item only
     * weakly, so the action does not keep the item reachable. The field is not transient and is
     * serialized with the item.
     */
    private PropertyChangeListener listener;

    public ActionMenuItem(Action action) {
        this(action, null);
    }

    /**
     * target is only returned by getCurrentTarget; the public constructor passes null.
     */
    ActionMenuItem(Action action, Object target) {
        super((String)action.getValue(Action.NAME));
        init(this, action);
        listener = new ActionPropertyChangeListener(this, action);
        action.addPropertyChangeListener(listener);
        ++numRefsInActions;
        this.action = action;
        this.target = target;
    }

    public Object getCurrentTarget() {
        return target;
    }

    public void removeFromAction() {
        --numRefsInActions;
        // Removes the weak listener; the item itself was never registered on the action.
        action.removePropertyChangeListener(listener);
    }

    /**
     * The property fired by the Action is used to set the text of the button,
     * the enable state and the selected state.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Events are ignored until deserialization has finished.
        if (notInReadObject) {
            propertyChange(this, e);
        }
    }

// --- Static methods used by ActionCheckBoxMenuItem, too ---

    static void init(JMenuItem menuItem, Action action) {
        // Shared with ActionCheckBoxMenuItem and ActionRadioButtonMenuItem.
        menuItem.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        
        KeyStroke accelerator = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        if (accelerator != null) {
            menuItem.setAccelerator(accelerator);
            // Runs only when an accelerator is present; items without one are not touched here.
            SwingUtil.initCtrlShortcutForMac(menuItem);
        }
        
        Integer mnemonic = (Integer)action.getValue(Action.MNEMONIC_KEY);
        if (mnemonic != null) {
            menuItem.setMnemonic(mnemonic.intValue());
        }
        
        Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
        if (icon != null) {
            menuItem.setIcon(icon);
        }
        
        menuItem.setEnabled(action.isEnabled());
        
        // set if the button/menu item is "selected"
        Object selectedObject = action.getValue("selected");
        // Only a Boolean true selects; null or other types leave it unselected.
        menuItem.setSelected(selectedObject != null &&
                             selectedObject instanceof Boolean &&
                             ((Boolean)selectedObject).booleanValue());
        
        // Each init call adds the action once more as an action listener.
        menuItem.addActionListener(action);
    }

    /**
     * Handles NAME, "selected", "enabled" and MNEMONIC_KEY; other properties are ignored. A
     * non-Boolean value for "selected" or "enabled" switches the state off.
     */
    static void propertyChange(JMenuItem menuItem, PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        Object newValue = e.getNewValue();
        
        if (propertyName.equals(Action.NAME)) {
            // A NullPointerException from setText is printed to stderr instead of reaching the
            // action that fired the event.
            try {
                menuItem.setText((String)newValue);
            }
            catch (NullPointerException nullError) {
                handleNullPointerException(menuItem, "setText('"+(String)newValue+"')");
            }
        }
        else if (propertyName.equals("selected")) {
            menuItem.setSelected(newValue instanceof Boolean && ((Boolean)newValue).booleanValue());
        }
        else if (propertyName.equals("enabled")) {
            menuItem.setEnabled(newValue instanceof Boolean && ((Boolean)newValue).booleanValue());
        }
        else if (propertyName.equals(Action.MNEMONIC_KEY)) {
            try {
                menuItem.setMnemonic(((Integer)newValue).intValue());
            }
            catch (NullPointerException nullError) {
                String mnemonic = (newValue == null) ? "null" : "'"+(char)((Integer)newValue).intValue()+"'";
                handleNullPointerException(menuItem, "setMnemonic("+mnemonic+")");
            }
        }
    }

    private static void handleNullPointerException(Object obj, String methodCall) {
        String name = obj.getClass().getName();
        int lastDot = name.lastIndexOf('.');
        // With no dot the full name is kept.
        if (lastDot >= 0) {
            name = name.substring(lastDot+1);
        }
        System.err.println("ActionMenuItem.propertyChange: NullPointerException catched at "+
                           name+"@"+Integer.toString(obj.hashCode(), 16)+"."+methodCall);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0/*VERSION*/);
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws
                            ClassNotFoundException, IOException {
        // Only version 0 can be read; a higher byte fails with IOException.
        byte version = in.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + version + ")");
        in.defaultReadObject();
        action = (Action)in.readObject();
        // Reapplies the platform shortcut setup after the action has been restored.
        SwingUtil.initCtrlShortcutForMac(this);
        notInReadObject = true;
    }

    /**
     * A simple weak reference with an owner reference.
     */
    private static class OwnedWeakReference extends WeakReference {
        private ActionPropertyChangeListener owner;

        OwnedWeakReference(Object target, ReferenceQueue queue, ActionPropertyChangeListener owner) {
            super(target, queue);
            this.owner = owner;
        }

        public ActionPropertyChangeListener getOwner() {
            return owner;
        }
    }

    /**
     * Links an action to a weakly held menu item. Stale listeners are removed lazily: on the next
     * event after the item was collected, or when any new listener drains the shared queue.
     */
    private static class ActionPropertyChangeListener implements PropertyChangeListener, Serializable {

        // ---------- static -----------

        private static ReferenceQueue queue;

        /**
         * Get the reference queue of expired menu item weak references.
         * The owner listeners of the expired references are unregistered
         * from their actions when the queue is polled.
         */
        private static ReferenceQueue getQueue() {
            // Lazy creation is synchronized so that every listener shares one queue. Once created,
            // the queue is never replaced.
            synchronized (ActionPropertyChangeListener.class) {
                if (queue == null) {
                    queue = new ReferenceQueue();
                }
            }
            return queue;
        }

        // ---------- dynamic -----

        /**
         * Weak reference to the target menu item, owned by this listener.
         */
        private transient OwnedWeakReference target;
        private Action action;

        public ActionPropertyChangeListener(JMenuItem menuItem, Action action) {
            setTarget(menuItem);
            this.action = action;
        }

        public final void propertyChange(PropertyChangeEvent evt) {
            JMenuItem menuItem = getTarget();
            // The item was collected, so this listener unregisters itself and the event is
            // dropped.
            if (menuItem == null) { // the menu item was garbage collected
                getAction().removePropertyChangeListener(this);
            }
            else {
                actionPropertyChanged(menuItem, getAction(), evt);
            }
        }

        /**
         * Override point. By default it calls the shared static handler directly, not the item's
         * own propertyChange.
         */
        protected void actionPropertyChanged(JMenuItem item, Action action,
                                             PropertyChangeEvent evt)
        {
            ActionMenuItem.propertyChange(item, evt);
        }

        /**
         * Set the weak reference to the menu item.
         * The reference queue is checked for expired references
         * and thus it is ensured that the action holds
         * no more listeners than reasonable.
         */
        private void setTarget(JMenuItem target) {
            // Drains expired references from all listeners, not just this one, before the new
            // reference is created.
            ReferenceQueue queue = getQueue();
            OwnedWeakReference ref;
            while ((ref = (OwnedWeakReference)queue.poll()) != null) {
                // Unregister the action listener from the action
                ActionPropertyChangeListener owner = ref.getOwner();
                Action action = owner.getAction();
                if (action != null) {
                    action.removePropertyChangeListener(owner);
                }
            }
            // Create new weak reference to the menu item.
            this.target = new OwnedWeakReference(target, queue, this);
        }

        /**
         * Get null or the target menu item if it is not yet GCed.
         */
        public JMenuItem getTarget() {
            // Returns null if no target was set, for example after deserializing a null item, or
            // if the item was collected.
            return (target == null) ? null : (JMenuItem)target.get();
        }

        public Action getAction() {
            return action;
        }

        /**
         * The weak reference is transient, so the item itself is written after the defaults. If
         * the item was already collected, null is written.
         */
        private void writeObject(ObjectOutputStream os) throws IOException {
            os.defaultWriteObject();
            os.writeObject(getTarget());
        }

        private void readObject(ObjectInputStream is)
            throws IOException, ClassNotFoundException {
            is.defaultReadObject();
            JMenuItem target = (JMenuItem)is.readObject();
            // A null item leaves target unset; getTarget then returns null and the first event
            // removes this listener.
            if (target != null) {
                setTarget(target);
            }
        }
    } // end. class ActionPropertyChangeListener


} // end. class ActionMenuItem
