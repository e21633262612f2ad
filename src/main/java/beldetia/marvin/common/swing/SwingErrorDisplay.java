package beldetia.marvin.common.swing;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows errors and warnings of a molecule panel in message dialogs; without a display the text goes
 * to the standard error. The hourglass of the panel is switched off before a message is shown.
 */
public class SwingErrorDisplay implements ErrorDisplay, java.io.Serializable {

    private final Component parent;
    private final JApplet applet;
    private final Object owner;

    /**
     * @param parent the component the dialogs are centered on
     * @param applet the applet the panel runs in, or null
     * @param owner  the panel; when it is a {@link HourglassHandler} its hourglass is ended before a
     *               message, when it is a {@link ParentPanelIface} its window owns the dialog
     */
    public SwingErrorDisplay(Component parent, JApplet applet, Object owner) {
        this.parent = parent;
        this.applet = applet;
        this.owner = owner;
    }

    /**
     * The message and the throwable's text are joined with no separator. For example, "Load
     * failed: " plus "x" gives "Load failed: x". With a null throwable, the message is shown
     * unchanged.
     */
    public void error(String message, Throwable t) {
        String text = message;
        if (t != null) {
            String tm = t.getMessage();
            text = (message == null ? "" : message) + (tm != null ? tm : t.toString());
            t.printStackTrace();
        }
        show(text, "Error", JOptionPane.ERROR_MESSAGE, parent);
    }

    public void error(Throwable t) {
        error(null, t);
    }

    public void warning(String message, Object p) {
        // The dialog is placed over p only when p is a Component; otherwise the constructor's
        // parent is used.
        show(message, "Warning", JOptionPane.WARNING_MESSAGE,
                p instanceof Component ? (Component)p : parent);
    }

    public void firewallError(SecurityException e, Object p) {
        // Only the wording depends on the applet; the dialog is the same either way.
        String where = applet != null ? "The applet" : "The program";
        show(where + " is not allowed to do this operation:\n" + e.getMessage(),
                "Security", JOptionPane.ERROR_MESSAGE,
                p instanceof Component ? (Component)p : parent);
    }

    /**
     * The order of preference is the owner's dialog, but only when its window is a dialog, then
     * the owner's frame, then c.
     */
    private Component dialogParent(Component c) {
        if (owner instanceof ParentPanelIface) {
            ParentPanelIface pp = (ParentPanelIface)owner;
            if (pp.isParentWindowDialog() && pp.getParentDialog() != null) {
                return pp.getParentDialog();
            }
            if (pp.getParentFrame() != null) {
                return pp.getParentFrame();
            }
        }
        return c;
    }

    private void show(final String text, final String title, final int type, final Component c) {
        // The hourglass is ended before the headless check, so it also stops when only standard
        // error is written.
        if (owner instanceof HourglassHandler) {
            ((HourglassHandler)owner).endHourglass();
        }
        // Without a display, showMessageDialog would throw HeadlessException, so the text is
        // printed and the method returns.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + text);
            return;
        }
        // The dialog parent is resolved when the runnable runs, not when it is queued.
        Runnable r = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(dialogParent(c), text, title, type);
            }
        };
        // On the event thread the modal dialog blocks the caller until it is closed. From other
        // threads it is queued and the caller returns at once.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
