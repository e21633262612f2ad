/*
 * Lets listeners register and unregister for property change events from an object.
 */
package beldetia.marvin.uif.util.bean;

import java.beans.PropertyChangeListener;

public interface Observable {

    void addPropertyChangeListener(PropertyChangeListener listener);
    
    void removePropertyChangeListener(PropertyChangeListener listener);
    
}
