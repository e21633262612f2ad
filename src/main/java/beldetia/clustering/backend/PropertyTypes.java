/*
 * Three value kinds of properties; toString gives the short lowercase names shown in descriptor
 * text.
 */
package beldetia.clustering.backend;

/**
 * Value types of entity properties.
 */
public enum PropertyTypes {
	INTPROP, STRINGPROP, OBJECTPROP;

	@Override
	public String toString() {
		switch (this) {
			case INTPROP:
				return "int";
			case STRINGPROP:
				return "string";
			default:
				return "object";
		}
	}
}
