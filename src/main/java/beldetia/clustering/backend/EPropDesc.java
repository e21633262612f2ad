package beldetia.clustering.backend;

/**
 * Descriptor of an entity property of a store: name, type and its index among the
 * properties of the same type. Each store hands out one instance per property, so the
 * instances are compared by identity.
 */
public class EPropDesc {

	private final String name;
	private final PropertyTypes type;
	private final int bitSetBitCount;
	private final int propertyIndex;

	/**
	 * propertyIndex counts within one type, so int #0 and string #0 are different columns.
	 */
	EPropDesc(String name, PropertyTypes type, int bitSetBitCount, int propertyIndex) {
		this.name = name;
		this.type = type;
		this.bitSetBitCount = bitSetBitCount;
		this.propertyIndex = propertyIndex;
	}

	public String getName() {
		return name;
	}

	public PropertyTypes getType() {
		return type;
	}

	/** @return the bit count of bit set properties, 0 for other kinds */
	public int getBitSetBitCount() {
		return bitSetBitCount;
	}

	/** @return the index among the properties of the same type */
	public int getPropertyIndex() {
		return propertyIndex;
	}

	@Override
	public String toString() {
		// For example, an int property "n" at index 0 prints as "n (INTPROP #0)".
		return name + " (" + type + " #" + propertyIndex + ")";
	}
}
