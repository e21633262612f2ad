package beldetia.marvin.uif.dialog.model;

import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model showing a java.util.List that can be replaced; a null list shows nothing.
 */
public class ListModelAdapter extends AbstractListModel {

    private static final long serialVersionUID = 1L;
    /**
     * Never null; a null list becomes the unmodifiable empty list.
     */
    private List delegate;

    public ListModelAdapter(List delegate) {
        this.delegate = delegate != null ? delegate : Collections.EMPTY_LIST;
    }

    public void setDelegate(List delegate) {
        // The old size must be read before the swap. The change is reported as removal of all old
        // rows and then addition of all new ones, with no event when both lists are empty.
        int old = getSize();
        this.delegate = delegate != null ? delegate : Collections.EMPTY_LIST;
        if (old > 0) {
            fireIntervalRemoved(this, 0, old - 1);
        }
        if (getSize() > 0) {
            fireIntervalAdded(this, 0, getSize() - 1);
        }
    }

    public List getDelegate() {
        return delegate;
    }

    public int getSize() {
        return delegate.size();
    }

    public Object getElementAt(int index) {
        return delegate.get(index);
    }

    /** Removes the element from the list (which must be modifiable). */
    public void removeElement(Object o) {
        int i = delegate.indexOf(o);
        // An event fires only when the element was found.
        if (i >= 0) {
            delegate.remove(i);
            fireIntervalRemoved(this, i, i);
        }
    }

    /** Tells the views that the element at the index changed. */
    public void fireChanged(int index) {
        fireContentsChanged(this, index, index);
    }
}
