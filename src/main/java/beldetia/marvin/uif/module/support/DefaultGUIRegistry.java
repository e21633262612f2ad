/*
 * A mutable GUI registry: an ID, an optional parent ID and display name, a menu bar tree, and
 * popup and toolbar trees kept by ID in insertion order. Every setter, and each add or actual
 * remove, fires a property change through Model. clone gives an independent copy: listeners are
 * dropped and every DefaultItem tree is cloned.
 */
package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.model.support.DefaultItem;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GUI registry built from a configuration: a menu bar, popups and toolbars by ID.
 */
public class DefaultGUIRegistry extends Model implements GUIRegistry, PublicCloneable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentID;
    private String displayName;
    private ItemGroup menuBar;
    private LinkedHashMap popups = new LinkedHashMap();
    private LinkedHashMap toolBars = new LinkedHashMap();

    public DefaultGUIRegistry(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        String old = this.id;
        this.id = id;
        firePropertyChange("ID", old, id);
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String id) {
        String old = parentID;
        parentID = id;
        firePropertyChange("parentID", old, id);
    }

    public String getDisplayName() {
        // With no display name set, the ID is shown instead.
        return displayName != null ? displayName : id;
    }

    public void setDisplayName(String name) {
        String old = displayName;
        displayName = name;
        firePropertyChange("displayName", old, name);
    }

    public ItemGroup getMenuBar() {
        return menuBar;
    }

    public void setMenuBar(ItemGroup menuBar) {
        ItemGroup old = this.menuBar;
        this.menuBar = menuBar;
        firePropertyChange("menuBar", old, menuBar);
    }

    public String[] getPopupIDs() {
        return (String[])popups.keySet().toArray(new String[popups.size()]);
    }

    public ItemGroup getPopup(String id) {
        return (ItemGroup)popups.get(id);
    }

    public void addPopup(ItemGroup popup) {
        // Keyed by the popup's own ID: a second popup with the same ID replaces the first and
        // keeps the first one's place in the order.
        popups.put(popup.getID(), popup);
        // The old value is null, so the event is never suppressed as unchanged, even though it
        // names only the added popup.
        firePropertyChange("popups", null, popup);
    }

    public void removePopup(String id) {
        Object old = popups.remove(id);
        // Removing an unknown ID changes nothing and fires nothing.
        if (old != null) {
            firePropertyChange("popups", old, null);
        }
    }

    public String[] getToolBarIDs() {
        return (String[])toolBars.keySet().toArray(new String[toolBars.size()]);
    }

    public ToolBarGroup getToolBar(String id) {
        return (ToolBarGroup)toolBars.get(id);
    }

    public void addToolBar(ToolBarGroup toolBar) {
        // Keyed the same way as in addPopup: a toolbar's own ID decides which entry it replaces.
        toolBars.put(toolBar.getID(), toolBar);
        firePropertyChange("toolBars", null, toolBar);
    }

    public void removeToolBar(String id) {
        Object old = toolBars.remove(id);
        if (old != null) {
            firePropertyChange("toolBars", old, null);
        }
    }

    @Override
    public Object clone() {
        DefaultGUIRegistry c = (DefaultGUIRegistry)super.clone();
        // copy(null) returns null, so a registry without a menu bar clones to one without a menu
        // bar.
        c.menuBar = (ItemGroup)copy(menuBar);
        c.popups = copy(popups);
        c.toolBars = copy(toolBars);
        return c;
    }

    private static LinkedHashMap copy(Map m) {
        LinkedHashMap r = new LinkedHashMap();
        for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            // Keys are shared strings. Each value is cloned only if it is a DefaultItem and shared
            // otherwise, and the LinkedHashMap keeps the order.
            r.put(e.getKey(), copy(e.getValue()));
        }
        return r;
    }

    private static Object copy(Object o) {
        return (o instanceof DefaultItem) ? ((DefaultItem)o).clone() : o;
    }
}
