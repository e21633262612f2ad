package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.bean.Observable;

import java.io.Serializable;

/**
 * One GUI configuration: the menu bar, the popups and the toolbars of a module, each an
 * item tree referring to actions by ID. Property "toolBars" is fired when a toolbar is added or
 * removed, "popups" likewise, "menuBar" when the menu bar is replaced.
 */
public interface GUIRegistry extends Observable, Cloneable, Serializable {

    public String getID();

    public void setID(String id);

    public String getParentID();

    public void setParentID(String id);

    public String getDisplayName();

    public void setDisplayName(String name);

    /** The menu bar, or null. */
    public ItemGroup getMenuBar();

    public void setMenuBar(ItemGroup menuBar);

    public String[] getPopupIDs();

    /**
     * GUIModule treats a null result as "no such popup".
     */
    public ItemGroup getPopup(String id);

    public void addPopup(ItemGroup popup);

    public void removePopup(String id);

    public String[] getToolBarIDs();

    /**
     * GUIModule treats a null result as "no such toolbar".
     */
    public ToolBarGroup getToolBar(String id);

    public void addToolBar(ToolBarGroup toolBar);

    public void removeToolBar(String id);

    /** A deep copy: the copy's item trees can be edited without touching this one. */
    public Object clone() throws CloneNotSupportedException;
}
