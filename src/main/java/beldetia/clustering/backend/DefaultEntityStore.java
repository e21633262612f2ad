/*
 * Keeps entities column by column: each property added through StoreProperties gets its own int,
 * String or Object array of the shared capacity, and an entity's value is the slot at the entity's
 * index in that array. add grows every column at once with the subclass's stretch rule, then
 * reuses a cached Entity for the next index or makes one. Index checks use size, not capacity. The
 * change counter cc rises on every add and clearEntities, and iterators compare it with the value
 * they started with.
 */
package beldetia.clustering.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Column based entity store: one growing array per property.
 */
public abstract class DefaultEntityStore implements EntityStore<Entity> {

	/** number of entities */
	int size = 0;
	/**
	 * Length of every column array; addColumn and ensureCapacity keep all columns at this same
	 * length.
	 */
	int capacity;
	/**
	 * Change counter, raised by add and clearEntities but not by value writes; iterators compare
	 * it with the value they captured.
	 */
	int cc = 0;

	private final StoreProperties props = new StoreProperties(this);
	/**
	 * Entity objects by index; after clearEntities this list can be longer than size, and add
	 * hands the old objects out again.
	 */
	private final ArrayList<Entity> entities = new ArrayList<Entity>();
	private final ArrayList<int[]> intCols = new ArrayList<int[]>();
	private final ArrayList<String[]> stringCols = new ArrayList<String[]>();
	private final ArrayList<Object[]> objectCols = new ArrayList<Object[]>();

	protected DefaultEntityStore(int initialCapacity) {
		// The floor of 16 keeps a doubling stretch from staying at 0, e.g. initialCapacity 0
		// starts at 16.
		capacity = Math.max(initialCapacity, 16);
	}

	/** @return the new capacity when the store is full */
	protected abstract int stretch(int capacity);

	/** Adds a column of the type; @return its per-type index */
	int addColumn(PropertyTypes type) {
		// A new column is made at the current capacity, so it already covers every existing
		// entity, with 0 or null values; the returned per-type position becomes the descriptor's
		// property index.
		switch (type) {
			case INTPROP:
				intCols.add(new int[capacity]);
				return intCols.size() - 1;
			case STRINGPROP:
				stringCols.add(new String[capacity]);
				return stringCols.size() - 1;
			default:
				objectCols.add(new Object[capacity]);
				return objectCols.size() - 1;
		}
	}

	private void ensureCapacity(int n) {
		if (n <= capacity) {
			return;
		}
		// Grows to at least n, e.g. capacity 16 with a doubling stretch gives 32 for n = 17;
		// Arrays.copyOf keeps old values and pads with 0 or null.
		int c = Math.max(n, stretch(capacity));
		for (int i = 0; i < intCols.size(); i++) {
			intCols.set(i, java.util.Arrays.copyOf(intCols.get(i), c));
		}
		for (int i = 0; i < stringCols.size(); i++) {
			stringCols.set(i, java.util.Arrays.copyOf(stringCols.get(i), c));
		}
		for (int i = 0; i < objectCols.size(); i++) {
			objectCols.set(i, java.util.Arrays.copyOf(objectCols.get(i), c));
		}
		capacity = c;
	}

	/**
	 * Checking against size, not capacity, keeps the allocated slots past the last entity
	 * unreachable.
	 */
	private void check(int e) {
		if (e < 0 || e >= size) {
			throw new IndexOutOfBoundsException("Entity index " + e + " size " + size);
		}
	}

	int getInt(int e, int p) {
		check(e);
		return intCols.get(p)[e];
	}

	void setInt(int e, int p, int v) {
		check(e);
		intCols.get(p)[e] = v;
	}

	String getString(int e, int p) {
		check(e);
		return stringCols.get(p)[e];
	}

	void setString(int e, int p, String v) {
		check(e);
		stringCols.get(p)[e] = v;
	}

	Object getObject(int e, int p) {
		check(e);
		return objectCols.get(p)[e];
	}

	void setObject(int e, int p, Object v) {
		check(e);
		objectCols.get(p)[e] = v;
	}

	@Override
	public Entity add() {
		ensureCapacity(size + 1);
		Entity e;
		// Reusing the cached object keeps each Entity's fixed index equal to its position.
		if (entities.size() > size) {
			e = entities.get(size);
		} else {
			e = new Entity(this, size);
			entities.add(e);
		}
		size++;
		cc++;
		return e;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Entity getEntity(int i) {
		check(i);
		return entities.get(i);
	}

	@Override
	public int indexOf(Entity e) {
		// An index at or past size marks an entity object left over from before clearEntities that
		// add has not handed out again.
		if (e == null || e.getStore() != this || e.getIndex() >= size) {
			return -1;
		}
		return e.getIndex();
	}

	@Override
	public StoreProperties properties() {
		return props;
	}

	private int[] addProperties(PropertyTypes type, String[] names) {
		int[] r = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// getOrAddProperty returns the existing property of the same name and type, so a
			// repeated name yields the same index; the bit count is 0.
			r[i] = props.getOrAddProperty(type, names[i], 0).getPropertyIndex();
		}
		return r;
	}

	@Override
	public int[] addStringProperties(String[] names) {
		return addProperties(PropertyTypes.STRINGPROP, names);
	}

	@Override
	public int[] addObjectProperties(String[] names) {
		return addProperties(PropertyTypes.OBJECTPROP, names);
	}

	@Override
	public int[] addIntProperties(String[] names) {
		return addProperties(PropertyTypes.INTPROP, names);
	}

	@Override
	public int getPropertyIndex(String name) {
		EPropDesc d = props.getProperty(name);
		// When one name exists for several types, the first added property wins.
		return d == null ? -1 : d.getPropertyIndex();
	}

	@Override
	public int getStringPropertyCount() {
		return stringCols.size();
	}

	/** Removes every entity; the values are cleared, the entity objects are reused. */
	@Override
	public void clearEntities() {
		for (int[] c : intCols) {
			// Only the first size slots need clearing: setters reach no slot past size, and grown
			// columns are padded with defaults, so those slots already hold 0 or null.
			java.util.Arrays.fill(c, 0, size, 0);
		}
		for (String[] c : stringCols) {
			java.util.Arrays.fill(c, 0, size, null);
		}
		for (Object[] c : objectCols) {
			java.util.Arrays.fill(c, 0, size, null);
		}
		size = 0;
		cc++;
	}

	@Override
	public int getCC() {
		return cc;
	}

	@Override
	public Iterator<Entity> iterator() {
		// Captured counter: after any add or clearEntities, hasNext and next throw
		// ConcurrentModificationException; value writes do not trigger it.
		final int cc0 = cc;
		return new Iterator<Entity>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				if (cc != cc0) {
					throw new java.util.ConcurrentModificationException();
				}
				return i < size;
			}

			@Override
			public Entity next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return entities.get(i++);
			}
		};
	}

	/**
	 * Writes a description of a store.
	 *
	 * @param depth 0: size only, 1: and the properties, 2 or more: and every entity
	 */
	public static void toString(EntityStore s, StringBuffer b, String indent, int depth) {
		// Uses only EntityStore methods, so it describes any store implementation.
		b.append(indent).append(s.getClass().getSimpleName()).append(" size: ").append(s.size()).append('\n');
		if (depth >= 1) {
			for (Object d : s.properties().getProperties()) {
				b.append(indent).append("  property ").append(d).append('\n');
			}
		}
		if (depth >= 2) {
			for (int i = 0; i < s.size(); i++) {
				b.append(indent).append("  ").append(s.getEntity(i)).append('\n');
			}
		}
	}
}
