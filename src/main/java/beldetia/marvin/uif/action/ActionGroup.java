package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * <p>
 * An action group can be included in the action manager to create grouping
 * actions (e.g. a popup menu with examples.) By overriding the getValue(String)
 * method the group can influence how its actions are getting displayed
 * (displayType) or the group behavior (defaultAction).
 * </p>
 * <p>
 * Immutable groups may define getValue("immutable") to return true. Such groups
 * will not support updating the action group array while the group is registered
 * in the action manager.
 * </p>
 */
public interface ActionGroup extends Action {
	/**
	 * Specifies the default group action.
	 */
	public static final String PROPERTY_DEFAULT_ACTION = "defaultAction";
	/**
	 * Specifies the actions contained in the group. Note! Even though not a
	 * public property constant the actions property must be observable!
	 */
	public static final String PROPERTY_ACTIONS = "actions";
	
	/**
	 * Returns the default action of the group. The default action will get
	 * executed if the group itself is executed. If group has no default action
	 * it returns null.
	 * 
	 * @return The default action or null.
	 */
	public Action getDefaultAction();

	/**
	 * Sets the default action of the group. The method will fire a property
	 * change if the action is different from the previous one. It is possible
	 * to set the default action to null to achieve a null action default
	 * behavior (nothing happens when the group is executed).
	 * 
	 * @param action
	 *            The new default action.
	 */
	public void setDefaultAction(Action action);

	/**
	 * Returns an array of actions included in the group. The non-observability
	 * of this array is a deliberate decision. The implementing class may
	 * implement immutable action groups as well. Also it can implement dynamic
	 * groups where the content is built on the fly. To change the contents of
	 * the group the group property of type PropertyConstants.UPDATE_GROUPS must
	 * be changed with the PROPERTY_ACTIONS as key (if supported by the group.)
	 * 
	 * @return An array of contained actions or an empty array. It must never
	 *         return null.
	 */
	public Action[] getActions();
}
