package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Configures menu items as menus are ({@link MenuConfigurer}) and also shows the accelerator
 * key of the action.
 */
class MenuItemConfigurer implements Configurer {

    private static final Configurer INSTANCE = new MenuItemConfigurer();

    public static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(JComponent comp, ActionProperties cfg, ConfigurationContext context) {
        // The menu settings are applied first; the tooltip set below replaces whatever
        // MenuConfigurer put there.
        MenuConfigurer.getInstance().configure(comp, cfg, context);
        // JMenu is a JMenuItem, but Swing's JMenu throws an Error from setAccelerator, so menus
        // are skipped.
        if (comp instanceof JMenuItem && !(comp instanceof JMenu)) {
            ((JMenuItem)comp).setAccelerator(cfg.getAccelerator());
        }
        // A null long description clears the tooltip.
        comp.setToolTipText(cfg.getLongDescription());
    }
}
