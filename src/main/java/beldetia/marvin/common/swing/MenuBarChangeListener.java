package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Notified when a molecule panel replaces its menu bar (e.g. after the GUI configuration
 * changed), so the window holding the panel can show the new one.
 */
public interface MenuBarChangeListener {

    /**
     * menuBar is the bar now in use. The replaced one is not passed.
     */
    public void menuBarChanged(JMenuBar menuBar);
}
