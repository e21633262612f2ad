package beldetia.marvin.uif.util.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * Watches the input of the application while a popup-like content pane is shown: a mouse press
 * outside the content pane, Escape, or the owner window moving, resizing, closing or losing
 * focus cancels the popup ({@link #cancelPopup()}); the grabber then removes itself.
 */
public abstract class WindowGrabber implements AWTEventListener {

    private Window window;
    private Container contentPane;

    public WindowGrabber(Window window, Container contentPane) {
        this.window = window;
        this.contentPane = contentPane;
        // Registered with the toolkit, so events of every window of the application arrive here,
        // not only those of this window. ungrab removes the listener.
        Toolkit.getDefaultToolkit().addAWTEventListener(this,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
                | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
    }

    protected abstract void cancelPopup();

    /** Stops grabbing and cancels the popup. */
    public void ungrab() {
        // A null window marks a finished grab, so a second ungrab neither removes the listener
        // again nor cancels the popup twice.
        if (window == null) {
            return;
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        // Cleared before cancelPopup, so events dispatched while the popup closes are ignored.
        window = null;
        contentPane = null;
        cancelPopup();
    }

    public void eventDispatched(AWTEvent event) {
        if (window == null) {
            return;
        }
        switch (event.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            Component c = ((MouseEvent)event).getComponent();
            // A press with no component counts as outside.
            if (c == null || !SwingUtilities.isDescendingFrom(c, contentPane)) {
                ungrab();
            }
            break;
        case KeyEvent.KEY_PRESSED:
            if (((KeyEvent)event).getKeyCode() == KeyEvent.VK_ESCAPE) {
                ungrab();
            }
            break;
        case ComponentEvent.COMPONENT_MOVED:
        case ComponentEvent.COMPONENT_RESIZED:
            // Components inside the window fire these events too; only the window's own events
            // count.
            if (event.getSource() == window) {
                ungrab();
            }
            break;
        case WindowEvent.WINDOW_CLOSING:
        case WindowEvent.WINDOW_CLOSED:
        case WindowEvent.WINDOW_ICONIFIED:
        case WindowEvent.WINDOW_DEACTIVATED:
            if (event.getSource() == window) {
                ungrab();
            }
            break;
        default:
            break;
        }
    }
}
