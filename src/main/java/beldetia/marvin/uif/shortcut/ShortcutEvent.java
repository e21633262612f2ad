/*
 * Event a ShortcutScheme fires when a shortcut is bound to or unbound from a command; the type is
 * one of the two constants, and the source is the firing scheme, which getShortcutScheme casts
 * back.
 */
package beldetia.marvin.uif.shortcut;

import java.util.EventObject;

public class ShortcutEvent extends EventObject {
    public static final int SHORTCUT_ADDED = 1;
    public static final int SHORTCUT_REMOVED = 2;

    private int type;
    private String commandID;
    private Shortcut shortcut;

    public ShortcutEvent(
        final ShortcutScheme source,
        final int type,
        final String commandID,
        final Shortcut shortcut) {
        super(source);
        this.type = type;
        this.commandID = commandID;
        this.shortcut = shortcut;
    }

    public int getType() {
        return type;
    }

    public ShortcutScheme getShortcutScheme() {
        return (ShortcutScheme) getSource();
    }

    public String getCommandID() {
        return commandID;
    }

    public Shortcut getShortcut() {
        return shortcut;
    }
}
