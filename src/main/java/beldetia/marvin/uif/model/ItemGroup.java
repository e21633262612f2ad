package beldetia.marvin.uif.model;

/**
 * An item holding an ordered list of items: a menu bar, menu, popup or toolbar.
 */
public interface ItemGroup extends Item {

    public int getItemCount();

    public Item getItem(int index);

    /** The first child with the given ID, or null. */
    public Item getItem(String id);

    public int indexOf(Item item);

    public void add(Item item);

    public void add(int index, Item item);

    public void remove(Item item);

    /**
     * DefaultItemGroup counts newIndex as a position after the item has been taken out.
     */
    public void move(Item item, int newIndex);

    public void addItemGroupListener(ItemGroupListener l);

    public void removeItemGroupListener(ItemGroupListener l);
}
