package beldetia.jep.function;

/**
 * A result cached on a molecule as a property object. It is valid while the
 * molecule's graph invariant change count equals the one stored here.
 */
public class MoleculeData {

    /**
     * Set only in the constructor, so a stale entry is replaced by a new one rather than updated.
     */
    private long grinvCC;

    public MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    /**
     * @return the graph invariant change count of the molecule when the data
     * was made
     */
    public long getGrinvCC() {
        return grinvCC;
    }
}
