package beldetia.marvin.sketch.swing.checker;

import javax.swing.Icon;

/**
 * Represents a single Checker
 * an item in the Checker configuration list 
 */
public interface CheckerConfigurationItem {

	/**
	 * Returns the unique identifier of this Checker.
	 */
	String getId();

	/**
	 * Returns the name of this Checker.
	 */
	String getName();

	/**
	 * Returns the description of this Checker.
	 */
	String getDescription();
	
	/**
	 * Returns the help text of this Checker.
	 */
	String getHelpText();

	/**
	 * Returns the icon of this Checker.
	 */
	Icon getIcon();

	/**
	 * Returns the class name of the editor of this Checker.
	 */
	String getEditorClassName();
	
	/**
	 * Returns the class name of the concrete Checker.
	 */
	String getCheckerClassName();
	
	/**
	 * Returns the clone item of this Checker.
	 */
	CheckerConfigurationItem cloneItem();
	
}
