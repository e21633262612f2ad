package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Interface to enable instances to provide context specific menu items contained
 * in action caller which can be placed in the menu.
 * 
 **/
public interface DynamicMenuProvider {
	/**
	 * Returns contextual menu items the provider could provide. If none is 
	 * available it will return an empty array.
	 * 
	 * @return actions applicable
	 */
	public Action[] getMenuItems();
}
