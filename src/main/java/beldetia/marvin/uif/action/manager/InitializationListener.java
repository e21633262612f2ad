package beldetia.marvin.uif.action.manager;

import java.util.EventListener;

/**
 * Notified when an {@link ActionManager} replaces an action stub by the real action instance.
 */
public interface InitializationListener extends EventListener {

    /**
     * Called after the stub has been replaced by the real instance.
     */
    public void actionInitialized(InitializationEvent e);
}
