package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A fused ring system named by fusion nomenclature (e.g. benzo[a]anthracene) whose skeleton the dictionaries hold; it attaches like a ring substituent but at the atom of its first locant.
 */
public class FusedSystem extends SimpleStructure {

    public FusedSystem(String value, String name) {
        super(value, name);
    }

    /**
     * Copies value, name, shared properties and type. copyTo is the hook for fields added by
     * subclasses.
     */
    public Structure cloneStructure() {
        FusedSystem result = new FusedSystem(value, name);
        cloneProperties(result);
        result.setType(type);
        copyTo(result);
        return result;
    }

    /** Copies the fields of this kind onto a clone. */
    protected void copyTo(FusedSystem clone) {
    }
}
