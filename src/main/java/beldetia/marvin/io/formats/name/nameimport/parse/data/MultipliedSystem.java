package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A multiplicative name: identical parent structures joined by a multivalent substituent; the children carry their own stereo data.
 */
public class MultipliedSystem extends SimpleStructure {

    public MultipliedSystem(String value, String name) {
        super(value, name);
    }

    /**
     * The clone keeps this class, so a multiplied system stays one after cloning; properties, type
     * and copyTo fields follow in that order.
     */
    public Structure cloneStructure() {
        MultipliedSystem result = new MultipliedSystem(value, name);
        cloneProperties(result);
        result.setType(type);
        copyTo(result);
        return result;
    }

    /** Copies the fields of this kind onto a clone. */
    protected void copyTo(MultipliedSystem clone) {
    }
}
