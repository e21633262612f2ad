package beldetia.alchemist;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The user profile of an Alchemist application: named values (for example template lists of
 * editors) that editors load from and save to.
 */
public class AlchemistProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The profile is Serializable, so a stored value must itself be serializable for the whole
	 * profile to serialize.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * @param key the key
	 * @return the value stored under the key, or null
	 */
	public Object get(String key) {
		return values.get(key);
	}

	/**
	 * Stores a value; null removes the key.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void put(String key, Object value) {
		// No entry ever holds null. As a result, get returns null alike for a key never stored and
		// a key cleared with null.
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}
}
