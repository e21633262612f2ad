package beldetia.alchemist.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The property store of an Alchemist application. Persistent properties (window size, last
 * directories, ...) are saved to and loaded from a file between program runs; the values must be
 * serializable.
 */
public class AlchemistState {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	private final HashMap<String, Serializable> persistent = new HashMap<String, Serializable>();

	/**
	 * @param key the key
	 * @return the value, or null
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Sets a property for this run only.
	 *
	 * @param key the key
	 * @param value the value; null removes it
	 */
	public void setProperty(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
		// A run-only value also leaves the saved set. setPersistentProperty relies on this: it
		// adds the key back afterwards, so null removes the key from both maps.
		persistent.remove(key);
	}

	/**
	 * Sets a property that {@link #saveProperties(String)} saves.
	 *
	 * @param key the key
	 * @param value the value; null removes it
	 */
	public void setPersistentProperty(String key, Serializable value) {
		setProperty(key, value);
		if (value != null) {
			persistent.put(key, value);
		}
	}

	/**
	 * Loads the persistent properties saved by {@link #saveProperties(String)}.
	 *
	 * @param path the file
	 * @throws IOException if the file cannot be read or holds no saved properties
	 */
	@SuppressWarnings("unchecked")
	public void loadProperties(String path) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			// A file holding some other object, or a key that is not a String, throws
			// ClassCastException inside this try. It is reported as IOException.
			Map<String, Serializable> loaded = (Map<String, Serializable>) in.readObject();
			// Loaded entries are merged in. Properties set before and absent from the file stay.
			for (Map.Entry<String, Serializable> e : loaded.entrySet()) {
				setPersistentProperty(e.getKey(), e.getValue());
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Not an application state file: " + path, e);
		}
	}

	/**
	 * Saves the persistent properties.
	 *
	 * @param path the file
	 * @throws FileNotFoundException if the file cannot be created
	 */
	public void saveProperties(String path) throws FileNotFoundException {
		// The stream is opened before the try, so FileNotFoundException reaches the caller as
		// declared. Later write failures become UncheckedIOException.
		FileOutputStream fout = new FileOutputStream(path);
		try (ObjectOutputStream out = new ObjectOutputStream(fout)) {
			out.writeObject(persistent);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
