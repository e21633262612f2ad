/*
 * Matches a property value by equality with a stored query value. For int properties, string input
 * becomes an Integer first, so it can equal the Integer that EPropValue.getValue returns.
 */
package beldetia.clustering.backend;

import java.util.Objects;

/**
 * Query for a property equal to a given value.
 */
public class SimplePQValue implements PQValue {

	private final EPropDesc desc;
	private Object value = null;

	public SimplePQValue(EPropDesc desc) {
		this.desc = desc;
	}

	@Override
	public EPropDesc getPropertyDescriptor() {
		return desc;
	}

	public void setValue(Object v) {
		value = v;
	}

	@Override
	public void setStringValue(String v) {
		value = (desc.getType() == PropertyTypes.INTPROP && v != null) ? Integer.valueOf(v.trim()) : v;
	}

	@Override
	public boolean match(EPropValue v) {
		return v != null && Objects.equals(value, v.getValue());
	}
}
