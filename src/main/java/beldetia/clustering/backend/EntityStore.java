package beldetia.clustering.backend;

/**
 * Store of entities (records) with typed, named properties.
 */
public interface EntityStore<E extends Entity> extends Iterable<E> {

	/** Adds a new entity with empty properties. */
	E add();

	int size();

	/**
	 * Valid for 0 <= i < size().
	 */
	E getEntity(int i);

	/** @return the position of the entity, -1 if it is not of this store */
	int indexOf(Entity e);

	StoreProperties properties();

	/** Adds string properties; @return their per-type indexes */
	int[] addStringProperties(String[] names);

	/** Adds object properties; @return their per-type indexes */
	int[] addObjectProperties(String[] names);

	/** Adds int properties; @return their per-type indexes */
	int[] addIntProperties(String[] names);

	/** @return the per-type index of the property of that name, negative if none */
	int getPropertyIndex(String name);

	/**
	 * String property indexes run from 0 up to below this count.
	 */
	int getStringPropertyCount();

	/** Removes every entity (the properties stay). */
	void clearEntities();

	/** @return the change counter, raised on every addition or removal of entities */
	int getCC();
}
