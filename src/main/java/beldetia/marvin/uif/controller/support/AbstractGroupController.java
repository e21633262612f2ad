package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JSeparator;

/**
 * Base class for all controllers which are capable of creating sub-controllers
 * for {@link beldetia.marvin.uif.model.ItemGroup}s.
 */
public abstract class AbstractGroupController {
    /**
     * The factory may be null, in which case createMenuController and createToolBarControler will
     * throw; subclasses must then build controllers themselves.
     */
    private ItemControllerFactory factory;
    private ItemGroup group;
    /**
     * Keyed weakly by Item, so a controller is dropped once its item is no longer referenced
     * elsewhere; values may be null when createController returned null.
     */
    private Map controllerCache;

    /**
     * Maps each Item to its VisibilityHandler so the exact listener instance can be removed later.
     */
    private Map visibilityListeners;
    private ItemGroupListener groupHandler;
    private FactoryHandler factoryHandler;

    /**
     * Creates a new AbstractGroupController for <code>group</code> using the
     * specified factory.
     * @param group the group
     * @param factory the factory
     */
    public AbstractGroupController(ItemGroup group, ItemControllerFactory factory) {
        this.factory = factory;
        this.group = group;

        // WeakHashMap uses equals and hashCode of Item, so two equal items share one cached
        // controller.
        this.controllerCache = new WeakHashMap();

        this.visibilityListeners = new WeakHashMap(5);
        // Handlers must exist before registration, since registerListeners adds them to the group
        // and factory.
        initListeners();
        registerListeners();
    }

    /**
     * Creates a new AbstractGroupController for <code>group</code>.
     * @param group the group
     */
    public AbstractGroupController(ItemGroup group) {
        this(group, null);
    }

    /**
     * Returns the factory
     * @return the {@link ItemControllerFactory} maybe null
     */
    public ItemControllerFactory getFactory() {
        return factory;
    }

    private void initListeners() {
        // The handlers hold this controller weakly, so registration on the group does not keep the
        // controller alive.
        groupHandler = new GroupChangeHandler(this, group);
        factoryHandler = new FactoryHandler(this, factory);
    }

    private void registerListeners() {
        group.addItemGroupListener(groupHandler);
        if (factory != null) {
            factory.addFactoryListener(factoryHandler);
        }

        // Only items present at construction time are registered here; later additions are
        // registered through handleAdd.
        for (int i = 0; i < group.getItemCount(); i++) {
            registerListener(group.getItem(i));
        }
    }

    private void registerListener(Item item) {
        // Removing first keeps each item with at most one visibility listener, even if it is added
        // twice.
        removeListener(item);
        VisibilityHandler handler = new VisibilityHandler(this, item);
        visibilityListeners.put(item, handler);
        item.addPropertyChangeListener(handler);
    }

    private void removeListeners() {
        group.removeItemGroupListener(groupHandler);
        if (factory != null) {
            factory.removeFactoryListener(factoryHandler);
        }
        for (int i = 0; i < group.getItemCount(); i++) {
            removeListener(group.getItem(i));
        }
    }

    private void removeListener(Item item) {
        // containsKey is checked because the handler is only present for items registered by this
        // controller.
        if (visibilityListeners.containsKey(item)) {
            item.removePropertyChangeListener((PropertyChangeListener) visibilityListeners.remove(item));
        }
    }

    /**
     * Fields are nulled only after removeListeners, which still needs group and factory to
     * unregister.
     */
    private void disposeImpl() {
        removeListeners();

        groupHandler = null;
        factoryHandler = null;
        group = null;
        factory = null;
    }

    /**
     *  Removes the cached controllers of all children and disposes them.
     *
     */
    private void disposeChilds() {
        // Only current children are disposed; controllers of items already removed were disposed
        // in handleRemove.
        for (int i = 0; i < group.getItemCount(); i++) {
            removeFromCache(group.getItem(i));
        }
    }

    /**
     *  Disposes the cached controllers of all children and unregisters all
     *  listeners of this controller.
     *
     */
    protected void dispose() {
        // Children must be disposed before disposeImpl nulls group, otherwise the loop would
        // throw.
        disposeChilds();
        disposeImpl();
    }

    /**
     * Returns the item group which is controlled by this controller.
     * @return the {@link ItemGroup}
     */
    protected ItemGroup getGroup() {
        return group;
    }

    /**
     * Returns the cached controller for <code>item</code>
     * @param item the item whose controller is needed
     * @return the {@link ItemController} maybe null
     */
    protected ItemController getCachedController(Item item) {
        return (ItemController) controllerCache.get(item);
    }

    /**
     * Removes <code>item</code> from the controller cache. Disposes the removed
     * controller (if any) after removal.
     * @param item the {@link Item} to remove
     */
    protected void removeFromCache(Item item) {
        // A cached null value still counts as present, so it is removed without calling dispose.
        if (controllerCache.containsKey(item)) {
            ItemController controller = (ItemController) controllerCache.remove(item);

            if (controller != null) {
                controller.dispose();
            }
        }
    }

    /**
     * Invalidates the controller cache for <code>item</code>. The
     * {@link #contentChanged()} method will be called automatically.
     * @param id the item's identifier
     */
    protected void controllerChanged(String id) {
        if (id == null) {
            return;
        }
        // Ids that this group does not contain are ignored, so contentChanged is not triggered for
        // other groups.
        if (group.getItem(id) == null) {
            return;
        }

        // Every child with the same id is invalidated, not only the first one getItem(id)
        // returned.
        for (int i = 0; i < group.getItemCount(); i++) {
            if (id.equals(group.getItem(i).getID())) {
                removeFromCache(group.getItem(i));
            }
        }

        contentChanged();
    }

    /**
     * Creates a new controller for <code>item</code>. This is the factory
     * method to create appropriate controllers for a specific item. This method
     * is called when a controller is needed but nothing is found
     * inside the controller cache.
     * @param item the item to create a controller for
     * @return the item controller maybe null
     */
    protected abstract ItemController createController(Item item);

    /**
     * Convenience method to get a new MenuItemController for <code>child</code>
     * from the factory.
     * @param child the item to create a controller for
     * @return the new controller
     */
    protected final MenuItemController createMenuController(Item child) {
        return factory.createMenuController(child);
    }

    /**
     * Convenience method to get a new ToolBarItemController for
     * <code>child</code> from the factory.
     * @param child the item to create a controller for
     * @return the new controller
     */
    protected final ToolBarItemController createToolBarControler(Item child) {
        return factory.createToolBarController(child);
    }

    /**
     * Returns the controller matching <code>item</code>. 3 cases are possible:
     * <ul>
     *  <li>The controller is found in the cache: it will be returned</li>
     *  <li>The controller is not found in the cache but a new can be created:
     *      a new controller created, registered and returned
     *  </li>
     *  <li>No controller found: <code>null</code> is returned</li>
     * </ul>
     * @param item the item whose controller is needed
     * @return the {@link ItemController} maybe null
     */
    protected ItemController getController(Item item) {
        ItemController result = getCachedController(item);

        if (result == null) {
            result = createController(item);
            // A null result is cached too, so createController is not called again for that item
            // until it is invalidated.
            controllerCache.put(item, result);
        }

        return result;
    }

    /**
     * Updates the user interface of the cached controllers of the controlled
     * items.
     *
     */
    public void updateUI() {
        for (int i = 0; i < getGroup().getItemCount(); i++) {
            ItemController controller = getCachedController(getGroup().getItem(i));
            if (controller != null) {
                controller.updateUI();
            }
        }
    }

    /**
     * Updates the separators within the container. Call this method after the
     * children created/filled to position/format the separators properly.
     * @param container the container that contains the separators
     */
    public static void updateSeparators(Container container) {
        // Hides everything after the last visible non-separator, so trailing separators disappear;
        // an empty or all-separator container has every component hidden.
        for (int i = findLastVisibleComponent(container) + 1;
            i < container.getComponentCount(); i++) {
            container.getComponent(i).setVisible(false);
        }
    }

    private static int findLastVisibleComponent(Container container) {
        // Separators are skipped so that a visible trailing separator does not count as content.
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            if (container.getComponent(i).isVisible() &&
                !(container.getComponent(i) instanceof JSeparator)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a normalized controller list. Normalized in this case means
     * there're no two separators in a row and there is no leading or trailing
     * separator. Items that are not visible or have no controller are skipped.
     * @return the normalized list that associated with {@link #getGroup()}
     * group
     */
    protected List getNormalizedControllerList() {
        // Example: items [sep, A, sep, sep, B, sep] give [A, sep, B]; only the last of consecutive
        // separators is kept.
        List result = new ArrayList(group.getItemCount());
        ItemController pendingSeparator = null;
        ItemController tmpController = null;
        Item child = null;

        for (int i = 0; i < group.getItemCount(); i++) {
            child = group.getItem(i);
            // getController may create and cache a controller as a side effect.
            if (child.isVisible() && (null != (tmpController = getController(child)))) {
                if (!child.isSeparator()) {
                    if (pendingSeparator != null) {
                        result.add(pendingSeparator);
                        pendingSeparator = null;
                    }
                    result.add(tmpController);
                } else if (child.isSeparator() && result.size() != 0) {
                    // The separator is held back and added only if a real item follows, which
                    // removes trailing separators.
                    pendingSeparator = tmpController;
                }
            }
        }
        return result;
    }

    /**
     * Checks if the group contains at least one visible item with a cached
     * dynamic controller.
     * @return true if <code>group</code> has at least one dynamic item
     */
    protected boolean hasVisibleDynamicItem() {
        for (int i = 0; i < group.getItemCount(); i++) {
            // Only cached controllers are checked; an item that never had a controller created
            // counts as not dynamic.
            ItemController controller = getCachedController(group.getItem(i));
            if (group.getItem(i).isVisible() &&
                controller != null && controller.isDynamic()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies derived classes about changes in the group. This method will be
     * called automatically if child's have been changed or their visibility
     * changed. You have to implement this method to update your controller.
     */
    abstract protected void contentChanged();

    private void handleVisibilityChange() {
        contentChanged();
    }

    private void disposeChild(Item child) {
        removeListener(child);
        removeFromCache(child);
    }

    private void handleAdd(Item child) {
        registerListener(child);

        // Hidden items do not change the visible content, so no refresh is needed.
        if (child.isVisible()) {
            contentChanged();
        }
    }

    private void handleRemove(Item child) {
        disposeChild(child);

        // Controller and listener are disposed even for hidden items; only the refresh is skipped.
        if (child.isVisible()) {
            contentChanged();
        }
    }

    private void handleMove() {
        contentChanged();
    }

    private static class FactoryHandler extends AbstractWeakListener
        implements FactoryListener {
        public FactoryHandler(Object controller, Object factory) {
            super(controller, factory, FactoryListener.class);
        }

        /**
         * Invokes the protected method of the associated controller object.
         * @param id the child's id
         */
        public void controllerChanged(String id) {
            AbstractGroupController controller =
                (AbstractGroupController) getTarget();
            if (controller != null) {
                controller.controllerChanged(id);
            }
        }
    }

    private static class VisibilityHandler extends WeakPropertyChangeListener {
        public VisibilityHandler(AbstractGroupController controller, Item item) {
            super(controller, item);
        }

        protected void propertyChanged(Object controller,
            Object item, PropertyChangeEvent evt) {
            // Other property changes of an item do not trigger a refresh.
            if ("visible".equals(evt.getPropertyName())) {
                ((AbstractGroupController) controller).handleVisibilityChange();
            }
        }
    }

    private static class GroupChangeHandler extends AbstractWeakListener
        implements ItemGroupListener {
        public GroupChangeHandler(AbstractGroupController controller,
            ItemGroup group) {
            super(controller, group, ItemGroupListener.class);
        }

        /**
         * Invokes the protected method of the associated controller object.
         * @param e the {@link GroupEvent}
         */
        public void itemAdded(GroupEvent e) {
            AbstractGroupController controller =
                (AbstractGroupController) getTarget();
            if (controller != null) {
                controller.handleAdd(e.getChild());
            }
        }

        /**
         * Invokes the protected method of the associated controller object.
         * @param e the {@link GroupEvent}
         */
        public void itemRemoved(GroupEvent e) {
            AbstractGroupController controller =
                (AbstractGroupController) getTarget();
            if (controller != null) {
                controller.handleRemove(e.getChild());
            }
        }

        /**
         * Invokes the protected method of the associated controller object.
         * @param e the {@link GroupEvent}
         */
        public void itemMoved(GroupEvent e) {
            AbstractGroupController controller =
                (AbstractGroupController) getTarget();
            if (controller != null) {
                controller.handleMove();
            }
        }
    }
}
