/*
 * Keeps a list model that mirrors one ItemGroup, plus a single-choice selection over it. Each edit
 * changes the group first and then calls refresh, which rebuilds the list from a fresh copy of the
 * group's items and selects the row the edit left off at. The five Action fields only forward to
 * move, remove, addSeparator and toggleVisible, so buttons bound to them act on whatever row is
 * selected when they are clicked. Row text comes from getLabel, which falls back from the item's
 * display name to the registry action's name and then to the item ID.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.support.DefaultItem;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Edits the order and contents of one item group (menu, popup or toolbar): the selected item
 * can be moved up or down, removed, shown/hidden, and a separator inserted. Item names come
 * from the actions of the registry.
 */
public class ItemGroupModel {

    private final ItemGroup group;
    private final ActionRegistry registry;
    /**
     * Holds a copied list rather than the group itself, so it is stale after any change to the
     * group until refresh replaces it.
     */
    private final ListModelAdapter items;
    private final DefaultListSelectionModel selection = new DefaultListSelectionModel();
    private final Action upAction = new AbstractAction("Move Up") {
        public void actionPerformed(ActionEvent e) { move(-1); }
    };
    private final Action downAction = new AbstractAction("Move Down") {
        public void actionPerformed(ActionEvent e) { move(1); }
    };
    private final Action removeAction = new AbstractAction("Remove") {
        public void actionPerformed(ActionEvent e) { remove(); }
    };
    private final Action separatorAction = new AbstractAction("Add Separator") {
        public void actionPerformed(ActionEvent e) { addSeparator(); }
    };
    private final Action visibleAction = new AbstractAction("Show/Hide") {
        public void actionPerformed(ActionEvent e) { toggleVisible(); }
    };

    public ItemGroupModel(ItemGroup group, ActionRegistry registry) {
        this.group = group;
        this.registry = registry;
        this.items = new ListModelAdapter(snapshot());
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Copies the group's items in index order into a new list, so list rows equal group indexes
     * right after each refresh.
     */
    private List snapshot() {
        List l = new ArrayList();
        for (int i = 0; i < group.getItemCount(); i++) {
            l.add(group.getItem(i));
        }
        return l;
    }

    /**
     * Replaces the whole list, which gives views one removed event and one added event, then
     * selects the given row. An index outside 0..size-1, such as -1 after the only item is
     * removed, clears the selection instead.
     */
    private void refresh(int select) {
        items.setDelegate(snapshot());
        if (select >= 0 && select < items.getSize()) {
            selection.setSelectionInterval(select, select);
        } else {
            selection.clearSelection();
        }
    }

    public ItemGroup getGroup() { return group; }
    public ListModel getItems() { return items; }
    public ListSelectionModel getSelection() { return selection; }
    public Action getUpAction() { return upAction; }
    public Action getDownAction() { return downAction; }
    public Action getRemoveAction() { return removeAction; }
    public Action getSeparatorAction() { return separatorAction; }
    public Action getVisibleAction() { return visibleAction; }

    /** The text shown for an item: the action's name, "----" for separators. */
    public String getLabel(Item item) {
        if (item.isSeparator()) {
            return "----------";
        }
        // The name is picked in order: display name, then the registry action's NAME, then the
        // item ID. For example, an item with no display properties and no registered action shows
        // its ID.
        String name = item.getDisplayProperties() != null ? item.getDisplayProperties().getDisplayName() : null;
        if (name == null && registry != null && registry.getAction(item.getID()) != null) {
            name = (String)registry.getAction(item.getID()).getValue(Action.NAME);
        }
        if (name == null) {
            name = item.getID();
        }
        // Mnemonic markers are stripped and hidden items are wrapped in parentheses, so a hidden
        // "&Open" shows as "(Open)".
        name = name.replace("&", "");
        return item.isVisible() ? name : "(" + name + ")";
    }

    private Item selected() {
        // With single selection, the min index is the only selected row, or -1 when nothing is
        // selected.
        int i = selection.getMinSelectionIndex();
        return i >= 0 && i < items.getSize() ? (Item)items.getElementAt(i) : null;
    }

    public void move(int delta) {
        Item item = selected();
        if (item == null) {
            return;
        }
        // The target is worked out from the item's current position: index 2 with delta -1 goes to
        // 1. Moves past either end are ignored.
        int to = group.indexOf(item) + delta;
        if (to < 0 || to >= group.getItemCount()) {
            return;
        }
        group.move(item, to);
        // Reselects the moved item at its new index, so repeated clicks keep moving the same item.
        refresh(to);
    }

    public void remove() {
        Item item = selected();
        if (item != null) {
            int i = group.indexOf(item);
            group.remove(item);
            // Selects the item that took the removed one's place, or the new last item. Removing
            // index 4 of 5 selects 3; removing the only item passes -1, which clears the
            // selection.
            refresh(Math.min(i, group.getItemCount() - 1));
        }
    }

    public void addSeparator() {
        // Inserts right after the selection, or appends when nothing is selected; refresh then
        // selects the new separator.
        int i = selected() != null ? group.indexOf(selected()) + 1 : group.getItemCount();
        group.add(i, DefaultItem.createSeparator());
        refresh(i);
    }

    /** Adds an action item after the selection (or at the end). */
    public void addAction(String actionID) {
        int i = selected() != null ? group.indexOf(selected()) + 1 : group.getItemCount();
        group.add(i, new DefaultItem(actionID));
        refresh(i);
    }

    public void toggleVisible() {
        Item item = selected();
        if (item != null) {
            item.setVisible(!item.isVisible());
            // Only this row is redrawn, because the list still holds the same item object. Its row
            // equals the group index as long as the list was refreshed after the last change to
            // the group.
            items.fireChanged(group.indexOf(item));
        }
    }

    public void release() {
    }
}
