package beldetia.marvin.uif.action;

import java.util.EventObject;

/**
 * <p>Registry event indicates some modification in an action registry.</p>
 */
public class RegistryEvent extends EventObject {
    /**
     * Keeps the event serializable; the source registry itself is transient in EventObject and is
     * not restored.
     */
    private final static long serialVersionUID = 1L;
    private final String actionID;

    /**
     * <p>Creates a new <code>RegistryEvent</code> event fired by the given
     * action registry and initializes the properties of the RegistryEvent</p>
     * @param source registry fired the event
     * @param actionID the action identifier that triggered the event
     */
    public RegistryEvent(ActionRegistry source, String actionID) {
        super(source);
        // May be null; the constructor does not check it.
        this.actionID = actionID;
    }

    /**
     * <p>Returns the action registry which fired the event.</p>
     * @return the registry fired the event
     */
    public ActionRegistry getRegistry() {
        // The cast always succeeds because the constructor only accepts an ActionRegistry as the
        // source.
        return (ActionRegistry)getSource();
    }

    /**
     * <p>Returns action identifier which triggered the action.</p>
     * @return action identifier triggered the action
     */
    public String getActionID() { 
        return actionID; 
    }
}
