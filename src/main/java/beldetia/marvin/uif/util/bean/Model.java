/*
 * Base for observable beans: listeners sit in a PropertyChangeSupport created on the first
 * registration. Subclasses report changes through the protected firePropertyChange overloads,
 * which do nothing until a listener has been added. The support is transient and is cleared in
 * clone, so neither a deserialized object nor a copy keeps any listeners.
 */
package beldetia.marvin.uif.util.bean;

import beldetia.marvin.uif.util.PublicCloneable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class of bean-like models: holds the property change listeners and fires the events.
 * A clone gets no listeners of the original.
 */
public abstract class Model implements Observable, PublicCloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private transient PropertyChangeSupport changeSupport;

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            // A null listener is ignored and does not create the support object.
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(name, listener);
    }

    public synchronized void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(name, listener);
        }
    }

    public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
        // Listeners registered for a single property are included, wrapped by
        // PropertyChangeSupport in PropertyChangeListenerProxy objects.
        return changeSupport == null ? new PropertyChangeListener[0]
                                     : changeSupport.getPropertyChangeListeners();
    }

    /**
     * Fires an event; equal non-null old and new values fire nothing, a null name means
     * "everything may have changed".
     */
    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        // Read once into a local, so the null check and the call use the same object even though
        // this method is not synchronized.
        PropertyChangeSupport cs = changeSupport;
        if (cs == null) {
            return;
        }
        cs.firePropertyChange(name, oldValue, newValue);
    }

    protected void firePropertyChange(String name, boolean oldValue, boolean newValue) {
        // Booleans and ints are boxed so that equal values, such as true and true, are dropped as
        // no change.
        firePropertyChange(name, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    protected void firePropertyChange(String name, int oldValue, int newValue) {
        firePropertyChange(name, Integer.valueOf(oldValue), Integer.valueOf(newValue));
    }

    @Override
    public Object clone() {
        try {
            Model m = (Model)super.clone();
            // Object.clone copied the reference, so without this the copy would fire to the
            // original's listeners.
            m.changeSupport = null;
            return m;
        } catch (CloneNotSupportedException ex) {
            // Not reached in practice, because Model implements Cloneable through PublicCloneable.
            throw new InternalError(ex.toString());
        }
    }
}
