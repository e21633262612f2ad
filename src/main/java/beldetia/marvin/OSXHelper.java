package beldetia.marvin;

import java.awt.Desktop;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

/**
 * Delivers the application events of macOS (open a file from the Finder, quit from the
 * application menu) as property changes: "apple.OpenFile" with the file path (String) as new
 * value and "apple.Quit". Where the desktop does not offer these events (other systems), no
 * event is ever fired.
 */
public class OSXHelper {
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    private OSXHelper() {
    }

    /** Creates a helper and registers it for the desktop's open-file and quit events. */
    public static OSXHelper getNewInstance() {
        OSXHelper h = new OSXHelper();
        if (Desktop.isDesktopSupported()) {
            Desktop d = Desktop.getDesktop();
            if (d.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                // setOpenFileHandler replaces any earlier handler, so only the most recently
                // created helper receives open-file events.
                d.setOpenFileHandler(e -> {
                    for (File f : e.getFiles()) {
                        // An old value of null makes PropertyChangeSupport fire every time, even
                        // when the same path is opened twice.
                        h.support.firePropertyChange("apple.OpenFile", null, f.getPath());
                    }
                });
            }
            if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                d.setQuitHandler((e, response) -> {
                    h.support.firePropertyChange("apple.Quit", null, Boolean.TRUE);
                    // The quit is always cancelled here, so an "apple.Quit" listener must end the
                    // application itself.
                    response.cancelQuit();
                });
            }
        }
        return h;
    }

    public void addListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
