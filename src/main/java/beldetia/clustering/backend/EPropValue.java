/*
 * Pairs one entity with one property descriptor and reads or writes through the entity's
 * FlatProperties. The descriptor's type picks the column kind and its index picks the column.
 * Nothing is cached, so each call sees the store as it is then.
 */
package beldetia.clustering.backend;

/**
 * The value of one property of one entity (a live view: reads and writes go to the
 * store).
 */
public class EPropValue {

	private final Entity entity;
	private final EPropDesc desc;

	EPropValue(Entity entity, EPropDesc desc) {
		this.entity = entity;
		this.desc = desc;
	}

	public EPropDesc getDescriptor() {
		return desc;
	}

	/** @return the value: Integer, String or the stored object */
	public Object getValue() {
		Entity.FlatProperties f = entity.flatProperties();
		int i = desc.getPropertyIndex();
		switch (desc.getType()) {
			case INTPROP:
				return f.getIntProperty(i);
			case STRINGPROP:
				return f.getStringProperty(i);
			default:
				return f.getObjectProperty(i);
		}
	}

	public void setValue(Object v) {
		Entity.FlatProperties f = entity.flatProperties();
		int i = desc.getPropertyIndex();
		switch (desc.getType()) {
			case INTPROP:
				// Int properties store null as 0, truncate a Number with intValue and parse
				// anything else from its trimmed text, e.g. " 42 " stores 42 while "4.2" throws
				// NumberFormatException.
				f.setIntProperty(i, v == null ? 0 : (v instanceof Number ? ((Number) v).intValue()
					: Integer.parseInt(v.toString().trim())));
				break;
			case STRINGPROP:
				// Any non-null value is kept as its toString text.
				f.setStringProperty(i, v == null ? null : v.toString());
				break;
			default:
				f.setObjectProperty(i, v);
		}
	}

	public String getStringValue() {
		Object v = getValue();
		return v == null ? null : v.toString();
	}

	public void setStringValue(String v) {
		setValue(v);
	}

	public int getIntValue() {
		Object v = getValue();
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		// Non-number values, such as a string property's text, are parsed after trimming.
		return Integer.parseInt(v.toString().trim());
	}

	public void setIntValue(int v) {
		// String properties get the decimal text, e.g. 7 becomes "7"; int and object properties
		// get the boxed Integer.
		if (desc.getType() == PropertyTypes.STRINGPROP) {
			setValue(String.valueOf(v));
		} else {
			setValue(v);
		}
	}

	@Override
	public String toString() {
		return desc.getName() + "=" + getValue();
	}
}
