package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.Item;

/**
 * Abstract factory interface to create menu and toolbar controllers from {@link
 * beldetia.marvin.uif.model.Item}s. FactoryListeners can be registered to be
 * notified of controller changes.
 */
public interface ItemControllerFactory {
    /**
     * Listeners are told through controllerChanged when the controller for an item id changes.
     */
    public void addFactoryListener(FactoryListener listener);

    public void removeFactoryListener(FactoryListener listener);

    public MenuItemController createMenuController(Item child);

    public ToolBarItemController createToolBarController(Item child);
}
