package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A bridge of a bridged fused system (e.g. epoxy, methano): the first atom bonds at the first locant, the last atom at the second.
 */
public class Bridge extends SimpleStructure {

    public Bridge(String value, String name) {
        super(value, name);
    }

    /**
     * A clone must stay a Bridge, because calcLocantsForLigands starts a new group at every Bridge
     * and steps back after odd-numbered ones.
     */
    public Structure cloneStructure() {
        Bridge result = new Bridge(value, name);
        cloneProperties(result);
        result.setType(type);
        copyTo(result);
        return result;
    }

    /** Copies the fields of this kind onto a clone. */
    protected void copyTo(Bridge clone) {
    }
}
