/*
 * Callback a controller factory fires when its controller for an item id changes.
 */
package beldetia.marvin.uif.controller.support;

import java.util.EventListener;

/**
 * Listener for ItemControllerFactory.
 */
public interface FactoryListener extends EventListener {
    public void controllerChanged(String id);
}
