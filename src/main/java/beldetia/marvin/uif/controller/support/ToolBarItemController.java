package beldetia.marvin.uif.controller.support;

import javax.swing.JToolBar;

/**
 * Interface for controllers which capable of filling toolbar components.
 */
public interface ToolBarItemController extends ItemController {
    /**
     * Unlike menus, toolbars get a single fill method.
     */
    public void fill(JToolBar parent);
}
