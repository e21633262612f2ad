package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.impl.item.ItemFactory;
import beldetia.marvin.uif.controller.support.FactoryListener;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.swing.NullAction;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * The default implementation of the ItemControllerFactory interface.
 * <p>
 * By default it uses DefaultButtonFactory and DefaultMenuFactory components
 * for initialization.
 */
public class DefaultControllerFactory implements ItemControllerFactory {

    private ItemFactory             factory;

    private BindingManager          manager;
    private ActionRegistry          registry;
    private MenuFactory             menuFactory;
    private ButtonFactory           buttonFactory;
    private RegistryListener        listener;
    private EventListenerList       listenerList;

    /** If {@code true} the component controllers created by this instance are lazy updated. */
    private boolean                 lazyMenus = true;

    /**
     * Creates a new factory for the given registry and base resource id.
     * @param registry The ActionRegistry to use for fetching actions.
     * @param baseKey The base key to use for localization.
     */
    public DefaultControllerFactory(final ActionRegistry registry, final String baseKey) {
        // Uses the shared default factories, so light-weight popup settings come from
        // DefaultMenuFactory.getInstance().
        this(registry,
             baseKey,
             DefaultButtonFactory.getInstance(),
             DefaultMenuFactory.getInstance());
    }

    /**
     * Creates a new factory for the given registry, baseResourceName and factories.
     * @param registry The ActionRegistry to use for fetching actions.
     * @param baseKey The base key to use for fetching action properties.
     * @param buttonFactory The button factory to use for creating button components.
     * @param menuFactory The menu factory to use for creating menu components.
     */
    public DefaultControllerFactory(final ActionRegistry registry,
                                    final String baseKey,
                                    final ButtonFactory buttonFactory,
                                    final MenuFactory menuFactory) {
        this.registry = registry;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;

        // One manager shared by the item factory and the menu controllers, so one setContext or
        // releaseAll call covers all their bindings.
        manager = new BindingManager(registry, baseKey);
        factory =
                new ItemFactory(manager, menuFactory, buttonFactory);
        listenerList = new EventListenerList();
        // Created here but only registered with the registry while at least one factory listener
        // is present.
        listener = new RegistryHandler(this, registry);
    }

    private Action createDummy(final Item m) {
        // A placeholder lets a group still appear as a menu when no action is registered for its
        // ID; the item ID becomes the action command.
        final Action result = new NullAction(null);
        result.putValue(Action.ACTION_COMMAND_KEY, m.getID());
        return result;
    }

    public BindingManager getBindingManager() {
        return manager;
    }

    @Override
    public MenuItemController createMenuController(final Item m) {
        if (m.isSeparator()) {
            return new SeparatorController();
        } else if (m instanceof ItemGroup) {
            return createMenu(m);
        } else {
            return createMenuItem(m);
        }
    }

    /**
     * Creates a menu item controller.
     */
    private MenuItemController createMenuItem(final Item m) {
        // Returns null when no action is registered for the ID, so callers must handle a missing
        // item.
        final Action action = registry.getAction(m.getID());
        if (action == null) {
            return null;
        }
        return factory.createController(action, m.getDisplayProperties());
    }

    /**
     * Creates a menu controller.
     */
    private MenuController createMenu(final Item m) {
        final ItemGroup group = (ItemGroup) m;
        // Groups are never dropped: a missing action is replaced by a dummy.
        Action action = registry.getAction(m.getID());
        if (action == null) {
            action = createDummy(m);
        }

        final MenuController result =
                new MenuController(group, this,
                                   createBindingProvider(m.getDisplayProperties(), action),
                                   menuFactory);
        // The lazy flag is read at creation; changing it later does not affect this controller.
        result.setLazyUpdate(lazyMenus); // set lazy menu updates to the configuration
        return result;
    }

    /**
     * Creates a binding provider from the display properties and action.
     */
    private BindingProvider createBindingProvider(final DisplayProperties p, final Action action) {
        return manager.createProvider(action, p);
    }

    @Override
    public ToolBarItemController createToolBarController(final Item m) {
        if (m.isSeparator()) {
            return new SeparatorController();
        }

        // toolbar visibility
        Action action = registry.getAction(m.getID());
        // Only an explicit Boolean.FALSE hides the item. A missing value or any other value keeps
        // it visible, and the key is checked for toolbars only, not menus.
        if (action != null && Boolean.FALSE.equals(action.getValue("toolBarItemVisible"))) {
            action = null;
        }

        if (action != null) {
            return factory.createToolBarController(action, m.getDisplayProperties());
        }
        return null;
    }

    /**
     * Sets the button factory of the controller support.
     */
    public void setButtonFactory(final ButtonFactory factory) {
        // Pushed on to the item factory; controllers already created keep what they were given.
        buttonFactory = factory;
        reconfigureFactory();
    }

    /**
     * Sets the menu factory of the controller support.
     */
    public void setMenuFactory(final MenuFactory factory) {
        menuFactory = factory;
        reconfigureFactory();
    }

    /**
     * Reconfigures the item factory.
     */
    private void reconfigureFactory() {
        factory.setButtonFactory(buttonFactory);
        factory.setMenuFactory(menuFactory);
    }

    /**
     * Notifies all listeners that the given actionId has been changed.
     * @param actionId The action ID to notify the listeners about.
     */
    private void fireFactoryChanged(final String actionId) {
        final FactoryListener listeners[];

        // Listeners are notified in array order on the calling thread.
        listeners = listenerList.getListeners(FactoryListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].controllerChanged(actionId);
        }
    }

    /**
     * Returns {@code true} if the layer menus are configured to be lazy.
     *
     * @return {@code true} if the layer menus are configured to be lazy.
     */
    public boolean getUseLazyMenus() {
        return lazyMenus;
    }

    /**
     * Sets the lazy flag of the component controllers which are created by the
     * instance of this class.
     *
     * @param value {@code true} the component controllers created by this class is
     * lazy upated, {@code false} component controllers are always refreshed.
     */
    public void setUseLazyMenus(final boolean value) {
        this.lazyMenus = value;
    }

    public synchronized void addFactoryListener(final FactoryListener listener) {
        listenerList.add(FactoryListener.class, listener);
        // A count of 1 right after adding means this is the first listener, so the registry
        // listener is attached once.
        if (listenerList.getListenerCount(FactoryListener.class) == 1) {
            // add registrylistener now
            registry.addRegistryListener(this.listener);
        }
    }

    public synchronized void removeFactoryListener(final FactoryListener listener) {
        listenerList.remove(FactoryListener.class, listener);
        // The registry listener is detached when the last factory listener goes, so the registry
        // does not notify a factory nobody observes.
        if (listenerList.getListenerCount(FactoryListener.class) == 0) {
            registry.removeRegistryListener(this.listener);
        }
    }

    /** Listener for notifying the listeners of the controller factory. */
    private static class RegistryHandler extends AbstractWeakListener implements RegistryListener {

        public RegistryHandler(final DefaultControllerFactory factory, final ActionRegistry registry) {
            super(factory, registry, RegistryListener.class);
        }

        @Override
        public void actionRegistered(final RegistryEvent e) {
            handleChange(e);
        }

        @Override
        public void actionRemoved(final RegistryEvent e) {
            handleChange(e);
        }

        /** Does the change notification. */
        private void handleChange(final RegistryEvent e) {
            final DefaultControllerFactory c;

            // The target can be null (for example, when the factory is no longer reachable); the
            // event is then dropped.
            c = (DefaultControllerFactory) getTarget();
            if (c != null) {
                c.fireFactoryChanged(e.getActionID());
            }
        }
    }
}
