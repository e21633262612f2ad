package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;

/**
 * Weak property change listener on an action: the owner receives the action's changes
 * as long as it is alive.
 */
public abstract class ActionPropertyChangeListener extends WeakPropertyChangeListener {

    private final Action action;

    /**
     * Does not register itself; the caller adds it to the action.
     */
    public ActionPropertyChangeListener(Object owner, Action action) {
        super(owner, action);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    @Override
    protected final void propertyChanged(Object owner, Object source, PropertyChangeEvent evt) {
        // The stored action is passed instead of the event's source.
        actionPropertyChanged(owner, action, evt);
    }

    protected abstract void actionPropertyChanged(Object owner, Action action, PropertyChangeEvent e);
}
