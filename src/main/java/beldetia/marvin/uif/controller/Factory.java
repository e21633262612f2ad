package beldetia.marvin.uif.controller;

import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Creates the controllers of top level components (menu bars, popups, toolbars) from item
 * groups. The base key names the appearance context of the actions ("menu", "popup",
 * "toolbar").
 */
public interface Factory {

    /**
     * Each overload returns the controller for one top-level component. Overloads that omit
     * baseKey or modal leave that choice to the implementation.
     */
    public TopLevelController<JMenuBar> createMenuBar(ItemGroup menu);

    public TopLevelController<JMenuBar> createMenuBar(ItemGroup menu, String baseKey);

    public TopLevelController<JPopupMenu> createPopup(ItemGroup menu);

    public TopLevelController<JPopupMenu> createPopup(ItemGroup menu, boolean modal);

    public TopLevelController<JPopupMenu> createPopup(ItemGroup menu, String baseKey);

    public TopLevelController<JPopupMenu> createPopup(ItemGroup menu, String baseKey, boolean modal);

    public StyledController createToolBar(ToolBarGroup menu);

    public StyledController createToolBar(ToolBarGroup menu, String baseKey);
}
