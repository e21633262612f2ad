package beldetia.jchem.file;

/**
 * One data field of a structure file record: its name and value (e.g. an SDF
 * data field).
 */
public class FieldData {

    private final String name;
    private final String value;

    /**
     * Name and value are fixed at construction and kept as given.
     */
    public FieldData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
