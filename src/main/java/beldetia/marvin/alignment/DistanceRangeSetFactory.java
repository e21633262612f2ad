/*
 * Turns a molecule into a DistanceRangeSet in two configurable steps. First an AtomSelection
 * strategy picks atom indices; then a ColorSelection strategy turns them into a full-length color
 * array with -1 for every atom not picked, and generate hands that array to the DistanceRangeSet
 * constructor. The static distanceRangeSetBy helpers build a configured factory for common
 * combinations. The selection strategies range from element filters and strides to searches over
 * ShortestPath graph distances and a geometric pick by Tetrahedron.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.util.BitSet;
import java.util.Vector;

public class DistanceRangeSetFactory {
    /**
     * Passed to the Dreiding typer when atoms are colored by Dreiding type.
     */
    private boolean aromatize = false;
    /**
     * Stride for EVERY_NTH; the default of 1 selects every atom.
     */
    private int every = 1;
    /**
     * Forwarded to DistanceRangeSet, which then computes no distance ranges at all.
     */
    private boolean storeColorsOnly = false;
    private boolean connHydrDiff = false;
    /**
     * Both strategies must be set before generate is called; a null value makes the switch throw
     * NullPointerException.
     */
    AtomSelection ats;
    ColorSelection col;

    int[] getSelectedAtoms(Molecule m) {
        int[] selAt;
        switch (ats) {
            case NITROGENS_AND_OXYGENS:
                selAt = getArrayOfON(m);
                break;
            case MAX_DISTANCE_ON_GRAPH:
                selAt = getMaxDistance(m);
                break;
            case EVERY_NTH:
                selAt = getArrayOf(m, every);
                break;
            case QUAD_2D:
                selAt = getSel2D(m);
                break;
            case QUAD_3D:
                selAt = getSel3D(m);
                break;
            case MAX_DISTANCE_ON_GRAPH_WITH_CENTER:
                selAt = getMaxDistanceAndCenter(m);
                break;
            default:
                selAt = getArrayOf(m, every);
                break;
        }
        return selAt;
    }

    /**
     * Selection runs before coloring because each color routine writes only the selected indices
     * into an array prefilled with -1.
     */
    public DistanceRangeSet generate(Molecule m) throws AlignmentException {
        int[] selAts = getSelectedAtoms(m);
        int[] colorOfAtoms;
        switch (col) {
            case BY_ATOMIC_NUMBER:
                colorOfAtoms = colorByAtNo(selAts, m);
                break;
            case BY_DREIDING_TYPE:
                colorOfAtoms = colorByDreidingType(selAts, m, aromatize);
                break;
            case SAME:
                colorOfAtoms = colorSame(selAts, m.getAtomCount());
                break;
            default:
                colorOfAtoms = colorSame(selAts, m.getAtomCount());
                break;
        }
        return new DistanceRangeSet(m, colorOfAtoms, storeColorsOnly);
    }

    static DistanceRangeSet distanceRangeSetByNO(Molecule m, boolean storeColorsOnly) throws AlignmentException {
        DistanceRangeSetFactory drsf = new DistanceRangeSetFactory();
        drsf.setAts(AtomSelection.NITROGENS_AND_OXYGENS);
        drsf.setCol(ColorSelection.BY_ATOMIC_NUMBER);
        drsf.setStoreColorsOnly(storeColorsOnly);
        return drsf.generate(m);

    }

    /**
     * Picks just two atoms with the same color and computes no distances.
     */
    static DistanceRangeSet distanceRangeSetByMaxDist(Molecule m) throws AlignmentException {
        DistanceRangeSetFactory drsf = new DistanceRangeSetFactory();
        drsf.setAts(AtomSelection.MAX_DISTANCE_ON_GRAPH);
        drsf.setCol(ColorSelection.SAME);
        drsf.setStoreColorsOnly(true);
        return drsf.generate(m);
    }

    static DistanceRangeSet distanceRangeSetByDreidingAtomTypes(Molecule m, int every, boolean storeColorsOnly, boolean aromatize, boolean connHydrDiff) throws AlignmentException {
        DistanceRangeSetFactory drsf = new DistanceRangeSetFactory();
        drsf.setAts(AtomSelection.EVERY_NTH);
        drsf.setEvery(every);
        drsf.setCol(ColorSelection.BY_DREIDING_TYPE);
        drsf.setStoreColorsOnly(storeColorsOnly);
        drsf.setConnHydrDiff(connHydrDiff);
        drsf.setAromatize(aromatize);
        return drsf.generate(m);
    }

    static DistanceRangeSet distanceRangeSetByAtomicNumbers(Molecule m, int every, boolean storeColorsOnly) throws AlignmentException {
        DistanceRangeSetFactory drsf = new DistanceRangeSetFactory();
        drsf.setAts(AtomSelection.EVERY_NTH);
        drsf.setEvery(every);
        drsf.setCol(ColorSelection.BY_ATOMIC_NUMBER);
        drsf.setStoreColorsOnly(storeColorsOnly);
        return drsf.generate(m);
    }

    /**
     * Any dim other than 2 uses the 3D selection.
     */
    static DistanceRangeSet distanceRangeSetBy4Atoms(Molecule m, int dim, boolean storeColorsOnly) throws AlignmentException {
        DistanceRangeSetFactory drsf = new DistanceRangeSetFactory();
        if (dim == 2) {
            drsf.setAts(AtomSelection.QUAD_2D);
        } else {
            drsf.setAts(AtomSelection.QUAD_3D);
        }
        drsf.setCol(ColorSelection.SAME);
        drsf.setStoreColorsOnly(storeColorsOnly);
        return drsf.generate(m);
    }

    /**
     * Selects the atoms with atomic number 7 or 8, that is nitrogens and oxygens, in index order.
     * The result is an empty array when there are none.
     */
    static int[] getArrayOfON(Molecule m) {
        Vector v = new Vector(m.getAtomCount());
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom matom = m.getAtom(i);
            if (matom.getAtno() == 7 || matom.getAtno() == 8) {
                v.add(new Integer(i));
            }
        }
        int[] ints = new int[v.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = ((Integer) v.get(i)).intValue();
        }
        return ints;
    }

    static int[] getArrayOf(Molecule m, int n) {
        // Allocates one slot per multiple of n below the atom count. For example, 10 atoms with n
        // = 3 give ceil(3.33) = 4 slots holding 0, 3, 6 and 9. n must be at least 1.
        int[] ints = new int[(int) (Math.ceil(m.getAtomCount() / (double) n))];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = -1;
        }
        int seq = 0;

        for (int i = 0; i < m.getAtomCount(); i++) {
            if (i % n == 0) {
                ints[seq++] = i;
            }
        }
        return ints;

    }

    /**
     * Colors each selected atom with its atomic number, so only atoms of the same element share a
     * color.
     */
    static int[] colorByAtNo(int[] selAts, Molecule m) {
        int[] ints = new int[m.getAtomCount()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = -1;
        }
        for (int i = 0; i < selAts.length; i++) {
            ints[selAts[i]] = m.getAtom(selAts[i]).getAtno();
        }
        return ints;
    }

    static int[] colorByDreidingType(int[] selAts, Molecule m) {
        return colorByDreidingType(selAts, m, false);
    }

    /**
     * Atom types are computed on the molecule with explicit hydrogens added, and the hydrogens are
     * removed again afterwards. The check requires the added hydrogens to sit after the original
     * atoms. That keeps the selected indices and the returned array, which is sized to the
     * original atom count, aligned with the typer's atom indices.
     */
    private static int[] colorByDreidingType(int[] selAts, Molecule m, boolean aromatize) {
        Dreiding d = new Dreiding();
        d.setAromatize(aromatize);
        int atomCount = m.getAtomCount();
        m.hydrogenize(true);
        for (int i = atomCount; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() != 1d) {
                throw new UnsupportedOperationException("Explicit H aroms were not added to the end of the atomlist");
            }
        }
        d.calculateAtomTypes(m);
        int[] ints = new int[atomCount];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = -1;
        }
        for (int i = 0; i < selAts.length; i++) {
            ints[selAts[i]] = d.getDreidingAtomTypeID(selAts[i]);
            // A type ID of 999 is offset by the atomic number, so atoms of different elements that
            // share that ID get different colors; for example, 999 on atomic number 16 becomes
            // 1015.
            if (ints[selAts[i]] == 999) {
                ints[selAts[i]] += m.getAtom(selAts[i]).getAtno();
            }
        }
        m.hydrogenize(false);
        return ints;
    }

    /**
     * Gives every selected atom color 1, so any selected atom matches any other.
     */
    static int[] colorSame(int[] selAts, int atomCount) {
        int[] ints = new int[atomCount];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = -1;
        }
        for (int i = 0; i < selAts.length; i++) {
            ints[selAts[i]] = 1;
        }
        return ints;
    }

    /**
     * Returns the first atom pair in (i, j) scan order that has the largest shortest-path
     * distance; later ties do not replace it because the comparison is strict. With fewer than two
     * atoms the loops do not run and the result is {0, 0}.
     */
    static int[] getMaxDistance(Molecule m) {
        ShortestPath sp = new ShortestPath();
        sp.calculate(m);
        int[] chosen = new int[2];
        int max = -1;
        for (int i = 0; i < m.getAtomCount() - 1; i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                int minDist = sp.minDist(i, j);
                if (max == -1 || minDist > max) {
                    max = minDist;
                    chosen[0] = i;
                    chosen[1] = j;
                }
            }
        }
        return chosen;
    }

    static int[] getMaxDistanceAndCenter(Molecule m) {
        ShortestPath sp = new ShortestPath();
        sp.calculate(m);
        int[] chosen = new int[3];
        int max = -1;
        for (int i = 0; i < m.getAtomCount() - 1; i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                int minDist = sp.minDist(i, j);
                if (max == -1 || minDist > max) {
                    max = minDist;
                    chosen[0] = i;
                    chosen[1] = j;
                }
            }
        }
        // The center is the entry at half the path length that getPath reports. For example, a
        // 5-atom path gives entry 2, its middle atom, and a 4-atom path also gives entry 2.
        int[] dummy = new int[m.getAtomCount()];
        int al = sp.getPath(chosen[0], chosen[1], dummy);
        chosen[2] = dummy[(al / 2)];
        return chosen;
    }

    public void setConnHydrDiff(boolean connHydrDiff) {
        this.connHydrDiff = connHydrDiff;
    }

    public void setEvery(int every) {
        this.every = every;
    }

    public boolean isStoreColorsOnly() {
        return storeColorsOnly;
    }

    public void setStoreColorsOnly(boolean storeColorsOnly) {
        this.storeColorsOnly = storeColorsOnly;
    }

    public void setAts(AtomSelection ats) {
        this.ats = ats;
    }

    public AtomSelection getAts() {
        return ats;
    }

    public boolean isConnHydrDiff() {
        return connHydrDiff;
    }

    public int getEvery() {
        return every;
    }

    public void setCol(ColorSelection col) {
        this.col = col;
    }

    public ColorSelection getCol() {
        return col;
    }


    public void setAromatize(boolean aromatize) {
        this.aromatize = aromatize;

    }

    static int[] getSel2D(Molecule m) {
        AtomSelection2D as = new AtomSelection2D(m);
        return as.getSelected();
    }

    /**
     * Tetrahedron reports A3 and A4 as -1 when they are absent. A4 is used only when A3 exists, so
     * the result holds 2, 3 or 4 atoms.
     */
    static int[] getSel3D(Molecule m) {
        Tetrahedron f = new Tetrahedron(MolGeom.getCoordniates(m));
        int al = 2;
        if (f.getA3() != -1) {
            al++;
            if (f.getA4() != -1) {
                al++;
            }
        }
        int[] ret = new int[al];
        ret[0] = f.getA1();
        ret[1] = f.getA2();
        if (f.getA3() != -1) {
            ret[2] = f.getA3();
            if (f.getA4() != -1) {
                ret[3] = f.getA4();
            }
        }
        return ret;
    }

    /**
     * Picks up to four atoms spread over the molecular graph, measuring distance as shortest-path
     * bond counts.
     */
    private static class AtomSelection2D {

        private int[] selected;
        private BitSet deny;
        private ShortestPath sp;
        /**
         * Scratch buffer that getPath fills on every call to deny.
         */
        private int[] path;
        /**
         * Minimum bond distance that a further pick must keep from every atom already covered.
         */
        private int THR = 4;


        AtomSelection2D(Molecule m) {
            // Molecules with fewer than four atoms select all of their atoms.
            if (m.getAtomCount() < 4) {
                selected = new int[m.getAtomCount()];
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = i;
                }
                return;
            }
            sp = new ShortestPath();
            sp.calculate(m);
            int max = -1;
            int[] chosenSeqs = new int[4];
            int chosenSeqPtr = 0;
            path = new int[m.getAtomCount()];
            // Builds the full symmetric distance matrix, and the same pass records the farthest
            // pair (the first one found on ties) as the two starting picks.
            int[][] dists = new int[m.getAtomCount()][m.getAtomCount()];
            for (int i = 0; i < dists.length - 1; i++) {
                for (int j = i + 1; j < dists.length; j++) {
                    dists[i][j] = sp.minDist(i, j);
                    dists[j][i] = dists[i][j];

                    if (max == -1 || dists[i][j] > max) {
                        max = dists[i][j];
                        chosenSeqs[0] = i;
                        chosenSeqs[1] = j;
                        chosenSeqPtr = 2;
                    }
                }
            }
            // Atoms on the path between picks are marked as covered. Each round of the loop then
            // takes the uncovered atom whose nearest covered atom is farthest away, a max-min
            // choice.
            deny = new BitSet(m.getAtomCount());
            deny(chosenSeqs[0], chosenSeqs[1]);
            int minSum = -1;
            do {
                max = -1;
                int maxSeq = -1;
                for (int i = 0; i < m.getAtomCount(); i++) {
                    if (!deny.get(i)) {
                        int min = -1;
                        for (int j = 0; j < m.getAtomCount(); j++) {
                            if (deny.get(j)) {
                                if (min == -1 || dists[i][j] < min) {
                                    min = dists[i][j];
                                }
                            }
                        }
                        if (min != -1 && (max == -1 || max < min)) {
                            max = min;
                            maxSeq = i;
                        }
                    }
                }
                // The search ends when the best candidate lies closer than THR, for example 3
                // bonds from its nearest covered atom. It also ends when no uncovered atom is
                // left, because max then stays -1.
                if (max < THR) {
                    max = -1;
                }
                if (max != -1) {
                    // Paths from every earlier pick to the new one are covered before the new pick
                    // is appended, so the next round measures against the whole spanned subgraph.
                    for (int i = 0; i < chosenSeqPtr; i++) {
                        deny(chosenSeqs[i], maxSeq);
                    }
                    chosenSeqs[chosenSeqPtr++] = maxSeq;
                }
            } while (max != -1 && chosenSeqPtr < 4);
            selected = new int[chosenSeqPtr];
            for (int i = 0; i < chosenSeqPtr; i++) {
                selected[i] = chosenSeqs[i];
            }
        }

        /**
         * Marks every atom that getPath writes for the from-to path, as many as the count it
         * returns.
         */
        private void deny(int from, int to) {
            int al = sp.getPath(from, to, path);
            for (int i = 0; i < al; i++) {
                deny.set(path[i], true);
            }
        }

        public int[] getSelected() {
            return selected;
        }
    }

    /**
     * Color strategies used by generate; SAME gives every selected atom color 1.
     */
    public enum ColorSelection {
        BY_ATOMIC_NUMBER,
        BY_DREIDING_TYPE,
        SAME
    }

    /**
     * Atom selection strategies dispatched in getSelectedAtoms; EVERY_NTH uses the every stride.
     */
    public enum AtomSelection {
        NITROGENS_AND_OXYGENS,
        MAX_DISTANCE_ON_GRAPH,
        EVERY_NTH,
        QUAD_2D,
        QUAD_3D,
        MAX_DISTANCE_ON_GRAPH_WITH_CENTER
    }
}
