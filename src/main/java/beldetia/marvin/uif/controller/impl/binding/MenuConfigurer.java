/*
 * Applies an action's properties to a menu button under a ConfigurationContext. Text is always
 * set. The mnemonic and icon are set only when the context's menu flags allow them and are cleared
 * otherwise. A help ID is stored as a client property. A single shared instance serves all
 * callers.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Configures the state of a JMenuItem, JMenu and JCheckBoxMenuItem.
 */
class MenuConfigurer implements Configurer {
    private static Configurer INSTANCE = new MenuConfigurer();

    public static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(JComponent comp, ActionProperties cfg, ConfigurationContext context) {
        // The component must be an AbstractButton; any other type throws ClassCastException.
        AbstractButton b = (AbstractButton) comp;
        b.setText(cfg.getName());
        if (context.isMenuMnemonicEnabled()) {
            if (cfg.getMnemonicKey() != null) {
                b.setMnemonic(cfg.getMnemonicKey().intValue());
            } else {
                // Clears any mnemonic left from an earlier configuration when the face has none.
                b.setMnemonic('\0');
            }
            // The displayed index is changed only when the face defines one.
            if (cfg.getDisplayedMnemonicIndex() != null) {
                b.setDisplayedMnemonicIndex(cfg.getDisplayedMnemonicIndex());
            }
        } else {
            b.setMnemonic('\0');
        }
        if (context.isMenuIconsEnabled()) {
            b.setIcon(cfg.getSmallIcon());
        } else {
            b.setIcon(null);
        }
        // Without a help ID the previous client property value is left in place.
        if (cfg.getHelpID() != null) {
            b.putClientProperty("helpID", cfg.getHelpID());
        }
    }

}
