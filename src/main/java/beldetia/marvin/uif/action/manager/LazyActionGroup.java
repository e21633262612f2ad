/*
 * An action group that also follows actions an ActionManager initializes later. If the registry is
 * an ActionManager, init subscribes to initialization events and attaches the group's property
 * listener to member actions that are already real rather than ActionStub placeholders. Each later
 * initialization of a member attaches the listener and, if that action is selected, makes it the
 * default. The first getActions call unsubscribes and drops the manager, leaving the inherited
 * registry events to keep the group current.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.DefaultActionGroup;

import javax.swing.Action;

public class LazyActionGroup extends DefaultActionGroup implements InitializationListener {

    private ActionManager manager;

    public LazyActionGroup() {
        super();
    }

    public LazyActionGroup(ActionRegistry registry, String defaultActionID, String[] actionIDs) {
        super(registry, defaultActionID, actionIDs);
    }

    public void init(ActionRegistry registry, String defaultActionID, String[] actionIDs) {
        super.init(registry, defaultActionID, actionIDs);
        if (registry instanceof ActionManager) {
            manager = (ActionManager)registry;
            manager.addInitializationListener(this);
            for (int i = 0; i < actionIDs.length; i++) {
                Action a = manager.getActionOrStub(actionIDs[i]);
                // Stubs are skipped here and only get a listener if an initialization event for
                // their ID arrives later.
                if (a != null && !(a instanceof ActionStub)) {
                    addHandler(manager.getAction(actionIDs[i]));
                }
            }
        }
    }

    private void handleInitialization(String actionID) {
        if (contains(actionID)) {
            Action action = getRegistry().getAction(actionID);
            addHandler(action);
            if (AbstractExtendedAction.isSelected(action)) {
                setDefaultAction(action);
            }
        }
    }

    public Action[] getActions() {
        if (manager != null) {
            manager.removeInitializationListener(this);
            manager = null;
        }
        return super.getActions();
    }

    public void actionInitialized(InitializationEvent e) {
        handleInitialization(e.getActionID());
    }

}
