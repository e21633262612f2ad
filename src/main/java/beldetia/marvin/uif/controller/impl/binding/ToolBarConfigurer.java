package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Configures toolbar buttons: icon (large one if asked for and present) and/or text as the
 * context allows, the tooltip from the short description or the name. A button that would
 * show neither gets its text.
 */
class ToolBarConfigurer implements Configurer {

    private static final Configurer INSTANCE = new ToolBarConfigurer();

    public static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(JComponent comp, ActionProperties cfg, ConfigurationContext context) {
        // Only AbstractButtons are accepted; any other component fails with a ClassCastException.
        AbstractButton b = (AbstractButton)comp;
        Icon icon = null;
        if (context.isToolbarIconsEnabled()) {
            // The large icon is used only when asked for and present; otherwise the small icon is
            // used, which may be null.
            icon = (context.getUseLargeToolBarIcons() && cfg.getLargeIcon() != null)
                    ? cfg.getLargeIcon() : cfg.getSmallIcon();
        }
        b.setIcon(icon);
        // Text is forced when there is no icon, so the button is not left blank unless the name is
        // null too.
        b.setText((context.isToolbarTextEnabled() || icon == null) ? cfg.getName() : null);
        // Without a short description the name serves as the tooltip.
        String tip = cfg.getShortDescription() != null ? cfg.getShortDescription() : cfg.getName();
        b.setToolTipText(tip);
        if (cfg.getHelpID() != null) {
            b.putClientProperty("helpID", cfg.getHelpID());
        }
    }
}
