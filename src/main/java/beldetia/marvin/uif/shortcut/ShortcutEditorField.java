/*
 * Text field that captures one keystroke as a keyboard shortcut: each press of a key other than
 * Tab or a bare modifier replaces the held shortcut, shows its name as the text and fires an
 * action event.
 */
package beldetia.marvin.uif.shortcut;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Simple text editor for editing keyboard shortcuts.
 */
public class ShortcutEditorField extends JTextField {
    private Shortcut shortcut;

    public ShortcutEditorField(final int columns) {
        super(columns);
    }

    public void setShortcut(Shortcut shortcut) {
        this.shortcut = shortcut;
        setText((shortcut != null) ? shortcut.getName() : "");
        // Action listeners hear of every change, clearing included.
        fireActionPerformed();
    }

    public Shortcut getShortcut() {
        return shortcut;
    }

    protected void processKeyEvent(final KeyEvent e) {
        // Tab goes to the default handling so that focus can still leave the field.
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            super.processKeyEvent(e);
        } else {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                int keyCode = e.getKeyCode();
                // A modifier alone makes no shortcut; it only modifies the next key, so Ctrl then
                // S gives one Ctrl+S shortcut.
                if ((keyCode != KeyEvent.VK_CONTROL) &&
                    (keyCode != KeyEvent.VK_META) && (keyCode != KeyEvent.VK_ALT) &&
                    (keyCode != KeyEvent.VK_SHIFT) &&
                    (keyCode != KeyEvent.VK_UNDEFINED)) {
                    setShortcut(new KeyboardShortcut(KeyStroke.getKeyStrokeForEvent(
                                e)));
                }
            }
            // Every other key event is consumed, so typed characters never reach the text.
            e.consume();
        }
    }
}
