package beldetia.marvin.io.formats.name.nameexport;

/**
 * A part attached to a parent, with the parent's atom (local index, or a special locant such
 * as N) it is attached at.
 */
class Substituent {
    /** The parent's local atom index, or a special (negative) locant. */
    int atom;
    Part part;

    /**
     * Both values are stored as given; neither is checked.
     */
    Substituent(int atom, Part part) {
        this.atom = atom;
        this.part = part;
    }
}
