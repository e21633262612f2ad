/*
 * An action group whose members are looked up by ID in a registry. getActions builds the member
 * list once, on first use, while getDefaultAction keeps retrying the default ID until the registry
 * has it. The group listens to the registry, rebuilding its list when a member ID is registered or
 * removed, and listens to each member so that whichever becomes selected becomes the default. init
 * must run before the other methods.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DefaultActionGroup
extends AbstractAction
implements ActionGroup, RegistryListener, PropertyChangeListener {

    private ActionRegistry registry;
    private Action defaultAction;
    /**
     * One entry per ID in ID order, with null where the registry lacked the ID at build time; it
     * stays null until first built.
     */
    private List<Action> actions;

    private String defaultID;
    private String[] ids;
    /**
     * Duplicate IDs collapse here but stay in ids.
     */
    private Set<String> idSet;

    public DefaultActionGroup(ActionRegistry registry, String defaultActionID, String[] actionIDs) {
        this();
        init(registry, defaultActionID, actionIDs);
    }

    public DefaultActionGroup() {
        super();
    }

    public void init(ActionRegistry registry, String defaultActionID, String[] actionIDs) {
        this.registry = registry;
        // With no default given the first ID is used, so actionIDs needs at least one element.
        defaultID = defaultActionID != null ? defaultActionID : actionIDs[0];
        // Cloned so later changes to the caller's array do not alter the group.
        ids = actionIDs.clone();
        idSet = new HashSet(Arrays.asList(actionIDs));
        registry.addRegistryListener(this);
    }

    protected boolean contains(String actionID) {
        return idSet.contains(actionID);
    }

    protected ActionRegistry getRegistry() {
        return registry;
    }

    public Action[] getActions() {
        initActions();
        return actions.toArray(new Action[actions.size()]);
    }

    public Action getDefaultAction() {
        initDefaultAction();
        return defaultAction;
    }

    public void setDefaultAction(Action defaultAction) {
        Action oldValue = this.defaultAction;
        this.defaultAction = defaultAction;
        firePropertyChange("defaultAction", oldValue, this.defaultAction);
    }

    private void initDefaultAction() {
        if (defaultID == null) {
            return;
        }
        // The default ID is cleared only after it resolves; until then every call retries and,
        // while no default is set, falls back to the first registered action.
        Action action = registry.getAction(defaultID);
        if (action == null) {
            if (defaultAction == null) {
                defaultAction = findAnAction();
            }
            return;
        }
        // A selected default, such as one set through propertyChange, is kept in preference to the
        // configured default ID.
        if (defaultAction == null || !AbstractExtendedAction.isSelected(defaultAction)) {
            defaultAction = action;
        }
        defaultID = null;
    }

    private Action findAnAction() {
        for (int i = 0; i < ids.length; i++) {
            // With ids a, b and c and only b registered, b becomes the fallback default.
            if (registry.hasAction(ids[i])) {
                return registry.getAction(ids[i]);
            }
        }
        return null;
    }

    private void initActions() {
        if (actions != null) {
            return;
        }
        actions = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; i++) {
            Action action = registry.getAction(ids[i]);
            if (action != null) {
                addHandler(action);
            }
            actions.add(action);
        }
    }

    public void actionPerformed(ActionEvent e) {
    }

    protected void addHandler(Action action) {
        // Removing first keeps the group from being attached twice, since rebuilds and
        // registrations call this again for the same action.
        action.removePropertyChangeListener(this);
        action.addPropertyChangeListener(this);
    }

    public void actionRegistered(RegistryEvent e) {
        if (contains(e.getActionID())) {
            clearActions();
            addHandler(getRegistry().getAction(e.getActionID()));
            // defaultID is non-null only while the default is unresolved, so this applies only to
            // an outstanding default.
            if (e.getActionID().equals(defaultID)
            && (defaultAction == null || !AbstractExtendedAction.isSelected(defaultAction))) {
                setDefaultAction(registry.getAction(defaultID));
            }
        }
    }

    private void clearActions() {
        List oldValue = actions;
        actions = null;
        if (oldValue != null) {
            // A list that was already built is rebuilt at once so listeners get both lists; one
            // never built stays null for lazy building.
            initActions();
        }
        firePropertyChange("actions", oldValue, actions);
    }

    public void actionRemoved(RegistryEvent e) {
        if (contains(e.getActionID()) && actions != null) {
            // Detaching matches the action's ActionCommandKey value against the removed ID.
            for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
                Action action = (Action)iterator.next();
                // the list keeps null entries for ids that were not registered
                if (action != null && e.getActionID().equals(action.getValue("ActionCommandKey"))) {
                    action.removePropertyChangeListener(this);
                }
            }
            clearActions();
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        if ("Selected".equals(e.getPropertyName())) {
            // Only a change to selected moves the default; deselecting a member leaves the default
            // as it is.
            if (Boolean.TRUE.equals(e.getNewValue())) {
                setDefaultAction((Action)e.getSource());
            }
        }
    }

}
