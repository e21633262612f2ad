package beldetia.clustering.backend;

/**
 * Property query value: tells whether a property value matches.
 */
public interface PQValue {

	/** @return the property the query is about */
	EPropDesc getPropertyDescriptor();

	boolean match(EPropValue v);

	/**
	 * Sets the query value from its text form; implementations may convert the text to the
	 * property's type.
	 */
	void setStringValue(String v);
}
