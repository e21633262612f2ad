package beldetia.marvin.uif.util.listener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.EventListener;

/**
 * A listener that refers to its target weakly: once the target is garbage collected,
 * the listener removes itself from the source (by calling the source's
 * <code>remove&lt;ListenerInterface&gt;</code> method) at the next event.
 */
public abstract class AbstractWeakListener implements EventListener {

    /**
     * Weak so that registering on a longer-lived source does not keep the target alive.
     */
    private final WeakReference target;
    private Object source;
    private final Class listenerClass;

    public AbstractWeakListener(Object target, Object source, Class listenerClass) {
        this.target = new WeakReference(target);
        this.source = source;
        this.listenerClass = listenerClass;
    }

    /**
     * Returns the target, or null after it was collected (the listener is then removed
     * from its source).
     */
    protected Object getTarget() {
        Object t = target.get();
        if (t == null) {
            release();
        }
        return t;
    }

    protected Object getSource() {
        return source;
    }

    /** Removes this listener from its source. */
    public void release() {
        // A listener built without a source or listener interface, or already released, does
        // nothing.
        if (source == null || listenerClass == null) {
            return;
        }
        // The remover name comes from the interface's simple name, e.g. PropertyChangeListener
        // gives removePropertyChangeListener; getMethod finds only a public method taking exactly
        // that type.
        String name = "remove" + listenerClass.getSimpleName();
        try {
            Method m = source.getClass().getMethod(name, new Class[] {listenerClass});
            m.invoke(source, new Object[] {this});
        } catch (Exception ex) {
            // the source has no such method: nothing to remove from
        }
        // Cleared even when the call failed, so later calls return at once.
        source = null;
    }
}
