package beldetia.marvin.uif.shortcut;

import javax.swing.KeyStroke;

/**
 * A keyboard shortcut: one key stroke. Its name is the key stroke's text form
 * (e.g. "ctrl pressed O"), which {@link KeyStroke#getKeyStroke(String)} reads back.
 */
public class KeyboardShortcut implements Shortcut, java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private final KeyStroke keyStroke;

    public KeyboardShortcut(KeyStroke keyStroke) {
        // Null is rejected here because equals, hashCode and getName all use the key stroke
        // without a check.
        if (keyStroke == null) {
            throw new NullPointerException("Key stroke cannot be null!");
        }
        this.keyStroke = keyStroke;
    }

    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    public String getName() {
        return keyStroke.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the key stroke alone, so two instances for the same stroke are
        // one key in a scheme's maps.
        return (o instanceof KeyboardShortcut) && keyStroke.equals(((KeyboardShortcut)o).keyStroke);
    }

    @Override
    public int hashCode() {
        return keyStroke.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
