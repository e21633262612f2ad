package beldetia.struc;

/**
 * A modifiable {@link Smolecule}.
 */
public interface WSmolecule extends Smolecule {

    /** Creates an empty graph of the same kind with the given capacities and options. */
    WSmolecule newInstance(int atomCapacity, int bondCapacity, int options);

    /** Appends a copy of atom idx of src (element and atom map). */
    void addAtom(Smolecule src, int idx);

    /** Adds a bond of the given type between two atom indexes. */
    void addBond(int atom1, int atom2, int type);

    /** Type of the bond with the given index. */
    int getBondType(int bond);

    /** Removes the atom and its bonds; higher atom indexes are shifted down. */
    void removeAtom(int atom);

    /** Removes the bond; higher bond indexes are shifted down. */
    void removeBond(int bond);
}
