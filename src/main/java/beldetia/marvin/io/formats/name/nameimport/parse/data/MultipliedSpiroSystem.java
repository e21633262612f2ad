package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * Identical ring systems joined by spiro atoms (e.g. dispiro names of repeated components).
 */
public class MultipliedSpiroSystem extends SimpleStructure {

    public MultipliedSpiroSystem(String value, String name) {
        super(value, name);
    }

    /**
     * The clone stays a MultipliedSpiroSystem; shared properties, then type, then the fields
     * copied by copyTo are set on it in that order.
     */
    public Structure cloneStructure() {
        MultipliedSpiroSystem result = new MultipliedSpiroSystem(value, name);
        cloneProperties(result);
        result.setType(type);
        copyTo(result);
        return result;
    }

    /** Copies the fields of this kind onto a clone. */
    protected void copyTo(MultipliedSpiroSystem clone) {
    }
}
