package beldetia.marvin.uif.action;

/**
 * <p>
 * Can be used by the action registry to define the id, category and properties
 * face (set of GUI attributes in specific context.) of the actions being added
 * to the registry.
 * </p>
 */
public interface PropertiesConfigurer {
    /**
     * Called when the initialization of an action takes place. The
     * representation object can be modified by the method.
     * 
     * @param actionId
     *            The id of the action
     * @param appearanceContext
     *            The appearance context
     * @param representation
     *            The properties of the action to configure.
     */
    public abstract void configure(String actionId, String appearanceContext,
            ActionProperties representation);
}
