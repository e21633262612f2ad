package beldetia.marvin.uif.controller.support;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Interface for controllers which capable of filling menus, menu bars and popup
 * menus.
 */
public interface MenuItemController extends ItemController {
    public void fill(JMenu parent);

    public void fill(JMenuBar parent);

    public void fill(JPopupMenu parent);

    /**
     * Dynamic controllers are detected by AbstractGroupController.hasVisibleDynamicItem.
     */
    public boolean isDynamic();
}
