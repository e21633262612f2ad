package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Grouping holding the name of the category used to group actions.
 */
public class Category implements Externalizable {
    /**
     * Fixed at zero, so streams written by this class keep deserializing only while the
     * Externalizable field order stays the same.
     */
    private final static long serialVersionUID = 0L;
    /**
     * The ID of the category.
     */
    private String id;
    /**
     * The displayName of the category.
     */
    private String displayName;

    /**
     * <p>The constructor of the category with default id.</p>
     * <p>The default constructor is required for the Externalizable interface.</p>
     */
    public Category() {
        // Externalizable needs a public no-arg constructor; readExternal overwrites this
        // placeholder id afterwards.
        this("default");
    }

    /**
     * <p>The constructor of the category.</p>
     * <p>{@code Null} value is not acceptable for id.</p>
     * @param id ID of the category to create
     */
    public Category(String id) {
        this(id, null);
    }

    /**
     * <p>Creates a new <code>Category</code> with the given ID and display
     * name.</p>
     * <p>The ID cannot be null.</p>
     * @param id ID of the category to create
     * @param displayName displayName of the category instance
     */
    public Category(String id, String displayName) {
        // The id is dereferenced in hashCode and written with writeUTF, so a null id must be
        // rejected here rather than failing later.
        if (id == null) {
            throw new NullPointerException("ID cannot be null!");
        }
        this.displayName = displayName;
        this.id = id;
    }

    /**
     * Returns the display displayName of the category.
     * @return Display displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the display name of the category.
     * @param displayName displayName to set as display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the string identifier of the category.
     * @return ID of the category
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the hashcode of instance from the category ID.
     * @return The hashcode
     */
    public int hashCode() {
        // Hashes only the id while equals also compares displayName; equal objects still share a
        // hash, but two categories with the same id and different names collide.
        return id.hashCode();
    }

    /**
     * Returns whether the given object equals this category instance. They are 
     * equal if and only if id and display displayName are equal.
     * @param o Object to compare
     * @return {@code True} in case of equality, and {@code false} otherwise
     */
    public boolean equals(Object o) {
        if (!(o instanceof Category)) {
            return false;
        }
        Category category = (Category)o;
        // Both fields are compared null-safely; two categories with id "a" and display names null
        // and "A" are not equal.
        return (id == category.id || (id != null && id.equals(category.id))) &&
                (displayName == category.displayName || 
                        (displayName != null && displayName.equals(category.displayName)));
    }

    /**
     * <p>Reads the properties of the category from the given
     * <code>ObjectInput</code>.</p>
     * @param in ObjectInput for reading
     * @throws IOException if there is an I/O error during reading
     * @throws ClassNotFoundException If the class for an object being
     *             restored cannot be found.
     */
    @Override
    public void readExternal(ObjectInput in) 
            throws IOException, ClassNotFoundException {
        // Reads in the exact order writeExternal writes: the id first, then the nullable display
        // name.
        id = in.readUTF();
        displayName = SerialUtils.readString(in);
    }

    /**
     * <p>Writes out the properties of the category to the given
     * <code>ObjectOutput</code>.</p>
     * @param out ObjectOutput for writing
     * @throws IOException if there is an I/O error during writing
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(id);
        // The display name may be null, so it goes through SerialUtils instead of writeUTF, which
        // cannot take null.
        SerialUtils.writeString(out, displayName);
    }
}
