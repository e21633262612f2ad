package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.action.support.DelegatingProperties;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.swing.NullAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * Default implementation of {@link ActionRegistry}.
 * 
 * <p>Note that actions may be only indirectly registered as ActionsStubs, ie. action
 * prototypes that creates an instance only when the action is fetched for the
 * first time.
 **/
public class ActionManager implements ActionRegistry {

    private final Map<String, Entry> actions;
    private final Map<Action, String> reverseMap;
    private final Map<String, Category> categoryMap;
    private final ActionRegistry parent;
    private EventListenerList listenerList;
    private List<PropertiesConfigurer> configurers;

    public ActionManager() {
        this(null);
    }

    public ActionManager(ActionRegistry parent) {
        this.parent = parent;
        if (parent != null) {
            // A weak listener lets the parent fire events through this child without keeping the
            // child alive.
            parent.addRegistryListener(new ParentHandler(this, parent));
        }
        // Synchronized maps guard single lookups only; check-then-act sequences such as hasAction
        // followed by getEntry are not atomic.
        actions = Collections.synchronizedMap(new HashMap<String, Entry>());
        reverseMap = Collections.synchronizedMap(new HashMap<Action, String>());
        // A LinkedHashMap keeps getCategoryIDs in registration order.
        categoryMap = Collections.synchronizedMap(new LinkedHashMap<String, Category>());
        listenerList = new EventListenerList();
        // Configurers are kept in a plain list, so adding one while configure is iterating throws
        // ConcurrentModificationException.
        configurers = new ArrayList<PropertiesConfigurer>();
    }

    /**
     * Sets a new resource bundle for the action manager.
     * 
     * @param bundle Resource bundle to set
     */
    public void setResourceBundle(ResourceBundle bundle) {
        addConfigurer(new BundleBasedConfigurer(bundle));
    }

    /**
     * Adds a new properties configurer to the action registry. Configurers are
     * used to configure the action appearance and layout.
     */
    @Override
    public void addConfigurer(PropertiesConfigurer configurer) {
        configurers.add(configurer);
    }

    /**
     * Fetcher for properties configurers.
     * 
     * @return properties configurers
     */
    public PropertiesConfigurer[] getConfigurers() {
        return configurers.toArray(new PropertiesConfigurer[configurers.size()]);
    }

    /**
     * Adds an action initialization listener to the action registry.
     * This adds a listener for actions which may be registered as action stubs
     * and initialized later when the action is fetched for the first time.
     * 
     * @param listener Action initialization listener to register
     */
    public void addInitializationListener(InitializationListener listener) {
        listenerList.add(InitializationListener.class, listener);
    }

    /**
     * Removes an action initialization listener from the action registry.
     * 
     * @param listener Action initialization listener to remove
     */
    public void removeInitializationListener(InitializationListener listener) {
        listenerList.remove(InitializationListener.class, listener);
    }

    @Override
    public void addRegistryListener(RegistryListener l) {
        listenerList.add(RegistryListener.class, l);
    }

    @Override
    public void removeRegistryListener(RegistryListener l) {
        listenerList.remove(RegistryListener.class, l);
    }

    /**
     * Returns the parent action registry or null.
     * 
     * @return parent registry or null
     */
    public final ActionRegistry getParent() {
        return parent;
    }

    /**
     * Action initialized event firing.
     * 
     * @param actionID ID of the action
     */
    protected void fireActionInitialized(String actionID) {
        InitializationEvent event = null;

        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores pairs of (class, listener), so the loop steps by two and the
        // listener sits at i + 1.
        for (int i = 0; i < listeners.length; i = i + 2) {
            if (listeners[i] == InitializationListener.class) {
                // The event is created lazily, only when at least one initialization listener
                // exists.
                if (event == null) {
                    event = new InitializationEvent(this, actionID);
                }
                ((InitializationListener)listeners[i + 1]).actionInitialized(
                    event);
            }
        }
    }

    protected void fireActionRegistered(String actionID) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent event = new RegistryEvent(this, actionID);
        for (int i = 0; i < listeners.length; ++i) {
            listeners[i].actionRegistered(event);
        }
    }

    protected void fireActionRemoved(String id) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent event = new RegistryEvent(this, id);
        for (int i = 0; i < listeners.length; ++i) {
            listeners[i].actionRemoved(event);
        }
    }

    @Override
    public void register(String actionId, Action action) {
        register(actionId, null, action);
    }

    @Override
    public void register(String actionId, String categoryID, Action action) {
        if (actionId == null) {
            throw new NullPointerException("Action id cannot be null!");
        }
        if (action == null) {
            throw new NullPointerException("Action cannot be null!");
        }
        // One Action instance may carry only one id, counting the parent chain too. Re-registering
        // an id with a different action replaces the old entry silently.
        if (getID(action) != null) {
            throw new IllegalArgumentException("Action already registered with id " +
                    getID(action) + "!");
        }
        actions.put(actionId, new Entry(actionId, categoryID, action));
        reverseMap.put(action, actionId);
        // An action command that is already set is kept; otherwise the registry id becomes the
        // command.
        if (action.getValue(Action.ACTION_COMMAND_KEY) == null) {
            action.putValue(Action.ACTION_COMMAND_KEY, actionId);
        }
        fireActionRegistered(actionId);
    }

    @Override
    public void remove(String actionId) {
        if (actionId == null) {
            // A null id is ignored instead of throwing, unlike register.
            return;
        }
        Entry entry = actions.remove(actionId);
        if (entry != null) {
            // Removing the reverse mapping keeps getID from returning an id that has already been
            // removed.
            reverseMap.remove(entry.action);
            fireActionRemoved(actionId);
        }
    }

    @Override
    public boolean hasAction(String actionId) {
        return actions.containsKey(actionId);
    }

    /**
     * Returns whether the category used by the action is registered in the 
     * registry.
     * 
     * @param category category name
     * @return true if the category is registered
     */
    public boolean hasCategory(String category) {
        return getCategory(category) != null;
    }

    @Override
    public Category getCategory(String category) {
        Category result = categoryMap.get(category);
        // A local category shadows a parent category with the same id.
        if (result == null && parent != null) {
            result = parent.getCategory(category);
        }
        return result;
    }

    @Override
    public String[] getCategoryIDs() {
        List<String> ids = new ArrayList<String>();
        if (parent != null) {
            // Parent ids come first and are not deduplicated against local ones.
            ids.addAll(Arrays.asList(parent.getCategoryIDs()));
        }
        for (String id : categoryMap.keySet()) {
            ids.add(id);
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public void registerCategory(Category category) {
        // hasCategory also checks the parent, so an id already used in the parent cannot be
        // registered locally.
        if (hasCategory(category.getID())) {
            throw new IllegalArgumentException("Category " +
                    category.getID() + " already registered!");
        }
        categoryMap.put(category.getID(), category);
    }

    @Override
    public String getActionCategoryID(String actionId) {
        if (hasAction(actionId)) {
            return getEntry(actionId).getCategoryID();
        } else {
            return null;
        }
    }

    private Entry getEntry(String id) {
        return actions.get(id);
    }

    @Override
    public Action getAction(String actionId) {
        Action result;
        if (hasAction(actionId)) {
            // The first local fetch turns a stub into its real instance and applies the default
            // configuration.
            result = getEntry(actionId).getAction();
        } else {
            result = getActionFromParent(actionId);
        }
        return result;
    }

    /**
     * Returns the locally registered action (initialized or not) by its string
     * identifier without initializing a stub.
     *
     * @param actionId String identifier of the action
     * @return Registered action or null
     */
    public Action getActionOrStub(String actionId) {
        if (hasAction(actionId)) {
            // Reads the raw field, so a stub stays uninitialized and no listeners fire.
            return getEntry(actionId).action;
        } else {
            return null;
        }
    }

    @Override
    public String getID(Action action) {
        String result = getLocalID(action);
        if (result == null && parent != null) {
            result = parent.getID(action);
        }
        return result;
    }

    private String getLocalID(Action action) {
        return reverseMap.get(action);
    }

    @Override
    public String[] getActionIDs() {
        List<String> ids = new ArrayList<String>();
        if (parent != null) {
            ids.addAll(Arrays.asList(parent.getActionIDs()));
        }
        // An id registered both here and in the parent is listed twice.
        ids.addAll(actions.keySet());
        return ids.toArray(new String[0]);
    }

    protected Action getActionFromParent(String actionId) {
        if (parent == null) {
            return null;
        }
        return parent.getAction(actionId);
    }

    @Override
    public ActionProperties getActionFace(String actionId, String context) {
        if (hasAction(actionId)) {
            return getEntry(actionId).getActionProperies(context);
        } else {
            ActionRegistry aParent = parent;
            return aParent != null 
                    ? aParent.getActionFace(actionId, context) : null;
        }
    }

    /**
     * Configurers run in the order they were added, so a later one can overwrite values set by an
     * earlier one.
     */
    void configure(String actionId, String context, ActionProperties rep) {
        for (PropertiesConfigurer configurer : configurers) {
            configurer.configure(actionId, context, rep);
        }
    }

    /**
     * Manages the ActionProperties objects representing an action.
     * There is one ActionProperties object (a DelegatingProperties object or an
     * ActionAdapter object) for each context assigned to the action and
     * the appearance contexts which are fallbacks of the first ones.
     */
    private class PropertiesEntry {
        private ActionAdapter adapter;
        private Map<String, ActionProperties> contextMap;
        private String id;

        PropertiesEntry(String aId) {
            id = aId;
            contextMap = new HashMap<String, ActionProperties>(5);
        }

        /**
         * Returns the ActionAdapter object assigned to an action.
         * @return ActionAdapter object assigned to the action.
         */
        public ActionProperties getDefault() {
            if (adapter == null) {
                // The default adapter is built on getAction(id), which makes sure a stub is
                // initialized before any properties wrap it.
                adapter = new ActionAdapter(getAction(id));
                configure(id, null, adapter);
            }
            return adapter;
        }

        /**
         * Fallback chains: toolpopup to popup to menu to default, and toolbar to default. Any
         * unknown context maps to null, which means default.
         */
        private String getFallback(String context) {
            String result = null;
            if (TOOL_POPUP.equals(context)) {
                result = POPUP;
            } else if (POPUP.equals(context)) {
                result = MENU;
            } else if (MENU.equals(context)) {
                result = DEFAULT;
            } else if (TOOLBAR.equals(context)) {
                result = DEFAULT;
            }
            return result;
        }

        /**
         * Returns an object representing an action's properties in an
         * appearance context.
         * @param context appearance context
         * @return ActionProperties relation to the appearance context
         */
        public ActionProperties getProperties(String context) {
            if (context == null || DEFAULT.equals(context)) {
                return getDefault();
            }
            ActionProperties rep = contextMap.get(context);
            if (rep == null) {
                // The recursion ends because every chain reaches null or DEFAULT, and both return
                // getDefault().
                ActionProperties fallback = getProperties(getFallback(context));
                rep = new DelegatingProperties(fallback);
                // The per-context configuration runs after the fallback chain is fully configured,
                // so unset values resolve through the fallback.
                configure(id, context, rep);
                contextMap.put(context, rep);
            }
            return rep;
        }
    }

    private class Entry {
        private Action action;
        private String categoryID;
        private String id;
        private PropertiesEntry manager;
        /** If the entry is initialized in case of the stub. */
        private boolean initialized;

        private Entry(String id, String category, Action action) {
            this.id = id;
            this.categoryID = category;
            this.action = action;
        }

        private String getCategoryID() {
            return categoryID;
        }

        private Action getAction() {
            // Stub replacement is not synchronized, so two threads fetching at once may each
            // create an instance.
            if (this.action instanceof ActionStub) {
                ActionStub action = (ActionStub)this.action;
                try {
                    this.action =
                            (Action)Class.forName(action.getClassName()).newInstance();
                } catch (ClassNotFoundException ex) {
                    System.err.println("Invalid action class for [" + id + "]:" +
                            action.getClassName());
                    // A missing or failing class is swapped for a NullAction, so callers never
                    // receive null or the stub.
                    this.action = new NullAction();
                } catch (InstantiationException ex) {
                    System.err.println("Cannot instantiate action class for [" + id +
                            "]:" + action.getClassName());
                    ex.printStackTrace();
                    this.action = new NullAction();
                } catch (IllegalAccessException ex) {
                    System.err.println("Cannot instantiate action class for [" + id +
                            "]:" + action.getClassName());
                    ex.printStackTrace();
                    this.action = new NullAction();
                }
                // Copies the stub's keys onto the new action. This runs even for NullAction
                // fallbacks.
                action.init(this.action);
                reverseMap.remove(action);
                // Rebinds the reverse lookup from the stub to the real instance, so getID works
                // for the instance callers actually hold.
                reverseMap.put(this.action, id);
                fireActionInitialized(id);
            }
            // initialized guards only the default-properties setup; stub replacement is guarded by
            // the instanceof check.
            if (!initialized) {
                initialized = true;
                // getDefault calls getAction again, but by then the stub is replaced and
                // initialized is set, so there is no recursion.
                getManager().getDefault();
            }
            return this.action;
        }

        private PropertiesEntry getManager() {
            if (manager == null) {
                manager = new PropertiesEntry(id);
            }
            return manager;
        }

        private ActionProperties getActionProperies(String context) {
            return getManager().getProperties(context);
        }
    }

    private static class ParentHandler extends AbstractWeakListener 
            implements RegistryListener {

        private final static long serialVersionUID = 1L;

        public ParentHandler(Object target, Object source) {
            super(target, source, RegistryListener.class);
        }

        @Override
        public void actionRegistered(RegistryEvent event) {
            ActionManager target = (ActionManager)getTarget();
            // A parent registration is forwarded only when the id is not shadowed by a local
            // entry.
            if (target != null && !target.actions.containsKey(event.getActionID())) {
                target.fireActionRegistered(event.getActionID());
            }
        }

        @Override
        public void actionRemoved(RegistryEvent event) {
            ActionManager target = (ActionManager)getTarget();
            // A parent removal is forwarded only when the id is not shadowed by a local entry,
            // since the local action stays visible otherwise.
            if (target != null && !target.actions.containsKey(event.getActionID())) {
                target.fireActionRemoved(event.getActionID());
            }
        }
    }
}
