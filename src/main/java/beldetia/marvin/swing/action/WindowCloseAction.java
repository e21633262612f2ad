/*
 * doAction builds a WINDOW_CLOSING event for the window and calls the given listener's
 * windowClosing directly, bypassing the event queue.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * Closes a window as its close box does: the window listener gets windowClosing (resource key
 * "close", accelerator Ctrl/Cmd+W).
 */
public class WindowCloseAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final Window window;
    private final WindowListener listener;

    public WindowCloseAction(ResourceBundle res, Window window, WindowListener listener) {
        super("close", res.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        this.window = window;
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Only this listener receives the event, and the window closes only if the listener closes
        // it; a null window makes the event constructor throw IllegalArgumentException.
        listener.windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
