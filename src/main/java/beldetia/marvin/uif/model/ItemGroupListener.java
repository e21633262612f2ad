/*
 * Callbacks an item group uses to report one added, removed or moved child each.
 */
package beldetia.marvin.uif.model;

import java.util.EventListener;

public interface ItemGroupListener extends EventListener {

    public void itemAdded(GroupEvent e);

    public void itemRemoved(GroupEvent e);

    public void itemMoved(GroupEvent e);
}
