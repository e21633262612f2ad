package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * {@code MHashProp} is a {@code MCollectionProp} implementation
 * that allows fast access to property values by names.
 *
 * @see MCollectionProp
 */
public class MHashProp extends MCollectionProp {

	private static final long serialVersionUID = 5457649877894058447L;

	/**
	 * The property keys.
	 */
	private transient ArrayList propKeys;

	/**
	 * The property HashMap.
	 */
	private transient HashMap propHash;

	/**
	 * Creates an empty MHashProp instance.
	 */
	public MHashProp() {
		// Both containers start empty. Every method keeps them in step: one list entry per map
		// key, in insertion order, with the original case of the key.
		this.propKeys = new ArrayList();
		this.propHash = new HashMap();
	}

	/**
	 * Constructor used by {@code cloneCollectionProp} method.
	 *
	 * @param prop the property to be cloned
	 * @param exclusions Set of objects that are <I>not</I> to be cloned;
	 * elements of this set are referenced in the clone,
	 * all other component {@code MProp} objects are cloned.
	 * @see MCollectionProp#cloneCollectionProp
	 */
	protected MHashProp(MHashProp prop, Set exclusions) {
		// The key list is copied with its original case, so the clone iterates in the same order
		// as the source.
		this.propKeys = (ArrayList) prop.propKeys.clone();
		this.propHash = new HashMap();

		for (int i = 0; i < prop.size(); ++i) {
			String key = prop.getKey(i);
			MProp value = prop.get(i);

			// Null values and members of exclusions are shared by reference. Every other value is
			// cloned.
			if (value != null && (exclusions == null || !exclusions.contains(value))) {
				// Nested collections get the same exclusions, so a shared object stays shared at
				// every depth.
				if (value instanceof MCollectionProp) {
					value = ((MCollectionProp) value).cloneCollectionProp(exclusions);
				} else {
					value = value.cloneProp();
				}
			}
			// Map keys are stored in lowercase so that get(String) matches in any case.
			propHash.put(key.toLowerCase(), value);
		}
	}


    public int getPropArraySize() {
        return propKeys.size();
    }


    public String convertToString(String fmt, int flags) throws MolExportException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size(); ++i) {
            String key = getKey(i);
            MProp value = get(i);

            if (i > 0) {
                sb.append(", ");
            }
            sb.append("[");
            sb.append(key);
            sb.append("=");
            // A key whose value is null would throw here. Unlike MListProp, no null check is made.
            sb.append(value.convertToString(fmt, flags));
            sb.append("]");
        }
        return sb.toString();
    }


	/**
	 * Returns the value of the {@code MProp} object as Object.
	 */
	public Object getPropValue() {
		// The live map is returned, not a copy. Changes made through it bypass propKeys and break
		// the list/map pairing.
		return propHash;
	}


	/**
	 * Returns the property {@code HashMap}.
	 * The map keys must be {@code String} objects which are the property
	 * names in lowercase characters.
	 * The map values are {@code MProp} objects.
	 */
	public final Map getMap() {
		return propHash;
	}


	/**
	 * Is equivalent to {@code getMap().size()}.
	 */
	public final int size() {
		return propKeys.size();
	}


	/**
	 * Returns the key of the {@code index}-th element.
	 */
	public final String getKey(int index) {
		return (String) propKeys.get(index);
	}


	/**
	 * Returns the {@code index}-th element.
	 */
	public final MProp get(int index) {
		return get((String) propKeys.get(index));
	}


	/**
	 * Returns the property with the given key.
	 *
	 * @param key key in any uppercase/lowercase combination
	 */
	public final MProp get(String key) {
		// The lookup lowercases the key, so "Name" and "NAME" find the same entry.
		return (MProp) propHash.get(key.toLowerCase());
	}


	/**
	 * Stores a property with the given key.
	 * The property is appended to the ordered array if the key is not present on the map,
	 * otherwise replaces the previous value. A {@code null} property removes the key.
	 * @param key key in any uppercase/lowercase combination
	 */
	public final void put(String key, MProp prop) {
		// The map size before the change shows whether a key was actually added or removed. The
		// list is only updated when the size changes.
		int size = propHash.size();
		if (prop == null) {
			propHash.remove(key.toLowerCase());
			if (propHash.size() != size) {
				for (int i = 0; i < propKeys.size(); ++i) {
					// The match ignores case because the list keeps each key in its first-seen
					// case.
					if (((String) propKeys.get(i)).equalsIgnoreCase(key)) {
						propKeys.remove(i);
						break;
					}
				}
			}
		} else {
			propHash.put(key.toLowerCase(), prop);
			// An existing key leaves the size unchanged. It keeps its position and first-seen
			// case, and only the value is replaced.
			if (propHash.size() != size) {
				propKeys.add(key);
			}
		}
	}


	/**
	 * Returns <I>reference</I> (not clone) iterator.
	 */
	public Iterator unorderedIterator() {
		return propHash.entrySet().iterator();
	}


	/**
	 * <ul>
	 * <li>Replaces all occurrences of {@code oldProp} with {@code newProp};</li>
	 * <li>if {@code newProp} is {@code null}, the component is deleted;</li>
	 * <li>elements that are {@code MCollectionProp} objects are processed recursively;</li>
	 * <li>comparison is done by reference.</li>
	 * </ul>
	 */
	public void replace(MProp oldProp, MProp newProp) {
		for (int i = 0; i < size(); ++i) {
			String key = getKey(i);
			MProp value = get(i);
			if (value == oldProp) {
				if (newProp != null) {
					propHash.put(key.toLowerCase(), newProp);
				} else {
					// The entry is removed from both containers at once to keep them paired.
					propKeys.remove(i);
					propHash.remove(key.toLowerCase());
					// Stepping back one index means the element that shifted into slot i is still
					// checked. Without it, a second adjacent match would be skipped.
					--i;
				}
			} else if (value instanceof MCollectionProp) {
				((MCollectionProp)value).replace(oldProp, newProp);
			}
		}
	}


	/**
	 * Returns string constant {@code "MHashProp"}.
	 */
	public String getPropType() {
		return "MHashProp";
	}


	/**
	 * Returns a new {@code MProp} with the same content.
	 *
	 * @param exclusions Set of objects that are <I>not</I> to be cloned;
	 * elements of this set are referenced in the clone;
	 * if {@code exclusions} is {@code null} the method does a deep clone.
	 */
	public final MCollectionProp cloneCollectionProp(Set exclusions) {
	 	return new MHashProp(this, exclusions);
	}


	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// read prop content
		int len = stream.readInt();
		// Local containers are filled first, so the fields are only assigned after the whole
		// stream has been read.
		ArrayList propKeys = new ArrayList();
		HashMap propHash = new HashMap();
		for (int i = 0; i < len; ++i) {
			String key = stream.readUTF();
			MProp prop = (MProp) stream.readObject();
			propKeys.add(key);
			// Each key is read in its stored case, then lowercased for the map, so the original
			// order and case survive a round trip.
			propHash.put(key.toLowerCase(), prop);
		}
		this.propKeys = propKeys;
		this.propHash = propHash;
	}


	/**
	 * The stream format is a count, then one UTF key and one object per entry, in list order.
	 * readObject reads it back in the same sequence.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// write property content
		int len = size();
		stream.writeInt(len);
		for (int i = 0; i < len; ++i) {
			String key = getKey(i);
			MProp prop = get(i);
			// writeUTF fails on a string whose modified-UTF-8 form is longer than 65535 bytes.
			stream.writeUTF(key);
			stream.writeObject(prop);
		}
	}

}
