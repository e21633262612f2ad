package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.Factory;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * This is a convenience class for creating top level components.
 * <p>It can be considered as the default implementation of the
 * {@link beldetia.marvin.uif.controller.Factory} interface.
 */
public final class ControllerBuilder implements Factory {

    /** ActionRegistry for ActionIDs. */
    private ActionRegistry registry;

    /** ButtonFactory for creating button components. */
    private ButtonFactory  buttonFactory;

    /** MenuFactory for creating menu components.   */
    private MenuFactory    menuFactory;

    /** Creates a new instance with default factories. */
    public ControllerBuilder() {
        // The registry stays null here. setRegistry must be called before creating controllers,
        // because the item factory looks up actions in it.
        buttonFactory = DefaultButtonFactory.getInstance();
        menuFactory = DefaultMenuFactory.getInstance();
    }

    /**
     * Creates a new instance with the given settings.
     * @param registry The action registry for handling actions.
     * @param buttonFactory The button factory.
     * @param menuFactory The menu factory.
     */
    public ControllerBuilder(final ActionRegistry registry,
                             final ButtonFactory buttonFactory,
                             final MenuFactory menuFactory) {
        this.registry = registry;
        this.buttonFactory = buttonFactory;
        this.menuFactory = menuFactory;
    }

    /**
     * Sets the ActionRegistry for providing ActionIDs.
     * @param registry The ActionRegistry.
     */
    public void setRegistry(final ActionRegistry registry) {
        this.registry = registry;
    }

    /**
     * Returns the current ButtonFactory that builds button components.
     * @return The current ButtonFactory.
     */
    public ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    /**
     * Sets the current ButtonFactory.
     * @param factory The new ButtonFactory.
     */
    public void setButtonFactory(final ButtonFactory factory) {
        // Only controllers created afterwards use the new factory; configure copies it into each
        // controller at creation.
        buttonFactory = factory;
    }

    /**
     * Returns the current MenFactory that builds menu components.
     */
    public MenuFactory getMenuFactory() {
        return menuFactory;
    }

    /**
     * Sets the current MenuFactory.
     * @param factory The new MenuFactory.
     */
    public void setMenuFactory(final MenuFactory factory) {
        menuFactory = factory;
    }

    @Override
    public TopLevelController<JMenuBar> createMenuBar(final ItemGroup menu) {
        // Default resource base keys are "menu", "popup" and "toolbar".
        return createMenuBar(menu, "menu");
    }

    @Override
    public TopLevelController<JMenuBar> createMenuBar(final ItemGroup menu, final String baseKey) {
        final DefaultControllerFactory factory = createFactory(baseKey);
        final MenuBarControllerImpl result = new MenuBarControllerImpl(menu,
                                                                       factory.getBindingManager(),
                                                                       factory);
        configure(result);
        return result;
    }

    @Override
    public TopLevelController<JPopupMenu> createPopup(final ItemGroup menu) {
        // Popups are modal unless stated otherwise.
        return createPopup(menu, true);
    }

    @Override
    public TopLevelController<JPopupMenu> createPopup(final ItemGroup menu, final boolean modal) {
        return createPopup(menu, "popup", modal);
    }

    @Override
    public TopLevelController<JPopupMenu> createPopup(final ItemGroup menu, final String baseKey) {
        return createPopup(menu, baseKey, true);
    }

    @Override
    public TopLevelController<JPopupMenu> createPopup(final ItemGroup menu,
                                                      final String baseKey,
                                                      final boolean modal) {
        final DefaultControllerFactory factory = createFactory(baseKey);
        // Overrides the true set in createFactory. It must come before the controller is built,
        // because each MenuController reads the flag when it is created, so popup submenus are
        // refreshed every time.
        factory.setUseLazyMenus(false); // disable lazy update on popups
        final PopupControllerImpl result = new PopupControllerImpl(menu,
                                                                   factory.getBindingManager(),
                                                                   factory,
                                                                   modal);
        configure(result);
        return result;
    }

    @Override
    public StyledController createToolBar(final ToolBarGroup menu) {
        return createToolBar(menu, "toolbar");
    }

    @Override
    public StyledController createToolBar(final ToolBarGroup menu, final String baseKey) {
        final DefaultControllerFactory factory = createFactory(baseKey);
        final ToolBarControllerImpl result = new ToolBarControllerImpl(
                                                                       menu,
                                                                       factory.getBindingManager(),
                                                                       factory);
        configure(result);
        return result;
    }

    /** Creates the default item controller factory. */
    private DefaultControllerFactory createFactory(final String baseKey) {
        // Each top-level controller gets its own factory and BindingManager, so icon and mnemonic
        // settings of one component never reach another.
        final DefaultControllerFactory factory =
                        new DefaultControllerFactory(registry, baseKey, buttonFactory,
                                                     menuFactory);
        factory.setUseLazyMenus(true);
        return factory;
    }

    /** Configures the created controller with the specific factories. */
    private void configure(final AbstractTopLevelController<?> controller) {
        // The factories are copied at this moment. Later builder setters do not affect this
        // controller, which needs them to create its container lazily.
        controller.setButtonFactory(buttonFactory);
        controller.setMenuFactory(menuFactory);
    }
}
