/*
 * Holds, for one molecule, a per-atom color array (-1 marks an atom that is not used) and, unless
 * only colors are requested, the minimum and maximum distance for every pair of colored atoms as
 * computed by MinMaxDistance. The pair ranges live in two flat float arrays, and a symmetric
 * atom-by-atom index matrix maps a pair of atom indices to their slot. getDistRangeBetween reads
 * one slot into a DistanceRange, while toString and fromString turn colors and ranges into
 * line-based text and back. An anchored atom can also be recorded and its color looked up.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Comparator;

public class DistanceRangeSet implements Serializable {
    /**
     * Shared formatter that gives every range value four decimal places in toString.
     */
    private static DecimalFormat df = new DecimalFormat("0.0000");
    /**
     * Per-atom color, where -1 keeps an atom out of the pair ranges. The constructor keeps the
     * caller's array rather than a copy, so later changes made by the caller show through here.
     */
    int[] colorOfAtom;

    /**
     * Minimum and maximum per colored pair, each of length n*(n-1)/2 for n colored atoms; slot k
     * of mins and slot k of maxs always belong to the same pair.
     */
    float[] mins;
    float[] maxs;
    int coloredAtomCount;
    /**
     * Maps a pair of atom indices to its slot and is filled symmetrically; entries for uncolored
     * atoms and for the diagonal stay 0, so only two distinct colored atoms give a meaningful
     * slot.
     */
    int[][] index;
    /**
     * Stays -1 until setAnchoredAtom is called.
     */
    int anchoredAtom = -1;

    DistanceRange range = null;

    public DistanceRangeSet(Molecule mol, int[] colorOfAtom, boolean storeColorsOnly) throws AlignmentException {
        this(mol, colorOfAtom, null, storeColorsOnly);
    }

    public DistanceRangeSet() {

    }

    /**
     * Counts the colored atoms first. Unless storeColorsOnly is set, it then allocates the range
     * arrays and the index matrix and fills one slot per colored pair in ascending (i, j) order.
     * With storeColorsOnly, mins, maxs and index stay null.
     */
    DistanceRangeSet(Molecule mol, int[] colorOfAtom, Visualizer visualizer, boolean storeColorsOnly) throws AlignmentException {
        if (colorOfAtom.length != mol.getAtomCount()) {
            System.err.println(mol.toFormat("SMILES"));
            MolGeom.wr(colorOfAtom);
            throw new UnsupportedOperationException("atom color array size mismatch");
        }
        this.colorOfAtom = colorOfAtom;
        coloredAtomCount = 0;
        for (int i = 0; i < colorOfAtom.length; i++) {
            if (colorOfAtom[i] != -1) {
                coloredAtomCount++;
            }
        }

        if (!storeColorsOnly) {
            // For example, 4 colored atoms give 4*3/2 = 6 ranges; colored atoms 0, 2 and 5 get
            // slots (0,2)->0, (0,5)->1 and (2,5)->2.
            int rangeCount = coloredAtomCount * (coloredAtomCount - 1) / 2;
            mins = new float[rangeCount];
            maxs = new float[rangeCount];
            index = new int[mol.getAtomCount()][mol.getAtomCount()];

            MinMaxDistance calc = new MinMaxDistance();
            StatusMol sm = calc.setMolecule(mol);
            if (!sm.isError()) {
                int ind = 0;
                for (int i = 0; i < colorOfAtom.length - 1; i++) {
                    if (colorOfAtom[i] != -1) {
                        for (int j = i + 1; j < colorOfAtom.length; j++) {
                            if (colorOfAtom[j] != -1) {

                                // The calculator is reset and aimed at the new pair for every
                                // pair. The maximum is computed before the minimum, and an error
                                // status after either one aborts the whole set with
                                // AlignmentException.
                                calc.resetMap();
                                calc.setVisualizer(visualizer);
                                calc.setAtom1(i);
                                calc.setAtom2(j);

                                double max = calc.calcMaxDist();
                                if (calc.getStatusOpt().isError()) {
                                    throw new AlignmentException(calc.getStatusOpt().toString());
                                }
                                double min = calc.calcMinDist();

                                if (calc.getStatusOpt().isError()) {
                                    throw new AlignmentException(calc.getStatusOpt().toString());
                                }
                                // Swapping keeps min <= max whatever order the calculator returns
                                // them in.
                                if (min > max) {
                                    double tmp = max;
                                    max = min;
                                    min = tmp;
                                }
                                mins[ind] = (float) min;
                                maxs[ind] = (float) max;
                                index[i][j] = ind;
                                index[j][i] = ind;
                                ind++;
                            }
                        }
                    }
                }
            } else {
                throw new AlignmentException(sm.toString());
            }
        }
    }

    /**
     * Builds a new set from arrays passed through MolGeom.arrayCopy. The range arrays are copied
     * only when the source has an index matrix, so a colors-only set clones into another
     * colors-only set.
     */
    public DistanceRangeSet clone() {
        DistanceRangeSet ret = new DistanceRangeSet();
        ret.colorOfAtom = MolGeom.arrayCopy(colorOfAtom);
        ret.anchoredAtom = this.anchoredAtom;
        ret.coloredAtomCount = this.coloredAtomCount;

        if (this.index != null) {
            ret.index = MolGeom.arrayCopy(index);
            ret.maxs = MolGeom.arrayCopy(maxs);
            ret.mins = MolGeom.arrayCopy(mins);
        }
        return ret;
    }

    public DistanceRange getDistRangeBetween(int i, int j, double l) {
        DistanceRange ret = new DistanceRange(l);
        getDistRangeBetween(i, j, ret);
        return ret;
    }

    /**
     * Writes both atoms' colors, their atom indices and the stored range of their slot into the
     * caller's DistanceRange, so one object can be reused across many lookups.
     */
    public DistanceRange getDistRangeBetween(int i, int j, DistanceRange ret) {
        ret.setId1(colorOfAtom[i]);
        ret.setId2(colorOfAtom[j]);
        int ind = index[i][j];
        ret.setAtomSeq1(i);
        ret.setAtomSeq2(j);
        if (maxs != null) {
            ret.setMax(maxs[ind]);
            ret.setMin(mins[ind]);
        } else {
            ret.setMax(-1);
            ret.setMin(-1);
        }
        return ret;
    }


    public int[] getColorOfAtoms() {
        return colorOfAtom;
    }

    /**
     * setAnchoredAtom must be called first; with the default -1 the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getColorOfAnchoredAtom() {
        return colorOfAtom[anchoredAtom];
    }

    public void setAnchoredAtom(int anchoredAtom) {
        this.anchoredAtom = anchoredAtom;
    }

    public int getAnchoredAtom() {
        return anchoredAtom;
    }

    /**
     * Writes three lines: the colors, then the minima, then the maxima, with a space before each
     * value.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("colorOfAtoms:");
        for (int i = 0; i < colorOfAtom.length; i++) {
            ret.append(" " + colorOfAtom[i]);
        }
        ret.append("\n");
        ret.append("mins:");
        for (int i = 0; i < mins.length; i++) {
            ret.append(" " + df.format(mins[i]));
        }
        ret.append("\n");
        ret.append("maxs:");
        for (int i = 0; i < maxs.length; i++) {
            ret.append(" " + df.format(maxs[i]));
        }
        return ret.toString();
    }

    /**
     * Expects at least four newline-separated lines: a header whose first token is atomsToMap:,
     * then labeled lines of colors, minima and maxima with values separated by single spaces. A
     * line whose first token is not the expected label raises ParseException at offset 0. Only
     * colorOfAtom, mins and maxs are filled.
     */
    public static DistanceRangeSet fromString(String str) throws ParseException {
        DistanceRangeSet ret = new DistanceRangeSet();
        String[] ps = str.split("\n");
        String[] zs = ps[0].split(" ");
        if (!zs[0].equals("atomsToMap:")) {
            throw new ParseException("atomsToMap not found ", 0);
        }
        zs = ps[1].split(" ");
        if (!zs[0].equals("colorOfAtom:")) {
            throw new ParseException("colorOfAtom not found ", 0);
        }
        // The label token is skipped, so the array is one shorter than the token count.
        ret.colorOfAtom = new int[zs.length - 1];
        for (int i = 1; i < zs.length; i++) {
            ret.colorOfAtom[i - 1] = (short) (Integer.parseInt(zs[i].trim()));
        }
        zs = ps[2].split(" ");
        if (!zs[0].equals("mins:")) {

            throw new ParseException("mins not found ", 0);
        }

        ret.mins = new float[zs.length - 1];
        for (int i = 1; i < zs.length; i++) {
            ret.mins[i - 1] = (float) Double.parseDouble(zs[i].trim());
        }
        zs = ps[3].split(" ");
        if (!zs[0].equals("maxs:")) {

            throw new ParseException("maxs not found ", 0);
        }

        ret.maxs = new float[zs.length - 1];
        for (int i = 1; i < zs.length; i++) {
            ret.maxs[i - 1] = (float) Double.parseDouble(zs[i].trim());

        }
        return ret;

    }

    public int getColoredAtomCount() {
        return coloredAtomCount;
    }

    /**
     * Lists the indices of the colored atoms in ascending order. For example, colors {-1, 3, -1,
     * 8} give {1, 3}. The result length is coloredAtomCount.
     */
    public int[] getAtomSeqIndex() {
        int[] ret = new int[coloredAtomCount];
        int seq = 0;
        for (int i = 0; i < colorOfAtom.length; i++) {
            if (colorOfAtom[i] != -1) {
                ret[seq++] = i;
            }
        }
        return ret;
    }

    /**
     * Counts the colored atoms of this set whose color also occurs in the other distance range set.
     * Each atom of this set is counted at most once.
     */
    public int getNumberOfCommonCommonColorsWith(DistanceRangeSet d) {
        int ret = 0;
        for (int i = 0; i < colorOfAtom.length; i++) {
            if (colorOfAtom[i] != -1) {
                // The scan over d can reach uncolored entries, but those hold -1 and never equal
                // this atom's color, which is not -1.
                for (int j = 0; j < d.colorOfAtom.length; j++) {
                    if (d.colorOfAtom[j] == colorOfAtom[i]) {
                        ret++;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    private static class MyComparator implements Comparator {
        public int compare(Object o, Object o1) {
            double[] ds = (double[]) o;
            double[] dz = (double[]) o1;
            if (ds[1] - dz[1] > 0) {
                return 1;
            } else if (ds[1] - dz[1] < 0) {
                return -1;
            } else {
                return 0;
            }


        }
    }


}
