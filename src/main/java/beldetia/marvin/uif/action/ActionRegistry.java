package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Action registry interface.
 * <p>Action registries keep track of the actions used in an application
 * and also collect their presentation hints.
 * 
 * <p>Actions are usually registered with identifier string and categories.
 * 
 * <p>Note that actions may be only indirectly registered as ActionsStubs, ie. action
 * prototypes that creates an instance only when the action is fetched for the
 * first time.
 **/
public interface ActionRegistry {
    /**
     * A context identifier for popup menus.
     */
    public static final String POPUP = "popup";

    /**
     * A context identifier for tool bars.
     */
    public static final String TOOLBAR = "toolbar";

    /**
     * A context identifier for menu bars.
     */
    public static final String MENU = "menu";

    /**
     * A context identifier for the toolbar popups.
     */
    public static final String TOOL_POPUP = "toolpopup";

    /**
     * The context identifier for the default context.
     */
    public static final String DEFAULT = "default";

    /**
     * Adds a new properties configurer. By adding properties configurers to the
     * registry the application can inject layout and properties hints about
     * actions to be displayed.
     * 
     * @param configurer The configurer to add.
     */
    public abstract void addConfigurer(PropertiesConfigurer configurer);

    /**
     * Returns the registered action by its string identifier.
     * 
     * @param id The string id of the action
     * @return The action registered or null.
     */
    public abstract Action getAction(String id);

    /**
     * Returns the string identifier of the action.
     * 
     * @param action The action to return the id for
     * @return The id of the action or null
     */
    public abstract String getID(Action action);

    /**
     * Checks whether an action is registered in the registry.
     * 
     * @param id String identifier of the action
     * @return bool True if action is registered
     */
    public abstract boolean hasAction(String id);

    /**
     * Registers an action to the registry with no category. For details see
     * {@link #register(String, String, Action)}.
     * 
     * @param actionId String identifier of the action
     * @param action The action to register
     */
    public abstract void register(String actionId, Action action);

    /**
     * Registers an action to the registry.
     * 
     * @param actionId String identifier of the action
     * @param category String identifier of the action category. This can be null
     *  and may be an unknown category.
     * @param action The action to register
     */
    public abstract void register(String actionId, String category, Action action);

    /**
     * Removes an action from the registry.
     * 
     * @param actionId String identifier of the action
     */
    public abstract void remove(String actionId);

    /**
     * Returns a category object by its string identifier.
     * 
     * @param category The string identifier of the category
     * @return The category identified
     */
    public abstract Category getCategory(String category);

    /**
     * Registers a new category to the registry.
     * 
     * @param category The category to register.
     */
    public abstract void registerCategory(Category category);

    /**
     * Returns the category string identifier of an action registered.
     * 
     * @param actionId The string identifier of the action
     * @return The identifier of the action's category (or null)
     */
    public abstract String getActionCategoryID(String actionId);

    /**
     * Returns the representation of an action in a given appearance context.
     * 
     * @param actionId String identifier of the action
     * @param context The string identifier of the context
     * @return The representation of the action or null
     */
    public abstract ActionProperties getActionFace(String actionId, String context);

    /**
     * Returns an array containing all the action category identifiers.
     * Note that there may be unused categories in the array.
     * 
     * @return Array of the category identifiers
     */
    public abstract String[] getCategoryIDs();

    /**
     * Returns an array containing the identifiers of all registered action.
     * 
     * @return Array of action identifiers
     */
    public abstract String[] getActionIDs();

    /**
     * Adds a RegistryListener listener.
     * 
     * @param l The listener to be added. 
     */
    public abstract void addRegistryListener(RegistryListener l);

    /**
     * Removes a RegistryListener listener.
     * 
     * @param l The listener to be removed. 
     */
    public abstract void removeRegistryListener(RegistryListener l);
}
