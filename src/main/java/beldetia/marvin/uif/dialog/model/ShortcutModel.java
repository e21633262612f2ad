/*
 * Holds the one shortcut being entered for a scheme in the shortcut editor; it starts empty and
 * reports each change as the shortcut property. Two actions set it directly: one to the Tab key
 * with no modifiers, one back to null. getAssignedCommand looks the current shortcut up in the
 * scheme and the registry to name any action already bound to it. SchemeManagerModel reads
 * getShortcut after the editor dialog is opened.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShortcutModel extends Model {
    /**
     * Property name that setShortcut fires, with the old and new shortcut as values.
     */
    public static final String PROPERTY_SHORTCUT = "shortcut";
    private static final String CLEAR_NAME = "clear.name";
    private static final String TAB_NAME = "tab.name";
    private ShortcutScheme scheme;
    private ActionRegistry registry;
    private Shortcut shortcut;
    private ResourceBundle bundle;
    private Action clearAction;
    private Action tabAction;

    public ShortcutModel(ShortcutScheme scheme, ActionRegistry registry) {
        this.scheme = scheme;
        this.registry = registry;
        this.shortcut = null;
        bundle = BundleUtil.getBundle(ShortcutModel.class.getName(), ShortcutModel.class);
        this.initActions();
    }

    private void initActions() {
        clearAction = new ClearAction(bundle.getString(CLEAR_NAME));
        tabAction = new TabAction(bundle.getString(TAB_NAME));
    }

    public Shortcut getShortcut() {
        return shortcut;
    }

    public void setShortcut(Shortcut shortcut) {
        Shortcut oldShortcut = this.getShortcut();
        this.shortcut = shortcut;
        this.firePropertyChange(PROPERTY_SHORTCUT, oldShortcut, this.getShortcut());
    }

    /**
     * Returns the display name of the action the scheme binds to the current shortcut. It returns
     * null if there is no shortcut, no binding, or no such action in the registry.
     */
    public String getAssignedCommand() {
        if (null == shortcut) {
            return null;
        }
        String commandID = scheme.getCommandID(shortcut);
        if (null == commandID || null == registry.getAction(commandID)) {
            return null;
        }
        // "Name" is the value of the Action.NAME key.
        return (String)registry.getAction(commandID).getValue("Name");
    }

    public Action getTabAction() {
        return tabAction;
    }

    public Action getClearAction() {
        return clearAction;
    }

    private class TabAction extends AbstractAction {
        public TabAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Key code 9 is KeyEvent.VK_TAB, and modifiers 0 means none.
            ShortcutModel.this.setShortcut(new KeyboardShortcut(KeyStroke.getKeyStroke(9, 0)));
        }
    }

    private class ClearAction extends AbstractAction {
        public ClearAction(String s) {
            super(s);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Null clears the shortcut, so SchemeManagerModel adds nothing when the dialog is
            // confirmed.
            ShortcutModel.this.setShortcut(null);
        }
    }
}
