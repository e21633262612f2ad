package beldetia.clustering.backend;

import java.util.Vector;

/**
 * The property list of an entity store.
 */
public class StoreProperties {

	private final DefaultEntityStore store;
	private final Vector<EPropDesc> props = new Vector<EPropDesc>();

	StoreProperties(DefaultEntityStore store) {
		this.store = store;
	}

	/**
	 * Returns the property of the given name and type, adding it to the store when there
	 * is none.
	 */
	public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bitCount) {
		// Lookup is linear and matches type and name together, so one name can exist once for each
		// type.
		for (EPropDesc d : props) {
			if (d.getType() == type && d.getName().equals(name)) {
				return d;
			}
		}
		// addColumn supplies the per-type index, and the descriptor is listed only after its
		// column exists.
		EPropDesc d = new EPropDesc(name, type, bitCount, store.addColumn(type));
		props.add(d);
		return d;
	}

	/** @return the (first) property of that name, null if none */
	public EPropDesc getProperty(String name) {
		for (EPropDesc d : props) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		return null;
	}

	/** @return the property of that type and per-type index, null if none */
	public EPropDesc getProperty(PropertyTypes type, int index) {
		for (EPropDesc d : props) {
			if (d.getType() == type && d.getPropertyIndex() == index) {
				return d;
			}
		}
		return null;
	}

	/** @return all properties in the order they were added */
	public Vector<EPropDesc> getProperties() {
		// Returns the live list itself; callers that change it change the store's property list.
		return props;
	}

	/**
	 * Number of properties of the given type, found by a linear scan.
	 */
	int count(PropertyTypes type) {
		int n = 0;
		for (EPropDesc d : props) {
			if (d.getType() == type) {
				n++;
			}
		}
		return n;
	}
}
