/*
 * Builds plain Swing menu components with one setting, the lightweight flag, which decides whether
 * popups may be drawn as lightweight components. It reaches popups from createPopupMenu and the
 * popup of each menu from createMenu, and it is read when a component is made, so changing it
 * affects only components created afterwards.
 */
package beldetia.marvin.uif.component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The factory for creating menu components.
 */
public final class DefaultMenuFactory implements MenuFactory, java.io.Serializable {

    /**
     * Shared instance built by the no-argument constructor, so it starts with lightweight popups
     * on; calling setUseLightWeight on it changes the result for every later caller of
     * getInstance.
     */
    private static MenuFactory INSTANCE = new DefaultMenuFactory();

    private boolean              useLightWeight;

    public static MenuFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new factory instance.
     * <p>It will create components with useLightWeight=true.
     */
    public DefaultMenuFactory() {
        this(true);
    }

    /**
     * Creates a new factory instance.
     * @param useLightWeight Controls using lightweight popup components.
     */
    public DefaultMenuFactory(final boolean useLightWeight) {
        this.useLightWeight = useLightWeight;
    }

    public JCheckBoxMenuItem createCheckBoxMenuItem() {
        return new JCheckBoxMenuItem();
    }

    public JMenu createMenu() {
        // Copied into a local so each menu keeps the flag it was created with, even if the factory
        // setting changes later.
        final boolean lightWeight = useLightWeight;
        return new JMenu() {

            @Override
            protected WinListener createWinListener(final JPopupMenu p) {
                // JMenu calls this with its popup menu as that popup is built, so the flag is
                // applied there.
                p.setLightWeightPopupEnabled(lightWeight);
                return super.createWinListener(p);
            }
        };
    }

    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    public JMenuItem createMenuItem() {
        return new JMenuItem();
    }

    public JPopupMenu createPopupMenu() {
        final JPopupMenu result = new JPopupMenu();
        result.setLightWeightPopupEnabled(useLightWeight);
        return result;
    }

    public JRadioButtonMenuItem createRadioButtonMenuItem() {
        return new JRadioButtonMenuItem();
    }

    public boolean isUseLightWeight() {
        return useLightWeight;
    }

    public void setUseLightWeight(final boolean useLightWeight) {
        this.useLightWeight = useLightWeight;
    }
}
