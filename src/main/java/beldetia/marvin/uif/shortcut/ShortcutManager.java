/*
 * Keeps the registered shortcut schemes keyed by ID in insertion order and tracks which one is
 * active. A scheme can be added only after its parent, and a parent cannot be removed while a
 * child refers to it, so iteration lists parents before children. Changing the active ID flips the
 * active flag on the old and new scheme and fires property changes for both the ID and the scheme.
 * Cloning rebuilds each scheme from its local bindings.
 */
package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShortcutManager extends Model implements PublicCloneable {
    public static final String PROPERTY_ACTIVE_SHORTCUT_SET = "activeShortcutSet";
    public static final String PROPERTY_ACTIVE = "active";

    private String activeSetID;
    private Map schemes = new LinkedHashMap();

    public ShortcutManager() {
    }

    public void clear() {
        // Deactivating first matters because getActiveShortcutScheme looks the scheme up in the
        // map; after clearing, the old scheme would keep its active flag.
        setActive(null);
        schemes.clear();
    }

    public void addShortcutScheme(final ShortcutScheme schema) {
        if (schema == null) {
            throw new NullPointerException("Scheme cannot be null!");
        }

        if (schemes.containsKey(schema.getID())) {
            throw new IllegalArgumentException("ShortcutSchema with " +
                schema.getID() + " id already registered!");
        }

        // The parent must already be registered, which keeps parents ahead of children in
        // iteration order.
        if ((schema.getParent() != null) &&
                !hasShortcutSchema(schema.getParent().getID())) {
            throw new IllegalArgumentException("Missing parent schema for schema " +
                schema.getID() + "!");
        }

        schemes.put(schema.getID(), schema);

        // The first scheme added while none is active becomes active.
        if (activeSetID == null) {
            setActive(schema.getID());
        }
    }

    public boolean canRemove(final ShortcutScheme schema) {
        // Removal needs the scheme to be editable, registered and no registered scheme's parent,
        // and at least one other scheme must remain.
        return schema.isEditable() && hasShortcutSchema(schema.getID()) &&
        !isParent(schema.getID()) && (schemes.size() > 1);
    }

    public void removeShortcutSchema(final String schemeID) {
        if (schemeID == null) {
            throw new NullPointerException("Id cannot be null!");
        }

        // Unknown IDs are ignored without error.
        if (!hasShortcutSchema(schemeID)) {
            return;
        }

        if (isParent(schemeID)) {
            throw new IllegalArgumentException("Cannot delete a parent schema!");
        }

        schemes.remove(schemeID);

        if ((activeSetID != null) && activeSetID.equals(schemeID)) {
            String newID = null;

            if (!schemes.isEmpty()) {
                // The earliest-added remaining scheme takes over; when none is left, no scheme is
                // active.
                newID = (String) (schemes.keySet().iterator().next());
            }

            setActive(newID);
        }
    }

    private boolean isParent(final String schemeID) {
        ShortcutScheme schema = getShortcutScheme(schemeID);

        if (schema == null) {
            return false;
        }

        for (Iterator iter = schemes.values().iterator(); iter.hasNext();) {
            ShortcutScheme cur = (ShortcutScheme) iter.next();

            if (schema.equals(cur.getParent())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasShortcutSchema(final String id) {
        return schemes.containsKey(id);
    }

    public String[] getShortcutSchemaIDs() {
        return (String[]) (schemes.keySet().toArray(
            new String[schemes.keySet().size()]));
    }

    public ShortcutScheme[] getShortcutSchemes() {
        return (ShortcutScheme[]) (schemes.values().toArray(
            new ShortcutScheme[schemes.values().size()]));
    }

    public ShortcutScheme getActiveShortcutScheme() {
        return getShortcutScheme(activeSetID);
    }

    public ShortcutScheme getShortcutScheme(final String id) {
        if (id == null) {
            return null;
        }

        return (ShortcutScheme) (schemes.get(id));
    }

    public void setActive(final String id) {
        // Unknown IDs and the current ID change nothing; null is accepted and leaves no scheme
        // active.
        if (((id == null) || hasShortcutSchema(id)) &&
                !Utils.equals(id, activeSetID)) {
            Object oldValue = activeSetID;
            // The old scheme is captured before the ID changes, since getActiveShortcutScheme
            // resolves through the current ID.
            Object oldSet = getActiveShortcutScheme();

            if (getActiveShortcutScheme() != null) {
                getActiveShortcutScheme().setActive(false);
            }

            activeSetID = id;

            if (getActiveShortcutScheme() != null) {
                getActiveShortcutScheme().setActive(true);
            }

            firePropertyChange(PROPERTY_ACTIVE, oldValue, getActive());
            firePropertyChange(PROPERTY_ACTIVE_SHORTCUT_SET, oldSet,
                getActiveShortcutScheme());
        }
    }

    public String getActive() {
        return activeSetID;
    }

    public Object clone() {
        ShortcutManager ret = (ShortcutManager) super.clone();
        ret.schemes = new LinkedHashMap();
        // With the ID cleared, the first cloned scheme becomes active inside addShortcutScheme;
        // the original ID is restored by setActive at the end.
        ret.activeSetID = null;

        for (Iterator iter = schemes.values().iterator(); iter.hasNext();) {
            ShortcutScheme cur = (ShortcutScheme) iter.next();
            // The parent's clone is found by ID in the new manager, which works because iteration
            // yields each parent before its children.
            ShortcutScheme clone = new ShortcutScheme(ret.getShortcutScheme(
                        cur.getParentID()), cur.getID(), cur.getName());
            // copy the local bindings and removals of the original scheme
            Shortcut[] names = cur.getOverridenShortcuts();

            for (int i = 0; i < names.length; i++) {
                // A non-null command is a local binding and is added again; null marks a locally
                // removed shortcut, which is removed again in the clone.
                if (cur.getCommandID(names[i]) != null) {
                    clone.addShortcut(cur.getCommandID(names[i]), names[i]);
                } else {
                    clone.removeShortcut(names[i]);
                }
            }

            ret.addShortcutScheme(clone);
        }

        ret.setActive(activeSetID);

        return ret;
    }
}
