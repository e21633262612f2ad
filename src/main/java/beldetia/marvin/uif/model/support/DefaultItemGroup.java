/*
 * Keeps an item group's children in a list and calls ItemGroupListeners after each change to that
 * list. Listener storage is created on the first registration, so a group without listeners skips
 * dispatch entirely. clone copies the whole subtree, since each DefaultItem child goes through its
 * own clone.
 */
package beldetia.marvin.uif.model.support;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * A list of items with listeners notified of additions, removals and moves.
 */
public class DefaultItemGroup extends DefaultItem implements ItemGroup {

    private static final long serialVersionUID = 1L;
    private List items = new ArrayList();
    private transient EventListenerList listeners;

    public DefaultItemGroup(String id) {
        super(id);
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int index) {
        return (Item)items.get(index);
    }

    public Item getItem(String id) {
        if (id == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            // Children with a null ID never match, and the first match wins.
            if (id.equals(getItem(i).getID())) {
                return getItem(i);
            }
        }
        return null;
    }

    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    public void add(Item item) {
        add(items.size(), item);
    }

    public void add(int index, Item item) {
        items.add(index, item);
        // The event carries the position the item now holds, and listeners run only after the list
        // has changed.
        fire(0, new GroupEvent(this, item, index));
    }

    public void remove(Item item) {
        // Only the first equal entry is removed; an item not in the group fires nothing.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            fire(1, new GroupEvent(this, item, index));
        }
    }

    public void move(Item item, int newIndex) {
        // newIndex counts positions after the removal: moving a in [a, b, c] to 2 gives [b, c] and
        // then [b, c, a]. An item not in the group fires nothing.
        if (items.remove(item)) {
            items.add(newIndex, item);
            fire(2, new GroupEvent(this, item, newIndex));
        }
    }

    public synchronized void addItemGroupListener(ItemGroupListener l) {
        if (listeners == null) {
            listeners = new EventListenerList();
        }
        listeners.add(ItemGroupListener.class, l);
    }

    public synchronized void removeItemGroupListener(ItemGroupListener l) {
        if (listeners != null) {
            listeners.remove(ItemGroupListener.class, l);
        }
    }

    private void fire(int kind, GroupEvent e) {
        if (listeners == null) {
            return;
        }
        // The array is a snapshot, so listeners added or removed during dispatch do not change
        // this round.
        ItemGroupListener[] ls = listeners.getListeners(ItemGroupListener.class);
        for (int i = 0; i < ls.length; i++) {
            if (kind == 0) {
                ls[i].itemAdded(e);
            } else if (kind == 1) {
                ls[i].itemRemoved(e);
            } else {
                ls[i].itemMoved(e);
            }
        }
    }

    /** Deep copy: children are cloned too; listeners are not copied. */
    @Override
    public Object clone() {
        DefaultItemGroup c = (DefaultItemGroup)super.clone();
        // super.clone copied this field as well, so it is cleared to stop the copy from notifying
        // the original's listeners.
        c.listeners = null;
        c.items = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
            Object child = items.get(i);
            // Children that are not DefaultItem are shared with the copy, not copied.
            c.items.add(child instanceof DefaultItem ? ((DefaultItem)child).clone() : child);
        }
        return c;
    }
}
