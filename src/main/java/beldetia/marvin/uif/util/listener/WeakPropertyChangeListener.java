package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Property change listener holding its owner weakly; events go to
 * {@link #propertyChanged(Object, Object, PropertyChangeEvent)} while the owner lives.
 */
public abstract class WeakPropertyChangeListener extends AbstractWeakListener implements PropertyChangeListener {

    public WeakPropertyChangeListener(Object owner, Object source) {
        // Fixes the interface, so release calls
        // removePropertyChangeListener(PropertyChangeListener) on the source.
        super(owner, source, PropertyChangeListener.class);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Null after the owner was collected; by then this listener has removed itself from its
        // source and the event is dropped.
        Object owner = getTarget();
        if (owner != null) {
            propertyChanged(owner, evt.getSource(), evt);
        }
    }

    protected abstract void propertyChanged(Object owner, Object source, PropertyChangeEvent evt);
}
