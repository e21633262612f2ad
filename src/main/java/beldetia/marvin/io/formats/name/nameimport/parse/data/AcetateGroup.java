package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * An acyloxy group written as a separate word of an ester name (e.g. the acetate of 'ethyl acetate'); its value replaces the alcohol's structure.
 */
public class AcetateGroup extends SimpleStructure {

    public AcetateGroup(String value, String name) {
        super(value, name);
    }

    /**
     * The clone keeps value, name, shared properties and type. copyTo runs last so that subclasses
     * can add their own fields.
     */
    public Structure cloneStructure() {
        AcetateGroup result = new AcetateGroup(value, name);
        cloneProperties(result);
        result.setType(type);
        copyTo(result);
        return result;
    }

    /** Copies the fields of this kind onto a clone. */
    protected void copyTo(AcetateGroup clone) {
    }
}
