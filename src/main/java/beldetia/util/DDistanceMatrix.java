/*
 * Holds a symmetric matrix of doubles with a zero diagonal as a packed lower triangle, so n points
 * need n(n-1)/2 slots. Cell (x, y) with x > y is stored at x(x-1)/2 + y; for n = 4, cell (3, 1) is
 * slot 4. Calls with x < y are mirrored, and the maximum helpers scan only the stored cells,
 * starting from 0.0.
 */
package beldetia.util;

/**
 * Vektoralapu háromszögmátrix double értékekkel
 */
public class DDistanceMatrix {

    private double[] values;
    private int length;

    public DDistanceMatrix(int length) {
        this.length = length;
        this.values = new double[(length * (length - 1)) / 2];
    }

    public void setDistance(int x, int y, double val) {
        if (x != 0 && x > y) {
            values[(x * (x - 1)) / 2 + y] = val;
        } else if (y != 0 && x < y) {
            setDistance(y, x, val);
        }
    }

    public double getDistance(int x, int y) {
        if (x == y) {
            return 0.0;
        } else if (x > y) {
            return values[(x * (x - 1)) / 2 + y];
        } else {
            return getDistance(y, x);
        }
    }

    public int length() {
        return length;
    }

    public double getMaxDistance() {
        double maxDist = 0.0;
        for (int i = 0; i < this.values.length; i++) {
            if (maxDist < values[i]) {
                maxDist = values[i];
            }
        }
        return maxDist;
    }

    /**
     * Returns {row, col} with row > col for the first largest cell in row order; gives {0, 0} when
     * no cell is above 0.0.
     */
    public int[] getMaxDistancePos() {
        double maxDist = 0.0;
        int row = 0;
        int col = 0;
        for (int i = 1; i < length; i++) {
            for (int j = 0; j < i; j++) {
                if (maxDist < getDistance(i, j)) {
                    maxDist = getDistance(i, j);
                    row = i;
                    col = j;
                }
            }
        }
        return new int[]{row, col};
    }
}
