package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

/**
 * An intermediate abstract class which is a base class for creating different
 * component controllers.
 *
 * @param <E> The class of the protected component.
 */
abstract class AbstractTopLevelController<E extends JComponent> extends AbstractGroupController implements TopLevelController<E> {

    /** The current menu icon state. */
    private boolean                showMenuIcons;

    /** The current mnemonic setting. */
    private boolean                showMnemonic;

    /** The button factory this component should use for creating buttons. */
    private ButtonFactory          buttonFactory;

    /** The menu factory this component should use for creating menu components. */
    private MenuFactory            menuFactory;

    /** The binding manager for handling the selected context and binding bookkeeping. */
    private BindingManager         manager;

    /** The concrete container component type that collects the components. */
    private JComponent             container;

    /** UI changes listener. */
    private PropertyChangeListener uiHandler;

    /**
     * Creates a new controller for the supplied item group.
     */
    public AbstractTopLevelController(final ItemGroup model,
                                      final ItemControllerFactory factory,
                                      final BindingManager manager) {
        super(model, factory);
        this.manager = manager;
        // Defaults are read once here. The manager context is only pushed later, when a subclass
        // calls updateBindings().
        init();
    }

    /**
     * Initializes the settings.
     */
    private void init() {
        showMenuIcons = GUIDefaults.getDefaultMenuIconVisible();
        showMnemonic = GUIDefaults.getDefaultMnemonicVisible();
    }

    /**
     * Returns true if there has been a concrete component created for this instance.
     */
    protected final boolean hasComponent() {
        return container != null;
    }

    /**
     * Creates the concrete container for the component.
     */
    protected abstract JComponent createContainer();

    /**
     * Returns the current configuration context to be used with this builder.
     */
    protected ConfigurationContext getContext() {
        // A new context object on every call, built from the current icon and mnemonic flags.
        return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic());
    }

    /**
     * Updates the current configuration and updates the UI if it was alread loaded.
     */
    protected final void updateBindings() {
        // The context is pushed even before any container exists; revalidate and repaint only run
        // once it has been created.
        manager.setContext(getContext());
        if (container != null) {
            container.revalidate();
            container.repaint();
        }
    }

    public boolean getShowMenuIcons() {
        return showMenuIcons;
    }

    public boolean getShowMnemonic() {
        return showMnemonic;
    }

    public void setShowMenuIcons(final boolean showMenuIcons) {
        // Unchanged values are ignored, so bindings are not rebuilt needlessly.
        if (showMenuIcons != getShowMenuIcons()) {
            this.showMenuIcons = showMenuIcons;
            updateBindings();
        }
    }

    public void setShowMnemonic(final boolean showMnemonic) {
        if (showMnemonic != getShowMnemonic()) {
            this.showMnemonic = showMnemonic;
            updateBindings();
        }
    }

    /**
     * Returns the concrete container for this instance. The container is initialized for the first call.
     */
    protected JComponent getContainer() {
        // The container is created lazily on first access. It must be assigned before
        // contentChanged(), which returns early without a container and calls getContainer()
        // itself.
        if (!hasComponent()) {
            container = createContainer();
            uiHandler = new UIHandler(this, container);
            container.addPropertyChangeListener(uiHandler);
            contentChanged();
        }
        return container;
    }

    /**
     * Called when the content of the model has been changed.
     */
    @Override
    protected void contentChanged() {
        // Model changes before the first getContainer() are ignored; the full content is built
        // when the container is created.
        if (!hasComponent()) {
            return;
        }
        // Rebuilt from scratch on every change: all children are removed, then each normalized
        // controller is added back in order.
        getContainer().removeAll();

        for (final ItemController controller : (List<ItemController>) getNormalizedControllerList()) {
            fillContainer(controller);
        }
        getContainer().revalidate();
        getContainer().repaint();
    }

    /**
     * Places a controller into the concrete container of the component.
     * @param controller The controller to be added into the container.
     * @see #contentChanged()
     */
    protected abstract void fillContainer(ItemController controller);

    /**
     * For internal use.
     */
    ButtonFactory getButtonFactory() {
        // Null until ControllerBuilder.configure sets it after construction, so subclasses must
        // not use it in their constructors.
        return buttonFactory;
    }

    /**
     * For internal use.
     */
    void setButtonFactory(final ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    /**
     * For internal use.
     */
    MenuFactory getMenuFactory() {
        return menuFactory;
    }

    /**
     * For internal use.
     */
    void setMenuFactory(final MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    /**
     * Called when the look-and-feel has changed.
     */
    protected void uiChanged() {
        updateUI();
    }

    /**
     * Disposes this controller instance.
     */
    @Override
    public void dispose() {
        // Bindings are released first. Clearing the container makes hasComponent() false, so later
        // contentChanged() calls do nothing.
        manager.releaseAll();
        if (container != null) {
            container.removePropertyChangeListener(uiHandler);
            container = null;
        }
        super.dispose();
    }

    /**
     * Provided for implementing top-level component interface. The component doesn't handle enabled state.
     */
    @Override
    public void setEnabled(final boolean b) {
        // does nothing
    }

    @Override
    public boolean isEnabled() {
        // Always true; setEnabled is ignored.
        return true;
    }

    /**
     * Weak property change listener for maintaining UI changes of components.
     */
    private static class UIHandler extends WeakPropertyChangeListener {

        public UIHandler(final AbstractTopLevelController<?> controller, final Object component) {
            super(controller, component);
        }

        @Override
        protected void propertyChanged(final Object target, final Object source, final PropertyChangeEvent evt) {
            // A null property name means any property may have changed, so it is treated as a UI
            // change too.
            if (evt.getPropertyName() == null || "UI".equals(evt.getPropertyName())) {
                ((AbstractTopLevelController<?>) target).uiChanged();
            }
        }
    }
}
