package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;

import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Shortcut schemes as read from or written to XML: for each scheme its ID, name, parent,
 * editability and the key strokes bound to action IDs; plus the active scheme.
 */
public class ShortcutsInfo {

    /** One scheme. */
    public static class SchemeInfo {
        public String id;
        public String name;
        public String parent;
        /**
         * Schemes are editable unless stated otherwise.
         */
        public boolean editable = true;
        /** Pairs {actionID, key stroke text}. */
        public final List bindings = new ArrayList();
    }

    private final List schemes = new ArrayList();
    private String active;

    public ShortcutsInfo() {
    }

    /** Captures the keyboard shortcuts defined locally in each scheme of the manager. */
    public ShortcutsInfo(ShortcutManager sm) {
        active = sm.getActive();
        ShortcutScheme[] all = sm.getShortcutSchemes();
        for (int i = 0; i < all.length; i++) {
            SchemeInfo si = new SchemeInfo();
            si.id = all[i].getID();
            si.name = all[i].getName();
            si.parent = all[i].getParentID();
            si.editable = all[i].isEditable();
            Shortcut[] shortcuts = all[i].getShortcuts();
            for (int j = 0; j < shortcuts.length; j++) {
                // Only keyboard shortcuts defined in this scheme itself are kept. Inherited ones
                // come back through the parent ID.
                if (shortcuts[j] instanceof KeyboardShortcut && all[i].isLocallyDefined(shortcuts[j])) {
                    // The stroke is stored as KeyStroke text and parsed back by
                    // KeyStroke.getKeyStroke in installShortcuts.
                    si.bindings.add(new String[] {all[i].getCommandID(shortcuts[j]),
                            ((KeyboardShortcut)shortcuts[j]).getKeyStroke().toString()});
                }
            }
            schemes.add(si);
        }
    }

    public void addScheme(SchemeInfo si) {
        schemes.add(si);
    }

    public int getSchemeCount() {
        return schemes.size();
    }

    public SchemeInfo getScheme(int i) {
        return (SchemeInfo)schemes.get(i);
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    void add(ShortcutsInfo other) {
        // Appended, so duplicate IDs may appear. installShortcuts keeps the first.
        schemes.addAll(other.schemes);
        // The other info's active scheme wins only when it names one.
        if (other.active != null) {
            active = other.active;
        }
    }

    /** Adds the schemes (parents first, as listed) to the manager and activates the active one. */
    public void installShortcuts(ShortcutManager sm) {
        // List order matters: a parent must come before its children. A parent listed later or not
        // found leaves the scheme without a parent.
        for (int i = 0; i < schemes.size(); i++) {
            SchemeInfo si = getScheme(i);
            // A scheme the manager already has, or an earlier duplicate, wins.
            if (sm.hasShortcutSchema(si.id)) {
                continue;
            }
            ShortcutScheme parent = si.parent != null ? sm.getShortcutScheme(si.parent) : null;
            ShortcutScheme scheme = new ShortcutScheme(parent, si.id, si.name);
            for (int j = 0; j < si.bindings.size(); j++) {
                String[] b = (String[])si.bindings.get(j);
                KeyStroke k = KeyStroke.getKeyStroke(b[1]);
                // Unparsable strokes are dropped silently.
                if (k != null) {
                    scheme.addShortcut(b[0], new KeyboardShortcut(k));
                }
            }
            scheme.setEditable(si.editable);
            sm.addShortcutScheme(scheme);
        }
        // Activates only a scheme that actually exists in the manager.
        if (active != null && sm.hasShortcutSchema(active)) {
            sm.setActive(active);
        }
    }
}
