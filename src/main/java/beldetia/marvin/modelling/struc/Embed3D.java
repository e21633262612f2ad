/*
 * Turns a molecule's current coordinates into relaxed 3D ones by minimizing an energy. embed
 * builds a start array (scaled input with a small z wobble, or a helix when every atom sits at the
 * origin) and hands it to Terms. Terms turns the connection table into pair distance terms,
 * out-of-plane terms and dihedral terms. The GradientOptimization then drives Terms through
 * setVariables, getFunctionValue and getFunctionGradient. The final Terms.x is written back to the
 * atoms. The plane and cis/trans internal coordinates are built over the same array as x, and
 * setVariables must rebind them whenever x is replaced.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Builds 3D coordinates for a molecule from its current (e.g. 2D) ones with a simple geometric
 * force field: bond lengths (MolBond.desiredLength), bond angles as 1-3 distances (180 degrees
 * at atoms with a triple bond or two double bonds, 120 at atoms with a double or aromatic bond,
 * 109.47 otherwise), planar atoms with a double or aromatic bond and three neighbours, double
 * bonds (outside rings) kept cis or trans as they start, and a repulsion between atoms three or
 * more bonds apart. The atoms as given are used; implicit hydrogens stay implicit.
 */
public class Embed3D {

    /**
     * Relative weights of the terms: a bond deviation costs 20 times as much as the same overlap
     * under the repulsion term.
     */
    private static final double K_BOND = 100;
    private static final double K_13 = 30;
    private static final double K_PLANE = 20;
    private static final double K_CISTRANS = 10;
    private static final double K_REP = 5;

    /**
     * Only the static methods are used; no instances.
     */
    private Embed3D() {
    }

    /**
     * Replaces the coordinates of m with relaxed 3D ones and sets its dimension to 3.
     */
    public static void embed(Molecule m) throws GradientOptimization.GradientOptimizationException {
        // An empty molecule only gets its dimension set.
        int n = m.getAtomCount();
        if (n == 0) {
            m.setDim(3);
            return;
        }
        int[][] ctab = m.getCtab();
        int[][] btab = m.getBtab();
        double[] crd = new double[3 * n];
        // start: the current coordinates scaled to the usual bond length, lifted a little out of
        // their plane so that the structure can leave it
        double scale = 1;
        // Rescales so the mean bond length becomes 1.45, e.g. a 2D drawing with mean bond 0.825
        // gets scale 1.45 / 0.825 ≈ 1.758; a mean under 1e-3 keeps scale 1 to avoid dividing by
        // nearly zero.
        if (m.getBondCount() > 0) {
            double sum = 0;
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                sum += dist(bond.getAtom1(), bond.getAtom2());
            }
            double mean = sum / m.getBondCount();
            if (mean > 1e-3) {
                scale = 1.45 / mean;
            }
        }
        // Stays true only if every atom is exactly at the origin; coincident atoms would give zero
        // difference vectors and so zero pair gradients, leaving them stuck.
        boolean none = true;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            none &= a.getX() == 0 && a.getY() == 0 && a.getZ() == 0;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (none) {
                // no coordinates at all: spread the atoms on a helix
                crd[3 * i] = 1.2 * Math.cos(i * 2.0);
                crd[3 * i + 1] = 1.2 * Math.sin(i * 2.0);
                crd[3 * i + 2] = 0.8 * i;
            } else {
                crd[3 * i] = a.getX() * scale;
                crd[3 * i + 1] = a.getY() * scale;
                // Without this per-atom z offset a flat start has dz = 0 in every pair, so no pair
                // gradient could ever move an atom out of the plane.
                crd[3 * i + 2] = a.getZ() * scale + 0.3 * Math.sin(1.7 * i + 0.5);
            }
        }
        Terms f = new Terms(m, ctab, btab, crd);
        GradientOptimization go = new GradientOptimization(f);
        // If run throws, the exception propagates before the write-back, so m keeps its old
        // coordinates.
        go.setGradientRMSLimit(1e-3);
        go.setMaxStepComponent(0.3);
        go.setMaxIterations(2000);
        go.run();
        // Reads f.x, not crd, because setVariables may have replaced the array the optimizer works
        // on.
        for (int i = 0; i < n; i++) {
            m.getAtom(i).setXYZ(f.x[3 * i], f.x[3 * i + 1], f.x[3 * i + 2]);
        }
        m.setDim(3);
    }

    private static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Ideal bond angle (degrees) at atom i from its bond types.
     */
    static double idealAngle(Molecule m, int i) {
        // Returns 180 at the first triple bond; otherwise counts double and aromatic bonds
        // together, e.g. a ring atom with two aromatic bonds has dbl = 2 but gets 120 because
        // hasAromatic is true.
        MolAtom a = m.getAtom(i);
        int dbl = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            int t = a.getBond(k).getType();
            if (t == MolBond.TRIPLE) {
                return 180;
            }
            if (t == MolBond.DOUBLE || t == MolBond.AROMATIC) {
                dbl++;
            }
        }
        return dbl >= 2 && !hasAromatic(a) ? 180 : dbl >= 1 ? 120 : 109.47;
    }

    private static boolean hasAromatic(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** The energy terms over the flat coordinate array x. */
    private static class Terms implements GradientOptimization.FunctionToMinimize {

        /**
         * Starts as the same array the plane and cis/trans coordinates were built over;
         * setVariables replaces it.
         */
        double[] x;
        /**
         * Entries are {i, j, kind} with i < j; pairTargets holds {target, force constant} at the
         * same index.
         */
        private final List<int[]> pairs = new ArrayList<int[]>();
        private final List<double[]> pairTargets = new ArrayList<double[]>();
        private final List<InternalCoordinate> planes = new ArrayList<InternalCoordinate>();
        private final List<InternalCoordinate> cisTrans = new ArrayList<InternalCoordinate>();
        private final List<Double> cisTransTargets = new ArrayList<Double>();

        Terms(Molecule m, int[][] ctab, int[][] btab, double[] x0) {
            this.x = x0;
            int n = ctab.length;
            // Marks, for each atom, the atoms bonded or 1-3 to it; only unmarked pairs get the
            // repulsion term.
            BitSet[] near = new BitSet[n];
            for (int i = 0; i < n; i++) {
                near[i] = new BitSet(n);
            }
            // Indexed by bond index, which btab[i][j] yields for a bonded pair.
            double[] r0 = new double[m.getBondCount()];
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                r0[b] = MolBond.desiredLength(bond.getAtom1().getAtno(), bond.getAtom2().getAtno(), bond.getType(), 3);
            }
            for (int i = 0; i < n; i++) {
                for (int j : ctab[i]) {
                    // The i < j test adds each bond once, while near is filled in both directions
                    // over the loop.
                    if (i < j) {
                        addPair(i, j, r0[btab[i][j]], K_BOND, 0);
                    }
                    near[i].set(j);
                }
            }
            for (int j = 0; j < n; j++) {
                double th = Math.toRadians(idealAngle(m, j));
                for (int a = 0; a < ctab[j].length; a++) {
                    for (int b = a + 1; b < ctab[j].length; b++) {
                        int i = ctab[j][a];
                        int k = ctab[j][b];
                        // Also skips pairs that already got a 1-3 term through another centre,
                        // such as opposite atoms of a four-membered ring, so each pair keeps only
                        // the first.
                        if (near[i].get(k)) {
                            continue; // three-membered ring: the bond term rules
                        }
                        double ra = r0[btab[i][j]];
                        double rb = r0[btab[j][k]];
                        // Law of cosines, e.g. ra = rb = 1.54 and 109.47 degrees (cos = -1/3) give
                        // d = sqrt(2·2.3716·4/3) ≈ 2.515.
                        double d = Math.sqrt(ra * ra + rb * rb - 2 * ra * rb * Math.cos(th));
                        addPair(Math.min(i, k), Math.max(i, k), d, K_13, 0);
                        near[i].set(k);
                        near[k].set(i);
                    }
                }
                // Only atoms with exactly three neighbours and a 120-degree ideal angle get an
                // out-of-plane term, with j as the second listed atom.
                if (ctab[j].length == 3 && idealAngle(m, j) == 120) {
                    planes.add(new Internals.InternalOutOfPlane(x, new int[] {ctab[j][0], j, ctab[j][1], ctab[j][2]}));
                }
            }
            int[] ring = m.getSmallestRingSizeForIdx();
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                if (bond.getType() != MolBond.DOUBLE) {
                    continue;
                }
                int j = m.indexOf(bond.getAtom1());
                int k = m.indexOf(bond.getAtom2());
                // Double bonds whose two atoms both lie in some ring get no cis/trans term.
                if (ring[j] > 0 && ring[k] > 0) {
                    continue;
                }
                for (int i : ctab[j]) {
                    for (int l : ctab[k]) {
                        // Skips the other double-bond atom as a substituent and the case where one
                        // atom sits on both ends.
                        if (i == k || l == j || i == l) {
                            continue;
                        }
                        InternalCoordinate t = new Internals.InternalDihedralAngle(x, new int[] {i, j, k, l});
                        cisTrans.add(t);
                        // The target follows the start: a dihedral within 90 degrees of 0 (cos >=
                        // 0) is held cis at 0, e.g. a start of 170 degrees has cos < 0 and is held
                        // trans at pi.
                        cisTransTargets.add(Math.cos(t.getValue()) >= 0 ? 0.0 : Math.PI);
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    if (!near[i].get(j)) {
                        boolean h = m.getAtom(i).getAtno() == 1 || m.getAtom(j).getAtno() == 1;
                        // Kind 1 only pushes apart; the shorter target applies when either atom is
                        // a hydrogen.
                        addPair(i, j, h ? 2.2 : 2.9, K_REP, 1);
                    }
                }
            }
        }

        /** kind 0: harmonic; kind 1: harmonic only when shorter than the target. */
        private void addPair(int i, int j, double target, double k, int kind) {
            pairs.add(new int[] {i, j, kind});
            pairTargets.add(new double[] {target, k});
        }

        public double[] getVariables() {
            return x;
        }

        public boolean setVariables(double[] vars) {
            // The internal coordinates hold their own coordinate array, so they must be rebound
            // here or they would keep reading the old one.
            x = vars;
            for (InternalCoordinate ic : planes) {
                ic.setCartesianCoordinates(vars);
            }
            for (InternalCoordinate ic : cisTrans) {
                ic.setCartesianCoordinates(vars);
            }
            return true;
        }

        public double getFunctionValue() {
            return eval(null);
        }

        public double[] getFunctionGradient() {
            double[] g = new double[x.length];
            eval(g);
            return g;
        }

        /**
         * A null g gives the energy only; one routine for both keeps the energy and gradient
         * consistent.
         */
        private double eval(double[] g) {
            double e = 0;
            for (int p = 0; p < pairs.size(); p++) {
                int[] pr = pairs.get(p);
                double[] tk = pairTargets.get(p);
                int i = 3 * pr[0];
                int j = 3 * pr[1];
                double dx = x[j] - x[i];
                double dy = x[j + 1] - x[i + 1];
                double dz = x[j + 2] - x[i + 2];
                // The floor avoids dividing by zero in de when two atoms coincide.
                double r = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
                double d = r - tk[0];
                if (pr[2] == 1 && d >= 0) {
                    continue;
                }
                e += tk[1] * d * d;
                if (g != null) {
                    // dE/dr = 2kd, times the unit vector dx/r; e.g. r = 1.6, target 1.5, k = 100
                    // gives d = 0.1, energy 1 and de = 12.5.
                    double de = 2 * tk[1] * d / r;
                    g[i] -= de * dx;
                    g[i + 1] -= de * dy;
                    g[i + 2] -= de * dz;
                    g[j] += de * dx;
                    g[j + 1] += de * dy;
                    g[j + 2] += de * dz;
                }
            }
            for (InternalCoordinate ic : planes) {
                double chi = ic.getValue();
                // The out-of-plane target is 0, so any bend away from planar raises the energy.
                e += K_PLANE * chi * chi;
                if (g != null) {
                    addRow(g, ic, 2 * K_PLANE * chi);
                }
            }
            for (int t = 0; t < cisTrans.size(); t++) {
                InternalCoordinate ic = cisTrans.get(t);
                double d = ic.getValue() - cisTransTargets.get(t);
                // 1 - cos(d) is 0 at the target and 2 at the opposite conformation; its derivative
                // with respect to d is sin(d).
                e += K_CISTRANS * (1 - Math.cos(d));
                if (g != null) {
                    addRow(g, ic, K_CISTRANS * Math.sin(d));
                }
            }
            return e;
        }

        private static void addRow(double[] g, InternalCoordinate ic, double der) {
            // Chain rule: the B-matrix line holds three derivative entries per atom in
            // getAtomIndeces order, each scaled by dE/dq and added at that atom's Cartesian slots.
            double[] row = ic.getBMatrixLine().getLineArray();
            int[] at = ic.getAtomIndeces();
            for (int k = 0; k < at.length; k++) {
                for (int t = 0; t < 3; t++) {
                    g[3 * at[k] + t] += der * row[3 * k + t];
                }
            }
        }

        /**
         * The optimization is never cancelled, and both print methods write nothing.
         */
        public boolean isCancelled() {
            return false;
        }

        public void print() {
        }

        public void print(String str) {
        }
    }
}
