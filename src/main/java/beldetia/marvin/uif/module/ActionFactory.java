package beldetia.marvin.uif.module;

import javax.swing.Action;

/**
 * Makes a set of actions at once, e.g. one action per value of a property, for a module
 * configuration that registers them together.
 */
public interface ActionFactory {

    /**
     * Creates the actions.
     *
     * @return the new actions
     */
    Action[] createActions();
}
