package beldetia.marvin.uif.module;

/**
 * Called with every action instance a module creates, before the action is used, so the
 * application can hand its own objects to the action.
 */
public interface Configurer {

    /**
     * action is typed Object, so an implementation checks its type before using it.
     */
    public void configure(Object action);
}
