/*
 * Generates conformers of one input molecule and keeps them for the result getters.
 * setInputMolecule stores the molecule and clears the results of any earlier run, and run then
 * calls generate, which either fills conformers or leaves an empty array and a warning. generate
 * reads each combination of bond turns as a number in base three, rotates a fresh copy of the
 * starting coordinates, and keeps the copy only if it passes the clash and duplicate checks. mol,
 * conformers and warning are the state shared between the calls.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.Embed3D;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.util.ShortestPath;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Conformers of a molecule. The molecule gets 3D coordinates (Embed3D) unless it has them; the
 * conformers are then made by turning its rotatable bonds (TopologyAnalyser) to the three staggered
 * positions (0, 120 and 240 degrees from the start) in every combination. A conformer is dropped
 * if two atoms three or more bonds apart come closer than 1.8 A, or if it lies within 0.3 A RMSD
 * of a conformer kept before. Result types "conformers" (Molecule[], the first is the starting
 * geometry) and "conformerCount". Product: the conformation plugin group.
 */
public class ConformerPlugin extends CalculatorPlugin {
    /**
     * Compared with distances in coordinate units, and only for atom pairs three or more bonds
     * apart.
     */
    private static final double CLASH = 1.8;
    private static final double SAME_RMSD = 0.3;
    private static final int STEPS = 3;

    private Molecule mol = null;
    private Molecule[] conformers = null;
    /**
     * Caps both the number of conformers kept and, through the limit in generate, how many
     * combinations are tried.
     */
    private int max = 100;
    private String warning = null;

    public String getProductName() {
        return "Conformation Plugin Group";
    }

    public Object[] getResultTypes() {
        return new Object[] {"conformers", "conformerCount"};
    }

    /** Sets the most conformers generated (at least 1). */
    public void setMaxNumberOfConformers(int n) {
        max = Math.max(1, n);
    }

    protected void setInputMolecule(Molecule m) {
        mol = m;
        // Until the next run, the getters report no conformers rather than those of the previous
        // molecule.
        conformers = null;
        warning = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.", PluginException.INPUT);
        }
        try {
            conformers = generate(mol, max);
            return true;
        } catch (GradientOptimization.GradientOptimizationException e) {
            warning = "No 3D structure: " + e.getMessage();
            // With an empty array, the count is 0 and getConformers returns an empty array rather
            // than null.
            conformers = new Molecule[0];
            return false;
        }
    }

    /** The conformers of the last run. */
    public Molecule[] getConformers() {
        // Returns a copy of the array, so callers cannot replace entries of the stored array. The
        // molecules themselves are shared.
        return conformers == null ? new Molecule[0] : conformers.clone();
    }

    public int getConformerCount() {
        return conformers == null ? 0 : conformers.length;
    }

    public Object getResult(String type, int index) throws PluginException {
        if ("conformers".equalsIgnoreCase(type)) {
            return getConformers();
        }
        if ("conformerCount".equalsIgnoreCase(type)) {
            return Integer.valueOf(getConformerCount());
        }
        throw new PluginException("Unknown result type: " + type, PluginException.INPUT);
    }

    public String getWarningMessage() {
        return warning;
    }

    /** At most max distinct clash-free conformers of m. */
    static Molecule[] generate(Molecule m, int max)
            throws GradientOptimization.GradientOptimizationException {
        // Cleaning and embedding work on the clone base and never on m. A molecule that is neither
        // 2D nor 3D goes through clean(2, null) before it is embedded.
        Molecule base = m.cloneMolecule();
        if (base.getDim() != 3) {
            if (base.getDim() != 2) {
                base.clean(2, null);
            }
            Embed3D.embed(base);
        }
        int n = base.getAtomCount();
        TopologyAnalyser ta = new TopologyAnalyser();
        ta.setMolecule(base);
        List<int[]> axes = new ArrayList<int[]>();
        List<int[]> sides = new ArrayList<int[]>();
        int[][] ctab = base.getCtab();
        for (int b = 0; b < base.getBondCount(); b++) {
            if (ta.isRotatableBond(b)) {
                int a1 = base.indexOf(base.getBond(b).getAtom1());
                int a2 = base.indexOf(base.getBond(b).getAtom2());
                axes.add(new int[] {a1, a2});
                // The turning side is found once per bond, from the unrotated connectivity. Its
                // atom indices are then reused for every combination.
                sides.add(side(ctab, a1, a2));
            }
        }
        ShortestPath sp = new ShortestPath();
        sp.calculate(base);
        double[][] start = MolGeom.getCoordniates(base);
        List<double[][]> kept = new ArrayList<double[][]>();
        long total = 1;
        // total becomes 3 to the power of the rotatable bond count, so 4 bonds give 81.
        // Multiplying stops early once another step could overflow a long.
        for (int k = 0; k < axes.size() && total < Long.MAX_VALUE / STEPS; k++) {
            total *= STEPS;
        }
        // With max 100 and 10 rotatable bonds, limit is min(59049, 50*100+1000) = 6000 codes.
        long limit = Math.min(total, 50L * max + 1000);
        double[] tmp = new double[9];
        for (long c = 0; c < limit && kept.size() < max; c++) {
            // Every combination starts from the unrotated coordinates, because rotations applied
            // to a reused array would add up across combinations.
            double[][] crd = new double[n][];
            for (int i = 0; i < n; i++) {
                crd[i] = start[i].clone();
            }
            long code = c;
            for (int k = 0; k < axes.size(); k++) {
                // Digit k of code is the step for bond k. For example, c = 5 with two bonds gives
                // 5 % 3 = 2, so bond 0 turns 240 degrees, then 5 / 3 = 1, so bond 1 turns 120
                // degrees.
                int step = (int) (code % STEPS);
                code /= STEPS;
                if (step != 0) {
                    MolGeom.rigidRotate(crd, sides.get(k), step * 2 * Math.PI / STEPS,
                        axes.get(k)[0], axes.get(k)[1], tmp);
                }
            }
            // Code 0 applies no turn, so the starting geometry is the first one kept unless it
            // clashes.
            if (!clashes(crd, sp) && !known(crd, kept)) {
                kept.add(crd);
            }
        }
        Molecule[] res = new Molecule[kept.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = base.cloneMolecule();
            MolGeom.putCoordinates(res[i], kept.get(i));
        }
        return res;
    }

    /** Atoms reached from a2 without crossing the bond a1-a2 (the side that turns). */
    private static int[] side(int[][] ctab, int a1, int a2) {
        BitSet seen = new BitSet();
        // Marking a1 as seen keeps the search from crossing back over the axis bond. Neither axis
        // atom ends up in the result.
        seen.set(a1);
        seen.set(a2);
        List<Integer> stack = new ArrayList<Integer>();
        stack.add(a2);
        List<Integer> res = new ArrayList<Integer>();
        while (!stack.isEmpty()) {
            int a = stack.remove(stack.size() - 1);
            for (int nb : ctab[a]) {
                if (!seen.get(nb)) {
                    seen.set(nb);
                    res.add(nb);
                    stack.add(nb);
                }
            }
        }
        int[] r = new int[res.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = res.get(i);
        }
        return r;
    }

    private static boolean clashes(double[][] crd, ShortestPath sp) {
        for (int i = 0; i < crd.length; i++) {
            for (int j = i + 1; j < crd.length; j++) {
                // Pairs one or two bonds apart sit close by bond geometry and are skipped. Atoms
                // in separate fragments are skipped as well.
                int d = sp.minDist(i, j);
                if (d >= 3 && d != ShortestPath.UNREACHABLE && MolGeom.getLength(crd[i], crd[j]) < CLASH) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean known(double[][] crd, List<double[][]> kept) {
        for (double[][] k : kept) {
            double sum = 0;
            for (int i = 0; i < crd.length; i++) {
                double d = MolGeom.getLength(crd[i], k[i]);
                sum += d * d;
            }
            // Atoms are compared index by index in the shared frame, with no alignment. Math.max
            // avoids dividing by zero for a molecule with no atoms.
            if (Math.sqrt(sum / Math.max(1, crd.length)) < SAME_RMSD) {
                return true;
            }
        }
        return false;
    }
}
