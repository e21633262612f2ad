package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.model.support.DefaultItem;
import beldetia.marvin.uif.util.PublicCloneable;

import java.util.ArrayList;
import java.util.List;

/**
 * One GUI configuration as read from XML: an ID, an optional parent configuration it
 * customizes, a display name, an optional include path (the entries are then read from that
 * resource when first needed), and entries: the menu bar, popups and toolbars it defines and
 * the popups/toolbars it removes. {@link #configure(GUIRegistry)} puts copies of the entries
 * into a registry, replacing groups of the same ID.
 */
public class Configuration implements PublicCloneable {

    /**
     * A null ID makes Module file the configuration under "default".
     */
    private String id;
    private String parent;
    private String displayName;
    private String includePath;
    private ItemGroup menuBar;
    private List popups = new ArrayList();
    private List toolBars = new ArrayList();
    private List removedPopups = new ArrayList();
    private List removedToolBars = new ArrayList();

    public Configuration() {
    }

    public Configuration(String id) {
        this.id = id;
    }

    public String getID() { return id; }
    public void setID(String id) { this.id = id; }
    public String getParent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public String getIncludePath() { return includePath; }
    public void setIncludePath(String path) { includePath = path; }

    public ItemGroup getMenuBar() { return menuBar; }
    public void setMenuBar(ItemGroup menuBar) { this.menuBar = menuBar; }
    public List getPopups() { return popups; }
    public List getToolBars() { return toolBars; }
    public List getRemovedPopups() { return removedPopups; }
    public List getRemovedToolBars() { return removedToolBars; }

    public void addPopup(ItemGroup popup) { replace(popups, popup); }
    public void addToolBar(ToolBarGroup toolBar) { replace(toolBars, toolBar); }
    public void removePopup(String id) { removedPopups.add(id); }
    public void removeToolBar(String id) { removedToolBars.add(id); }

    /**
     * Keeps the position of an existing group with the same ID and otherwise appends. Groups
     * already in the list must have a non-null ID.
     */
    private static void replace(List list, ItemGroup g) {
        for (int i = 0; i < list.size(); i++) {
            if (((ItemGroup)list.get(i)).getID().equals(g.getID())) {
                list.set(i, g);
                return;
            }
        }
        list.add(g);
    }

    /**
     * Name, parent and include path alone do not count as entries.
     */
    public boolean hasEntries() {
        return menuBar != null || !popups.isEmpty() || !toolBars.isEmpty()
            || !removedPopups.isEmpty() || !removedToolBars.isEmpty();
    }

    /**
     * Adds the entries of the other configuration (its groups replace groups of the same ID);
     * the name and parent are taken over where this one has none.
     */
    public void add(Configuration other) {
        if (other == null) {
            return;
        }
        // Name and parent are only filled in, while the other's entries override: its menu bar
        // replaces this one whole.
        if (displayName == null) {
            displayName = other.displayName;
        }
        if (parent == null) {
            parent = other.parent;
        }
        if (other.menuBar != null) {
            menuBar = other.menuBar;
        }
        for (int i = 0; i < other.popups.size(); i++) {
            addPopup((ItemGroup)other.popups.get(i));
        }
        for (int i = 0; i < other.toolBars.size(); i++) {
            addToolBar((ToolBarGroup)other.toolBars.get(i));
        }
        // Removal lists are appended, so the same ID may be removed twice.
        removedPopups.addAll(other.removedPopups);
        removedToolBars.addAll(other.removedToolBars);
    }

    /** Applies the entries to the registry (copies, so the configuration stays reusable). */
    public void configure(GUIRegistry registry) {
        // Removals run before additions. A popup that is both removed and defined ends up present
        // with the new definition.
        if (displayName != null) {
            registry.setDisplayName(displayName);
        }
        for (int i = 0; i < removedPopups.size(); i++) {
            registry.removePopup((String)removedPopups.get(i));
        }
        for (int i = 0; i < removedToolBars.size(); i++) {
            registry.removeToolBar((String)removedToolBars.get(i));
        }
        if (menuBar != null) {
            // Only DefaultItem instances are copied. Other items are shared between the
            // configuration and the registry.
            registry.setMenuBar((ItemGroup)copy(menuBar));
        }
        for (int i = 0; i < popups.size(); i++) {
            registry.addPopup((ItemGroup)copy(popups.get(i)));
        }
        for (int i = 0; i < toolBars.size(); i++) {
            registry.addToolBar((ToolBarGroup)copy(toolBars.get(i)));
        }
    }

    private static Object copy(Object o) {
        return (o instanceof DefaultItem) ? ((DefaultItem)o).clone() : o;
    }

    public Object clone() {
        try {
            // The lists are new, but the groups and menu bar inside them are shared with the
            // original.
            Configuration c = (Configuration)super.clone();
            c.popups = new ArrayList(popups);
            c.toolBars = new ArrayList(toolBars);
            c.removedPopups = new ArrayList(removedPopups);
            c.removedToolBars = new ArrayList(removedToolBars);
            return c;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }
}
