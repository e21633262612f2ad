package beldetia.clustering.backend;

/**
 * Entity store whose columns grow by doubling.
 */
public class StretchingEntityStore extends DefaultEntityStore {

	/**
	 * Package-private; other packages create this store through constructDefaultStretchingStore.
	 */
	StretchingEntityStore(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected int stretch(int capacity) {
		// Each growth doubles the capacity, for example 16 to 32 to 64.
		return 2 * capacity;
	}

	/**
	 * Creates a store with preallocated columns.
	 *
	 * @param initialCapacity expected entity count
	 * @param intProps expected int property count
	 * @param doubleProps expected double property count
	 * @param bitSetProps expected bit set property count
	 * @param objProps expected object property count
	 */
	public static StretchingEntityStore constructDefaultStretchingStore(int initialCapacity,
			int intProps, int doubleProps, int bitSetProps, int objProps) {
		return new StretchingEntityStore(initialCapacity);
	}
}
