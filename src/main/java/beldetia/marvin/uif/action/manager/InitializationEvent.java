/*
 * Event that carries an action ID along with its source; LazyActionGroup receives it in
 * actionInitialized.
 */
package beldetia.marvin.uif.action.manager;

import java.util.EventObject;

public class InitializationEvent extends EventObject {

    private String actionID;

    public InitializationEvent(Object source, String actionID) {
        super(source);
        this.actionID = actionID;
    }

    public String getActionID() {
        return actionID;
    }

}
