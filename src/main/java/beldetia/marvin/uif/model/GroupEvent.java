package beldetia.marvin.uif.model;

import java.util.EventObject;

/**
 * A child was added to, removed from or moved in an {@link ItemGroup}.
 */
public class GroupEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final Item child;
    private final int index;

    public GroupEvent(ItemGroup source, Item child, int index) {
        super(source);
        this.child = child;
        this.index = index;
    }

    public Item getChild() {
        return child;
    }

    /**
     * DefaultItemGroup gives the child's new position for add and move, and its old position for
     * remove.
     */
    public int getIndex() {
        return index;
    }
}
