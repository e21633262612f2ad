package beldetia.struc;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered set of named properties ({@link MProp} values) of a molecule,
 * a document or a record. Keys are looked up ignoring case (as molconvert's
 * field conditions expect), keep the case and the order in which they were
 * first set.
 */
public class MPropertyContainer implements Serializable, Cloneable {

	private static final long serialVersionUID = 2076436329611431046L;

	private LinkedHashMap<String, MProp> props = new LinkedHashMap<String, MProp>();

	/**
	 * Creates an empty container.
	 */
	public MPropertyContainer() {
	}

	/**
	 * Returns the number of properties.
	 */
	public int size() {
		return props.size();
	}

	/**
	 * Removes all properties.
	 */
	public void clear() {
		props.clear();
	}

	/**
	 * Returns the property with the given key, {@code null} if there is none.
	 */
	public MProp get(String key) {
		return props.get(keyOf(key));
	}

	/**
	 * Sets a property. A new key is appended to the end of the order, an
	 * existing one keeps its place; a {@code null} property removes the key.
	 */
	public void set(String key, MProp prop) {
		if (prop == null) {
			props.remove(keyOf(key));
		} else {
			// Putting to an existing key does not move it in a LinkedHashMap, so the first-set
			// position is kept.
			props.put(keyOf(key), prop);
		}
	}

	/** The stored key equal to the given one ignoring case, else the key itself. */
	private String keyOf(String key) {
		// Every insert goes through here, so no two stored keys ever differ only in case. An exact
		// hit skips the linear case-insensitive scan.
		if (key != null && !props.containsKey(key)) {
			for (String k : props.keySet()) {
				if (k.equalsIgnoreCase(key)) {
					return k;
				}
			}
		}
		// A null key, or a key with no case-insensitive match, is used as given, so a new key is
		// stored with the caller's case.
		return key;
	}

	/**
	 * Removes the property with the given key.
	 */
	public void remove(String key) {
		props.remove(keyOf(key));
	}

	/**
	 * Removes every occurrence of the property object (compared by reference).
	 */
	public void remove(MProp prop) {
		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// map.
		for (Iterator<Map.Entry<String, MProp>> it = props.entrySet().iterator(); it.hasNext();) {
			if (it.next().getValue() == prop) {
				it.remove();
			}
		}
	}

	/**
	 * Returns the keys in order.
	 */
	public String[] getKeys() {
		return props.keySet().toArray(new String[props.size()]);
	}

	/**
	 * Returns the properties in the order of their keys.
	 */
	public MProp[] getPropList() {
		return props.values().toArray(new MProp[props.size()]);
	}

	/**
	 * Returns the value of a property as an object
	 * ({@link MProp#getPropValue()}), {@code null} if there is no such key.
	 */
	public Object getObject(String key) {
		MProp p = get(key);
		return (p != null) ? p.getPropValue() : null;
	}

	/**
	 * Stores an object wrapped into the matching property kind
	 * ({@link MPropFactory#getMProp(Object)}); {@code null} removes the key.
	 */
	public void setObject(String key, Object value) {
		set(key, (value != null) ? MPropFactory.getMProp(value) : null);
	}

	/**
	 * Returns the value of a property as a string: the value of a string
	 * property, the string form ({@link MProp#convertToString(String, int)})
	 * of other kinds; {@code null} if there is no such key or the value has
	 * no string form.
	 */
	public String getString(String key) {
		MProp p = get(key);
		if (p == null) {
			return null;
		} else if (p instanceof MStringProp) {
			return ((MStringProp) p).stringValue();
		}
		try {
			// No format and no flags: the plain default string form.
			return p.convertToString(null, 0);
		} catch (MolExportException ex) {
			// An export failure reads as null, the same as a missing key.
			return null;
		} catch (RuntimeException ex) {
			// object properties have no string form
			return null;
		}
	}

	/**
	 * Stores a string property; {@code null} removes the key.
	 */
	public void setString(String key, String value) {
		set(key, (value != null) ? new MStringProp(value) : null);
	}

	/**
	 * Returns a copy with the properties cloned ({@link MProp#cloneProp()}).
	 */
	public Object clone() {
		MPropertyContainer c = new MPropertyContainer();
		for (Map.Entry<String, MProp> e : props.entrySet()) {
			// Keys are copied as stored and entries are inserted in iteration order, so the copy
			// keeps both key case and order. A null stored property would fail here, but set never
			// stores null.
			c.props.put(e.getKey(), e.getValue().cloneProp());
		}
		return c;
	}
}
