/*
 * Resolves shortcut bindings through a chain of schemes: each scheme stores only its local changes
 * and asks its parent for every shortcut it does not define. A local entry either binds a shortcut
 * to a command or, with a null value, masks the inherited binding; a second map from command to
 * local shortcuts is kept in step by addShortcut and removeShortcut. Each binding change fires a
 * ShortcutEvent, and a listener registered on the parent re-fires the parent's events from this
 * scheme unless the shortcut is defined here. Editing methods throw IllegalStateException when the
 * scheme is not editable.
 */
package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * Stores a set of shortcuts and their associated command IDs.
 * A shortcut can be associated with only one command within the scheme.
 * A scheme may have a parent scheme whose bindings it inherits and can
 * locally override or remove.
 *
 * @see beldetia.marvin.uif.shortcut.Shortcut
 */
public class ShortcutScheme extends Model {
    private static final long serialVersionUID = 1L;

    public static String PROPERTY_NAME = "name";

    public static String PROPERTY_EDITABLE = "editable";

    public static String PROPERTY_ACTIVE = "active";

    private final ShortcutScheme parent;

    private final String id;

    private String name;

    private boolean editable;

    private boolean active;

    /** Shortcut to command ID; a null value marks a shortcut removed locally. */
    private Map localShortcuts;

    /** Command ID to the list of its locally bound shortcuts. */
    private Map reverseMapping;

    /**
     * Holds ShortcutListeners, including the handlers of child schemes.
     */
    private EventListenerList listenerList;

    /**
     * Creates a new ShortcutScheme object without a parent.
     */
    public ShortcutScheme(final String id, final String name) {
        this(null, id, name);
    }

    /**
     * Creates a new ShortcutScheme object.
     */
    public ShortcutScheme(final ShortcutScheme parent,
                          final String id,
                          final String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
        localShortcuts = new LinkedHashMap();
        reverseMapping = new HashMap();
        listenerList = new EventListenerList();
        editable = true;

        if (parent != null) {
            // Parent changes reach this scheme's own listeners through handleEvent.
            parent.addShortcutListener(new ParentHandler(this, parent));
        }
    }

    private void checkEditable() throws IllegalStateException {
        if (!isEditable()) {
            throw new IllegalStateException("ShortcutSet is read-only!");
        }
    }

    protected void fireShortcutEvent(final ShortcutEvent e) {
        ShortcutListener[] listeners = listenerList.getListeners(ShortcutListener.class);

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].shortcutChanged(e);
        }
    }

    protected void fireShortcutRemoved(final String commandID,
                                       final Shortcut k) {
        fireShortcutEvent(new ShortcutEvent(this,
                                            ShortcutEvent.SHORTCUT_REMOVED,
                                            commandID, k));
    }

    protected void fireShortcutAdded(final String commandID, final Shortcut k) {
        fireShortcutEvent(new ShortcutEvent(this, ShortcutEvent.SHORTCUT_ADDED,
                                            commandID, k));
    }

    public void addShortcutListener(final ShortcutListener l) {
        listenerList.add(ShortcutListener.class, l);
    }

    public void removeShortcutListener(final ShortcutListener l) {
        listenerList.remove(ShortcutListener.class, l);
    }

    /**
     * Returns every locally defined shortcut, bound or masked, in the order each was last stored.
     */
    public Shortcut[] getOverridenShortcuts() {
        return (Shortcut[]) (localShortcuts.keySet()
                             .toArray(new Shortcut[localShortcuts.keySet()
                                                   .size()]));
    }

    private boolean isLocallyRemoved(Shortcut shortcut) {
        return isLocallyDefined(shortcut) &&
        (localShortcuts.get(shortcut) == null);
    }

    public boolean isLocallyDefined(Shortcut shortcut) {
        return localShortcuts.containsKey(shortcut);
    }

    public boolean isCommandLocallyBound(final String commandID) {
        return reverseMapping.containsKey(commandID);
    }

    public boolean isCommandBound(final String commandID) {
        // Only local bindings count at each level, so a command still reports bound when the
        // parent binds it even if this scheme masks all those shortcuts.
        return reverseMapping.containsKey(commandID) ||
        ((parent != null) && parent.isCommandBound(commandID));
    }

    public boolean isOverriden(final String commandID) {
        // A scheme without a parent is never overridden.
        if (parent == null) {
            return false;
        }

        if (reverseMapping.containsKey(commandID)) {
            return true;
        }

        // Without a local binding, the resolved lists are compared in order, so masking counts
        // too: parent [Ctrl+S] against this scheme's [] gives true.
        return !Arrays.equals(parent.getShortcuts(commandID), getShortcuts(commandID));
    }

    public void setName(final String name) {
        checkEditable();

        String p = getName();
        this.name = name;
        firePropertyChange(PROPERTY_NAME, p, getName());
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * No editable check here, so a read-only scheme can be made editable again.
     */
    public void setEditable(final boolean editable) {
        boolean p = isEditable();

        this.editable = editable;

        firePropertyChange(PROPERTY_EDITABLE, p, isEditable());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        boolean p = isActive();

        this.active = active;

        firePropertyChange(PROPERTY_ACTIVE, p, isActive());
    }

    public ShortcutScheme getParent() {
        return parent;
    }

    public String getParentID() {
        return (parent != null) ? parent.getID() : null;
    }

    public String getID() {
        return id;
    }

    public void setShortcut(final String commandID, final Shortcut shortcut) {
        checkEditable();

        // Every shortcut resolved for the command, inherited ones included, is unbound first, so
        // inherited ones get masked and the command ends with only the given shortcut.
        Shortcut[] shortcuts = getShortcuts(commandID);

        for (int i = 0; i < shortcuts.length; i++) {
            removeShortcut(shortcuts[i]);
        }

        addShortcut(commandID, shortcut);
    }

    public void addShortcut(final String commandID, final Shortcut a) {
        checkEditable();

        // A null command means unbinding the shortcut.
        if (commandID == null) {
            removeShortcut(a);

            return;
        }

        String cur = getCommandID(a);

        // Already bound to this command: nothing changes and no event fires; bound to another
        // command: that binding is removed first, which fires a removed event.
        if (cur != null) {
            if (cur.equals(commandID)) {
                return;
            } else {
                removeShortcut(a);
            }
        }

        // A local entry is stored only when the parent does not already map the shortcut to this
        // command; otherwise any local entry, such as a null mask, is dropped so the inherited
        // binding shows through again.
        if ((parent == null) ||
                (parent.getCommandID(a) == null) ||
                !parent.getCommandID(a).equals(commandID)) {
            // Removing before putting moves the key to the end of the LinkedHashMap order, since
            // put on an existing key keeps its old position.
            localShortcuts.remove(a);
            localShortcuts.put(a, commandID);
            addReverseMapping(commandID, a);
        } else {
            localShortcuts.remove(a);
        }

        fireShortcutAdded(commandID, a);
    }

    private void addReverseMapping(final String commandID, final Shortcut a) {
        List shortcuts = (List) reverseMapping.get(commandID);

        if (shortcuts == null) {
            shortcuts = new ArrayList();
            reverseMapping.put(commandID, shortcuts);
        }

        shortcuts.add(a);
    }

    private void removeReverseMapping(final Shortcut a, final String commandID) {
        List shortcuts = (List) reverseMapping.get(commandID);

        if (shortcuts != null) {
            shortcuts.remove(a);

            if (shortcuts.isEmpty()) {
                reverseMapping.remove(commandID);
            }
        }
    }

    public void removeShortcut(final Shortcut a) {
        // Null returns before the editable check, so it never throws.
        if (a == null) {
            return;
        }

        checkEditable();

        String cur = getCommandID(a);

        // Unbound shortcuts are left alone and fire no event.
        if (cur == null) {
            return;
        }

        localShortcuts.remove(a);

        // A null value is stored rather than the key deleted so that an inherited binding of the
        // same shortcut stays hidden; the prior remove moves it to the end of the order.
        localShortcuts.put(a, null);

        removeReverseMapping(a, cur);

        fireShortcutRemoved(cur, a);
    }

    public String getCommandID(final Shortcut a) {
        // A local entry wins even when it is a null mask, so the parent is asked only about
        // shortcuts not defined here.
        if (isLocallyDefined(a)) {
            return (String) localShortcuts.get(a);
        } else {
            return (parent != null) ? parent.getCommandID(a) : null;
        }
    }

    public String[] getCommandIDs() {
        // Shortcuts from getShortcuts are never masked, so each has a non-null command; the set
        // merges commands shared by several shortcuts.
        Set commands = new HashSet();
        Shortcut[] shortcuts = getShortcuts();

        for (int i = 0; i < shortcuts.length; i++) {
            commands.add(getCommandID(shortcuts[i]));
        }

        return (String[]) commands.toArray(new String[commands.size()]);
    }

    public Shortcut[] getShortcuts() {
        Set a = new HashSet();

        if (parent != null) {
            Shortcut[] shortcuts = parent.getShortcuts();

            for (int i = 0; i < shortcuts.length; i++) {
                // Inherited shortcuts are kept unless a local entry shadows them, whether it
                // rebinds or masks.
                if (!isLocallyDefined(shortcuts[i])) {
                    a.add(shortcuts[i]);
                }
            }
        }

        for (Iterator iter = localShortcuts.keySet().iterator();
                iter.hasNext();) {
            Shortcut cur = (Shortcut) iter.next();

            // Masks are skipped, so only locally bound shortcuts are added.
            if (!isLocallyRemoved(cur)) {
                a.add(cur);
            }
        }

        return (Shortcut[]) a.toArray(new Shortcut[a.size()]);
    }

    public Shortcut[] getShortcuts(final String commandID) {
        List a = new ArrayList();

        if (parent != null) {
            Shortcut[] shortcuts = parent.getShortcuts(commandID);

            for (int i = 0; i < shortcuts.length; i++) {
                // Example: the parent binds Ctrl+S to save, and this scheme masks Ctrl+S and binds
                // Ctrl+Shift+S to save; the parent's Ctrl+S is dropped here and reverseMapping
                // adds Ctrl+Shift+S, giving [Ctrl+Shift+S].
                if (!isLocallyDefined(shortcuts[i])) {
                    a.add(shortcuts[i]);
                }
            }
        }

        if (reverseMapping.containsKey(commandID)) {
            a.addAll((List) reverseMapping.get(commandID));
        }

        return (Shortcut[]) a.toArray(new Shortcut[a.size()]);
    }

    /**
     * Forwards a parent's event as this scheme's own, unless the shortcut is
     * locally defined here.
     */
    private void handleEvent(final ShortcutEvent e) {
        // A local entry hides the parent's change, since getCommandID here still returns the local
        // value.
        if (!isLocallyDefined(e.getShortcut())) {
            fireShortcutEvent(new ShortcutEvent(this, e.getType(),
                                                e.getCommandID(), e.getShortcut()));
        }
    }

    public String toString() {
        return "ShortcutScheme[" + id + "]";
    }

    /**
     * Weakly listens on the parent scheme and passes its events to the target scheme.
     */
    private static class ParentHandler extends AbstractWeakListener
        implements ShortcutListener {
        public ParentHandler(final ShortcutScheme target,
                             final ShortcutScheme parent) {
            super(target, parent, ShortcutListener.class);
        }

        public void shortcutChanged(ShortcutEvent e) {
            ShortcutScheme target = (ShortcutScheme) getTarget();

            if (target != null) {
                target.handleEvent(e);
            }
        }
    }
}
