package beldetia.marvin.modelling.linalg.internals;

/**
 * One row of the Wilson B matrix: the derivatives of an internal coordinate with respect to the
 * Cartesian coordinates of its atoms, three entries (x, y, z) per atom in the order of the
 * coordinate's atom indices.
 */
public class BMatrixLine {

    private final int[] atoms;
    private final double[] line;

    /**
     * Both arrays are kept by reference, and the getters return them, so changes made through
     * either show in the line.
     */
    public BMatrixLine(int[] atoms, double[] line) {
        this.atoms = atoms;
        this.line = line;
    }

    public int[] getAtomIndeces() {
        return atoms;
    }

    public double[] getLineArray() {
        return line;
    }
}
