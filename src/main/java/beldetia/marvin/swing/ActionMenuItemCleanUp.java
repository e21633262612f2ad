package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The actions associated to menu components cannot deregister
 * without help.
 * Calls the menu item's removeFromAction method when its popup menu
 * becomes invisible or its top menu is removed from the menu bar.
 */
class ActionMenuItemCleanUp implements PopupMenuListener, ContainerListener {
    private Container menu;
    private JPopupMenu topPopup = null;
    private JMenu topMenu = null;
    private Container menuParent = null;
    private Container menuBar = null;
    private MActionComponent menuItem;

    /**
     * menu must be a Component whose ancestor chain contains a JPopupMenu, JMenu or JMenuBar.
     * Otherwise topPopup stays null when the popup listener is added.
     */
    public ActionMenuItemCleanUp(Container menu, MActionComponent menuItem) {
        this.menu = menu;
        this.menuItem = menuItem;
        /* Walk up through popup menus and menus. If a menu bar is found,
           listen for the removal of the top menu; otherwise listen for
           the top popup menu becoming invisible. */
        Component ancestor = (Component)menu;
        Component menuOrNull = null;
        while (ancestor != null) {
            if (ancestor instanceof JPopupMenu) {
                topPopup = (JPopupMenu)ancestor;
                // For a popup the invoker is followed, not the parent, so a submenu popup leads to
                // its JMenu.
                ancestor = topPopup.getInvoker();
                if (ancestor instanceof JMenu) {
                    menuOrNull = ancestor;
                }
            }
            else if (ancestor instanceof JMenu) {
                menuOrNull = ancestor;
                // Each JMenu overwrites topPopup, so the outermost popup reached is the one
                // listened to.
                topPopup = ((JMenu)menuOrNull).getPopupMenu();
                ancestor = ancestor.getParent();
            }
            else if (ancestor instanceof JMenuBar) {
                menuBar = (JMenuBar)ancestor;
                // topMenu is the last JMenu seen before the bar, which is the menu directly in the
                // bar. It is null if no menu was passed.
                topMenu = (JMenu)menuOrNull;
                // Listens on both the menu's parent and the bar; only the removal of topMenu
                // triggers cleanup.
                menuParent = menu.getParent();
                if (menuParent != null) {
                    menuParent.addContainerListener(this);
                }
                menuBar.addContainerListener(this);
                // In the menu bar case no popup listener is added.
                return;
            }
            else {
                ancestor = null;
            }
        }
        topPopup.addPopupMenuListener(this);
    }

    public void componentAdded(ContainerEvent e) {
    }

    public void componentRemoved(ContainerEvent e) {
        // Cleanup runs once, then both container listeners detach.
        if (e.getChild() == topMenu) {
            cleanup();
            if (menuParent != null) {
                menuParent.removeContainerListener(this);
            }
            if (menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    /**
     * Runs on every close, including a chosen item, not only on cancel. The listener then
     * detaches, so cleanup happens at most once.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        cleanup();
        topPopup.removePopupMenuListener(this);
    }

    private void cleanup() {
        menuItem.removeFromAction();
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
