package beldetia.marvin.uif.action;

import java.util.EventListener;

/**
 * <p>Interface for listening the events about registrating and removing 
 * actions in and from an action registry.</p>
 */
public interface RegistryListener extends EventListener {
    /**
     * <p>Called by an action registry when an action is registered.</p>
     * @param event fired by the registry notifying about adding an action
     */
    public void actionRegistered(RegistryEvent event);
    /**
     * Called by an action registry when an action is removed.
     * @param event event fired by the registry
     */
    public void actionRemoved(RegistryEvent event);
}
