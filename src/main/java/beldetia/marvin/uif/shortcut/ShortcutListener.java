package beldetia.marvin.uif.shortcut;

import java.util.EventListener;

/**
 * Interface for listening on shortcut changes of a shortcut scheme.
 */
public interface ShortcutListener extends EventListener {
    /**
     * Called on the thread that changed the scheme, right after the change.
     */
    void shortcutChanged(final ShortcutEvent e);
}
