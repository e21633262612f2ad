/*
 * Holds a distance interval between two labelled atoms and scores the overlap of two such
 * intervals. After widening both by tolerance, the score is the overlap length over the length
 * spanned by both, clamped at 0; a max of -1 on either side gives 1.
 */
package beldetia.marvin.alignment;

public class DistanceRange {

    int id1, id2; //atomlabel ID
    int atomSeq1, atomSeq2; // Atom#
    float min, max;
    double tolerance = 0.1;

    public DistanceRange(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Overlap ratio of the two distance ranges widened by the tolerance;
     * 0 if the atom label ids differ, 1 if either range has no maximum (-1).
     */
    public float getSimilarity(DistanceRange dr) {
        // Example with tolerance 0.1: [1, 2] against [1.5, 3] gives (2.1 - 1.4) / (3.1 - 0.9) =
        // 0.7 / 2.2, about 0.32; disjoint ranges give a negative ratio, returned as 0.
        float res = 0;
        if (dr.getId1() == this.id1 && dr.getId2() == this.id2
                ||
                dr.getId1() == this.id2 && dr.getId2() == this.id1) {
        } else {
            return res;
        }
        if (dr.getMax() == -1 || this.getMax() == -1) {
            return 1;
        }
        float commonRegionMin = this.min;
        float ourRegiomMin = dr.getMin();
        float commonRegionMax = this.max;
        float ourRegionMax = dr.getMax();
        if (this.min > dr.getMin()) {
            commonRegionMin = dr.getMin();
            ourRegiomMin = this.min;
        }
        if (this.max > dr.getMax()) {
            commonRegionMax = dr.getMax();
            ourRegionMax = this.max;
        }
        commonRegionMin -= tolerance;
        ourRegiomMin -= tolerance;
        commonRegionMax += tolerance;
        ourRegionMax += tolerance;
        float f1 = commonRegionMax - ourRegiomMin;
        float f2 = ourRegionMax - commonRegionMin;
        res = f1 / f2;
        if (res < 0) {
            res = 0;
        }
        return res;
    }


    public int getId1() {
        return id1;
    }

    public void setId1(int id1) {
        this.id1 = id1;
    }

    public int getId2() {
        return id2;
    }

    public void setId2(int id2) {
        this.id2 = id2;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public int getAtomSeq1() {
        return atomSeq1;
    }

    public void setAtomSeq1(int atomSeq1) {
        this.atomSeq1 = atomSeq1;
    }

    public int getAtomSeq2() {
        return atomSeq2;
    }

    public void setAtomSeq2(int atomSeq2) {
        this.atomSeq2 = atomSeq2;
    }

    public String toString() {
        String s = " ";
        s += atomSeq1 + " ";
        s += atomSeq2 + " ";
        s += min + " ";
        s += max + "";
        return s;
    }
}
