package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.Iterator;
import java.util.Set;

/**
 * A property holding other properties ({@link MListProp} by index,
 * {@link MHashProp} by name).
 */
public abstract class MCollectionProp extends MProp {

	private static final long serialVersionUID = -3497718403596322117L;

	/**
	 * Returns a new collection with the same content.
	 *
	 * @param exclusions component properties that are <I>not</I> to be cloned
	 * (they are referenced in the clone); {@code null} for a deep clone
	 */
	public abstract MCollectionProp cloneCollectionProp(Set exclusions);

	/**
	 * Replaces all occurrences of {@code oldProp} with {@code newProp}
	 * (deletes them if {@code newProp} is {@code null}), recursively.
	 */
	public abstract void replace(MProp oldProp, MProp newProp);

	/**
	 * Returns a <I>reference</I> (not clone) iterator over the elements.
	 */
	public abstract Iterator unorderedIterator();

	/**
	 * Returns a deep clone of the collection.
	 */
	public MProp cloneProp() {
		// A null exclusion set means no component is shared, so every nested property is cloned.
		return cloneCollectionProp(null);
	}

	/**
	 * Returns XML Schema Datatype string constant {@code "ENTITY"}:
	 * a collection has no schema type.
	 */
	public String getPropXSDType() {
		// Subclasses that do not override this report "ENTITY".
		return "ENTITY";
	}
}
