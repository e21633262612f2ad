package beldetia.marvin.alignment;

/**
 * A user constraint whose endpoints are given by ids and bound to atoms (coordinates) while the
 * alignment runs.
 */
interface Mappable {

    /** Forgets the atoms bound so far. */
    void resetMap();

    /** True if the constraint refers to the two ids. */
    boolean couldFind(int id1, int id2);

    /** Binds the coordinates crd to the endpoint given by the two ids; true if they matched. */
    boolean tryToMap(int id1, double[] crd, int id2);
}
