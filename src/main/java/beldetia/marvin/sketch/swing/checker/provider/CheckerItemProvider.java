package beldetia.marvin.sketch.swing.checker.provider;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.util.List;

/**
 * Represents the provider of a checker item
 */
public interface CheckerItemProvider {
	
	/**
	 * Returns the list of the item configuration.
	 */
	List<CheckerConfigurationItem> getConfigurationItemList();
	
	/**
	 * Returns the item configuration by its id.
	 */
	CheckerConfigurationItem getConfigurationItem(String id);

}
