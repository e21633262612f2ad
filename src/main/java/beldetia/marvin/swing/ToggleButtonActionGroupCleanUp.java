/*
 * Detaches a set of radio menu items from their actions once the menu holding them is dismissed
 * for good. The constructor walks upward from the given menu, moving from popups to their invokers
 * and from menus to their parents. This finds the outermost popup, and the top-level menu if there
 * is a menu bar. With a menu bar it listens for that top menu being removed from its container;
 * otherwise it listens for the outermost popup hiding. Either trigger calls cleanup, which calls
 * removeFromAction on every item, and then unregisters the listener that fired.
 */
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
 * Removes the menu items from their actions when the topmost popup menu
 * becomes invisible, or when the topmost menu is removed from its menu bar.
 */
class ToggleButtonActionGroupCleanUp implements PopupMenuListener, ContainerListener {

    private JMenu menu;
    /**
     * Outermost popup reached by the walk; it is the one watched when no menu bar is found.
     */
    private JPopupMenu topPopup = null;
    /**
     * Top-level menu sitting on the menu bar; it stays null without a bar, so componentRemoved
     * then never matches a child.
     */
    private JMenu topMenu = null;
    private Container menuParent = null;
    private Container menuBar = null;
    private ActionRadioButtonMenuItem[] menuItems;
    private ToggleButtonActionGroup actionTreeRoot;

    public ToggleButtonActionGroupCleanUp(JMenu menu,
            ActionRadioButtonMenuItem[] actionMenuItems,
            ToggleButtonActionGroup actionTreeRoot) {

        this.menu = menu;
        this.menuItems = actionMenuItems;
        this.actionTreeRoot = actionTreeRoot;

        // Example: a submenu inside a bar menu. The JMenu branch records the submenu and its popup
        // and moves to its parent, the outer popup. The popup branch jumps to that popup's
        // invoker, the outer menu. The JMenu branch then moves to the outer menu's parent, the
        // JMenuBar, so topMenu becomes the outer menu.
        Component parent = menu;
        JMenu topInvokerMenu = null;
        while(parent != null) {
            if(parent instanceof JPopupMenu) {
                topPopup = (JPopupMenu) parent;
                // A popup's invoker is followed instead of its parent, because the popup's own
                // component parent is not the menu that opened it.
                parent = topPopup.getInvoker();
                if(parent instanceof JMenu) {
                    topInvokerMenu = (JMenu) parent;
                }
                continue;
            }
            if(parent instanceof JMenu) {
                topInvokerMenu = (JMenu)parent;
                topPopup = topInvokerMenu.getPopupMenu();
                parent = parent.getParent();
                continue;
            }
            if(parent instanceof JMenuBar) {
                menuBar = (JMenuBar) parent;
                topMenu = topInvokerMenu;
                menuParent = menu.getParent();
                if(menuParent != null) {
                    // Removal events from either container are checked only against topMenu, so
                    // removing any other child leaves the items attached.
                    menuParent.addContainerListener(this);
                }
                menuBar.addContainerListener(this);

                return;
            }
            parent = parent.getParent();
        }
        // Reached only when the walk ran out of parents without meeting a JMenuBar; the
        // constructor returns early in the menu bar case.
        topPopup.addPopupMenuListener(this);
    }

    public void componentAdded(ContainerEvent e) {}

    public void componentRemoved(ContainerEvent e) {
        // Cleanup and unregistering happen only when the removed child is exactly the top menu.
        if(e.getChild() == topMenu) {
            cleanup();
            if(menuParent != null) {
                menuParent.removeContainerListener(this);
            }
            if(menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
    /**
     * Fires on each hide of the outermost popup, so the first hide detaches the items and removes
     * this listener.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        cleanup();
        topPopup.removePopupMenuListener(this);
    }
    public void popupMenuCanceled(PopupMenuEvent e) {}

    private void cleanup() {
       for(int i=0;i<menuItems.length;i++) {
           menuItems[i].removeFromAction();
       }
    }
}
