package beldetia.marvin.uif.controller.impl.binding;

/**
 * Defines the API of a component representing an action.
 */
public interface Binding {

	/**
	 * Releases all the resources associated with this binding.
	 * Binding must not be used after call.
	 */
	void release();

	/**
	 * Sets the context of this binding.
	 * Context defines global settings visible/enabled state of 
	 * components of the binding.
	 * @param context the new context
	 */
	void setContext(ConfigurationContext context);
}
