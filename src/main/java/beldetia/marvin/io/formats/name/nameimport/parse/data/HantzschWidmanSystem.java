package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A heteromonocycle named by the Hantzsch-Widman system (e.g. oxirane, thiazole): the stem gives the ring and the hetero prefixes given as substituents replace ring atoms.
 */
public class HantzschWidmanSystem extends SimpleStructure {

    public HantzschWidmanSystem(String value, String name) {
        super(value, name);
    }

    /**
     * Builds a clone of the same class, so the Hantzsch-Widman handling still applies to it.
     * copyTo then adds any subclass fields.
     */
    public Structure cloneStructure() {
        HantzschWidmanSystem result = new HantzschWidmanSystem(value, name);
        cloneProperties(result);
        result.setType(type);
        copyTo(result);
        return result;
    }

    /** Copies the fields of this kind onto a clone. */
    protected void copyTo(HantzschWidmanSystem clone) {
    }
}
