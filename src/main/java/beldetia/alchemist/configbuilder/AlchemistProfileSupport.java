package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;

/**
 * An editor that keeps user data (such as templates) in the Alchemist profile.
 */
public interface AlchemistProfileSupport {

	/**
	 * Restores the editor's user data. saveToProfile stores it under the same keys.
	 */
	void loadFromProfile(AlchemistProfile profile);

	void saveToProfile(AlchemistProfile profile);
}
