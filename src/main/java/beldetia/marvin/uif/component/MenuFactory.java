package beldetia.marvin.uif.component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * This interface represents factory for creating menu components.
 */
public interface MenuFactory {

    /**
     * Returns a newly created instance of {@link JMenuBar}.
     */
    public JMenuBar createMenuBar();

    /**
     * Returns a newly created instance of {@link JPopupMenu}.
     */
    public JPopupMenu createPopupMenu();

    /**
     * Returns a newly created instance of {@link JMenu}.
     */
    public JMenu createMenu();

    /**
     * Returns a newly created instance of {@link JMenuItem}.
     */
    public JMenuItem createMenuItem();

    /**
     * Returns a newly created instance of {@link JCheckBoxMenuItem}.
     */
    public JCheckBoxMenuItem createCheckBoxMenuItem();

    /**
     * Returns a newly created instance of {@link JRadioButtonMenuItem}.
     */
    public JRadioButtonMenuItem createRadioButtonMenuItem();
}
