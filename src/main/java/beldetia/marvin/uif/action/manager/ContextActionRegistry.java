/*
 * Presents a read-only, context-bound view of another action registry. Lookups go to the delegate,
 * but actions marked as hidden from popups are filtered out. When a context is set, each
 * PopupActionProvider is asked for a per-context instance, which is cached by ID and served on
 * later calls. Registration events from the delegate are relayed by an EventHandler to this
 * registry's own listeners, while every mutating method throws UnsupportedOperationException.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

public class ContextActionRegistry implements ActionRegistry {

    private ActionRegistry delegate;
    private Context context;
    /**
     * Maps action ID to the local instance a PopupActionProvider built for this context; only
     * non-null instances are stored, and entries are never removed.
     */
    private Map actionCache;
    private EventListenerList listenerList;

    public ContextActionRegistry(ActionRegistry delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
        this.actionCache = new HashMap();
        this.listenerList = new EventListenerList();
        delegate.addRegistryListener(new EventHandler(this, delegate));
    }

    public Action getAction(String actionID) {
        // A cached local instance is returned as is, without rechecking VisibleInPopup or asking
        // the delegate again.
        if (actionCache.containsKey(actionID)) {
            return (Action)actionCache.get(actionID);
        }
        Action action = delegate.getAction(actionID);
        // Only a VisibleInPopup value of exactly Boolean.FALSE hides the action; a missing value
        // keeps it visible. A null delegate result falls through and is returned as null.
        if (action != null && Boolean.FALSE.equals(action.getValue("VisibleInPopup"))) {
            return null;
        }
        // Without a context no local instance can be made, so the shared delegate action is
        // returned uncached.
        if (context == null) {
            return action;
        }
        // With a context set, the first lookup of a provider's ID creates and caches a local copy,
        // and the second lookup returns that same copy from the cache.
        if (action instanceof PopupActionProvider) {
            action = createLocalInstance(actionID, (PopupActionProvider)action);
        }
        return action;
    }

    /**
     * The view cannot be changed: remove, addConfigurer and the register methods all throw
     * UnsupportedOperationException.
     */
    public void remove(String actionID) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    private Action createLocalInstance(String actionID, PopupActionProvider action) {
        Action localAction = action.createLocalInstance(context);
        // A null from the provider is returned and not cached, so the provider is asked again on
        // the next lookup.
        if (localAction == null) {
            return null;
        }
        actionCache.put(actionID, localAction);
        return localAction;
    }

    public boolean hasAction(String actionID) {
        // Unlike getAction, this skips the VisibleInPopup filter, so it can be true for an ID
        // whose getAction returns null.
        return actionCache.containsKey(actionID) || delegate.hasAction(actionID);
    }

    public String getID(Action action) {
        if (action == null) {
            return null;
        }
        // Local copies are checked first because only this registry knows them; the delegate knows
        // only its shared actions.
        String id = findCachedID(action);
        if (id == null) {
            id = delegate.getID(action);
        }
        return id;
    }

    private String findCachedID(Action action) {
        // Linear scan comparing with equals; the first matching entry's key is returned.
        for (Iterator iterator = actionCache.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (action.equals(entry.getValue())) {
                return entry.getKey().toString();
            }
        }
        return null;
    }

    public void addRegistryListener(RegistryListener l) {
        listenerList.add(RegistryListener.class, l);
    }

    public void removeRegistryListener(RegistryListener l) {
        listenerList.remove(RegistryListener.class, l);
    }

    private void fireActionRegistered(String actionID) {
        if (listenerList.getListenerCount(RegistryListener.class) == 0) {
            return;
        }
        // A new event is built with this registry as its source, instead of passing on the
        // delegate's event.
        RegistryEvent e = new RegistryEvent(this, actionID);
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].actionRegistered(e);
        }
    }

    private void fireActionRemoved(String actionID) {
        if (listenerList.getListenerCount(RegistryListener.class) == 0) {
            return;
        }
        RegistryEvent e = new RegistryEvent(this, actionID);
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].actionRemoved(e);
        }
    }

    public void addConfigurer(PropertiesConfigurer configurer) {
        throw new UnsupportedOperationException();
    }

    public String getActionCategoryID(String actionID) {
        return delegate.getActionCategoryID(actionID);
    }

    public String[] getActionIDs() {
        return delegate.getActionIDs();
    }

    public Category getCategory(String categoryID) {
        return delegate.getCategory(categoryID);
    }

    public String[] getCategoryIDs() {
        return delegate.getCategoryIDs();
    }

    public void register(String actionID, String categoryID, Action action) {
        throw new UnsupportedOperationException();
    }

    public void register(String actionID, Action action) {
        throw new UnsupportedOperationException();
    }

    public void registerCategory(Category category) {
        throw new UnsupportedOperationException();
    }

    public ActionProperties getActionFace(String actionID, String faceName) {
        return delegate.getActionFace(actionID, faceName);
    }

    /**
     * Registered on the delegate, it holds this registry through AbstractWeakListener; when
     * getTarget returns null the event is dropped.
     */
    private static class EventHandler extends AbstractWeakListener implements RegistryListener {

        private static final long serialVersionUID = 1L;

        private EventHandler(ContextActionRegistry target, ActionRegistry source) {
            super(target, source, RegistryListener.class);
        }

        public void actionRegistered(RegistryEvent e) {
            ContextActionRegistry target = (ContextActionRegistry)getTarget();
            if (target != null) {
                target.fireActionRegistered(e.getActionID());
            }
        }

        public void actionRemoved(RegistryEvent e) {
            ContextActionRegistry target = (ContextActionRegistry)getTarget();
            if (target != null) {
                target.fireActionRemoved(e.getActionID());
            }
        }

    }

}
