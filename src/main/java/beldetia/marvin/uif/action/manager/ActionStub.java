package beldetia.marvin.uif.action.manager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action stub placeholder to an action that can be retrieved via action manager.
 * If an action stub is registered to the action manager it is initialized
 * when fetched the first time.
 */
public class ActionStub extends AbstractAction {
    private final String className;
    private final int index;

    /**
     * Creates a new action stub for the given action class.
     */
    public ActionStub(String className) {
        // -1 means no enumerated value is preselected in init.
        this(className, -1);
    }

    /**
     * Creates a new action stub for the given action class and value index.
     */
    public ActionStub(String className, int index) {
        this.className = className;
        this.index = index;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Sets the values of the action's keys to the values of the keys of this
     * placeholder.
     *
     * @param action Action to initialize
     */
    public void init(Action action) {
        Object[] keys = getKeys();
        // getKeys may return null when no values were ever put, so there is nothing to copy.
        if (keys == null) {
            return;
        }
        for (int i = 0; i < keys.length; ++i) {
            // Key names are copied as strings, so the target sees the same values under the same
            // names.
            action.putValue(keys[i].toString(),
                            getValue(keys[i].toString()));
        }
        // index is used as a plain array index into getValues(); an index past the end throws
        // ArrayIndexOutOfBoundsException.
        if (action instanceof ActionStub.EnumeratedAction && index != -1) {
            copy((EnumeratedAction<?>)action, index);
        }
    }

    private <E> void copy(EnumeratedAction<E> action, int i) {
        action.setValue(action.getValues()[i]);
    }

    /**
     * The stub is only a placeholder, so performing it does nothing; final keeps subclasses from
     * adding behaviour to it.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
    }

    /**
     * Interface for enumerated actions. 
     * @param <T> the type of the values available for the action
     */
    public interface EnumeratedAction<T> {

        /**
         * Returns the available values for the action.
         * @return values
         */
        public T[] getValues();

        /**
         * Sets the value as the selected value for the action.
         * @param value the new selected value
         */
        public void setValue(T value);
    }
}
