/*
 * Lists item groups as Entry objects in a single-choice list whose first row is selected at start,
 * and turns the selected entry into a fresh ItemGroupModel on request. The public constructor
 * walks a menu bar depth-first to build the entries, while subclasses pass their own list through
 * the protected constructor. The DialogProvider is only stored and handed out, so that views can
 * open an editor dialog with the group model.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Edits menus: lists the item groups (for the menu bar: every menu and sub-menu, named by its
 * path) and gives an {@link ItemGroupModel} for the selected one; the menu move dialog (the
 * provider) edits it.
 */
public class MenuManagerModel {

    /** A group with its display path. */
    public static class Entry {
        private final ItemGroup group;
        private final String path;

        Entry(ItemGroup group, String path) {
            this.group = group;
            this.path = path;
        }

        public ItemGroup getGroup() { return group; }

        /**
         * The list shows an entry by this path, because the default list renderer displays
         * toString.
         */
        @Override
        public String toString() { return path; }
    }

    private final ActionRegistry registry;
    private final DialogProvider itemEditor;
    private final ListModelAdapter groups;
    private final DefaultListSelectionModel selection = new DefaultListSelectionModel();

    public MenuManagerModel(ItemGroup menuBar, ActionRegistry registry, DialogProvider itemEditor) {
        this(collect(menuBar), registry, itemEditor);
    }

    protected MenuManagerModel(List entries, ActionRegistry registry, DialogProvider itemEditor) {
        this.registry = registry;
        this.itemEditor = itemEditor;
        this.groups = new ListModelAdapter(entries);
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting row 0 gives "Edit..." a target at once; an empty list leaves nothing selected.
        if (groups.getSize() > 0) {
            selection.setSelectionInterval(0, 0);
        }
    }

    private static List collect(ItemGroup menuBar) {
        List l = new ArrayList();
        if (menuBar != null) {
            collect(menuBar, "", l);
        }
        return l;
    }

    /**
     * Walks depth-first, adding each parent before its children, and only items that are
     * themselves groups become entries. Each is named by its display name without '&', or by its
     * ID, and joined to its parent's path with " > ". A menu "&File" holding the sub-menu "Recent"
     * gives "File" and then "File > Recent".
     */
    private static void collect(ItemGroup g, String prefix, List out) {
        for (int i = 0; i < g.getItemCount(); i++) {
            Item item = g.getItem(i);
            if (item instanceof ItemGroup) {
                String name = item.getDisplayProperties() != null && item.getDisplayProperties().getDisplayName() != null
                        ? item.getDisplayProperties().getDisplayName().replace("&", "") : item.getID();
                String path = prefix.length() == 0 ? name : prefix + " > " + name;
                out.add(new Entry((ItemGroup)item, path));
                collect((ItemGroup)item, path, out);
            }
        }
    }

    public ListModel getGroups() { return groups; }
    public ListSelectionModel getSelection() { return selection; }
    public DialogProvider getItemEditor() { return itemEditor; }

    /** The editing model of the selected group, or null. */
    public ItemGroupModel createSelectedGroupModel() {
        int i = selection.getMinSelectionIndex();
        if (i < 0) {
            return null;
        }
        // Each call builds a new model over the live group, so edits made through it change that
        // group.
        return new ItemGroupModel(((Entry)groups.getElementAt(i)).getGroup(), registry);
    }

    public ActionRegistry getRegistry() {
        return registry;
    }

    public void release() {
    }
}
