package beldetia.alchemist.utils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads and caches the icons of Alchemist applications from the class path.
 */
public final class AlchemistIconFactory {

	/**
	 * Guarded only by the synchronized getIcon; all access must go through it.
	 */
	private static final Map<String, Icon> ICONS = new HashMap<String, Icon>();

	private AlchemistIconFactory() {
	}

	/**
	 * @param path the resource path, e.g. "/beldetia/alchemist/images/toolbar/clear.gif"
	 * @return the icon, or null if there is no such resource
	 */
	public static synchronized Icon getIcon(String path) {
		// containsKey, not a null check, so a missing resource is cached as null and not looked up
		// again.
		if (ICONS.containsKey(path)) {
			return ICONS.get(path);
		}
		URL url = AlchemistIconFactory.class.getResource(path);
		Icon icon = url == null ? null : new ImageIcon(url);
		ICONS.put(path, icon);
		return icon;
	}
}
