package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * {@code MListProp} is a {@code MCollectionProp} implementation
 * that allows indexed access to the property values.
 * This class can be used to represent property arrays.
 *
 * @see MCollectionProp
 */
public class MListProp extends MCollectionProp {

	private static final long serialVersionUID = 5360371881677476960L;

	/**
	 * The property List.
	 */
	private transient ArrayList<MProp> propList;

	/**
	 * Creates an empty MListProp instance.
	 */
	public MListProp() {
		// Null elements are allowed in the list. The clone, convertToString and replace methods
		// all tolerate them.
		this.propList = new ArrayList<MProp>();
	}

	/**
	 * Constructor used by {@code cloneCollectionProp} method.
	 *
	 * @param prop the property to be cloned
	 * @param exclusions set of properties that are <I>not</I> to be cloned;
	 * elements of this set are referenced in the clone;
	 * if {@code exclusions} is {@code null} the method does a deep clone;
	 * the comparison is done by {@code Set.contains}
	 * @see #cloneCollectionProp
	 */
	protected MListProp(MListProp prop, Set exclusions) {

		int len = prop.propList.size();
		this.propList = new ArrayList<MProp>();

		for (int i = 0; i < len; ++i) {
			MProp value = prop.propList.get(i);
			// Null values and members of exclusions are kept by reference. All other elements are
			// cloned.
			if (value != null && (exclusions == null || !exclusions.contains(value))) {
				if (value instanceof MCollectionProp) {
					// Nested collections are cloned recursively with the same exclusions set.
					value = ((MCollectionProp) value).cloneCollectionProp(exclusions);
				} else {
					value = value.cloneProp();
				}
			}
			this.propList.add(value);
		}
	}


    public int getPropArraySize() {
        return propList.size();
    }


    public String convertToString(String fmt, int flags) throws MolExportException {

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < propList.size(); ++i) {

            MProp value = propList.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("[");
            // A null element is shown as empty brackets "[]" instead of throwing.
            if (value != null) {
                sb.append(value.convertToString(fmt, flags));
            }
            sb.append("]");
        }

        return sb.toString();
    }


	/**
	 * Returns the value of the {@code MProp} object as Object.
	 */
	public Object getPropValue() {
		return propList;
	}


	/**
	 * Returns the property {@code ArrayList}.
	 * The elements are {@code MProp} objects.
	 */
	public final List<MProp> getList() {
		// This is the live list. Changes made through it take effect directly on this property.
		return propList;
	}


	/**
	 * Is equivalent to {@code getList().size()}.
	 */
	public final int size() {
		return propList.size();
	}


	/**
	 * Returns the {@code index}-th element.
	 */
	public final MProp get(int index) {
		return propList.get(index);
	}


	/**
	 * Sets the {@code index}-th element.
	 */
	public final void set(int index, MProp value) {
		propList.set(index, value);
	}


	/**
	 * Removes the {@code index}-th element.
	 */
	public final void remove(int index) {
		propList.remove(index);
	}


	/**
	 * Appends element to the end of ordered list.
	 */
	public final void add(MProp prop) {
		propList.add(prop);
	}

	/**
	 * Returns <I>reference</I> (not clone) iterator.
	 */
	public Iterator<MProp> unorderedIterator() {
		return propList.iterator();
	}


	/**
	 * <ul>
	 * <li>Replaces all occurrences of {@code oldProp} with {@code newProp};</li>
	 * <li>if {@code newProp} is {@code null}, the component is deleted;</li>
	 * <li>elements that are {@code MCollectionProp} objects are processed recursively;</li>
	 * <li>comparison is done by reference.</li>
	 * </ul>
	 */
	public void replace(MProp oldProp, MProp newProp) {
		for (int i = 0; i < size(); ++i) {
			MProp value = get(i);
			if (value == oldProp) {
				if (newProp != null) {
					propList.set(i, newProp);
				} else {
					propList.remove(i);
					// Stepping back one index re-checks the element that shifted into slot i, so
					// adjacent matches are all removed.
					--i;
				}
			} else if (value instanceof MCollectionProp) {
				((MCollectionProp)value).replace(oldProp, newProp);
			}
		}
	}


	/**
	 * Returns string constant {@code "MListProp"}.
	 */
	public String getPropType() {
		return "MListProp";
	}


    /**
     * Returns a new {@code MProp} with the same content.
     *
     * @param exclusions Set of objects that are <I>not</I> to be cloned;
     * if this set is {@code null} the method does a deep clone.
     */
	public MCollectionProp cloneCollectionProp(Set exclusions) {
		return new MListProp(this, exclusions);
	}


	// custom Java serializers
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// read prop content
		int length = stream.readInt();
		// The capacity is taken from the stream count. A negative count throws
		// IllegalArgumentException.
		ArrayList<MProp> propList = new ArrayList<MProp>(length);
		for(int i = 0; i < length; ++i) {
			propList.add((MProp) stream.readObject());
		}
		this.propList = propList;
	}

	/**
	 * The stream format is the size, then each element (possibly null) as an object, in list
	 * order.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		ArrayList propList = this.propList;
		// prop content
		stream.writeInt(propList.size());
		for (int i = 0; i < propList.size(); ++i) {
			stream.writeObject((MProp) propList.get(i));
		}
	}

}
