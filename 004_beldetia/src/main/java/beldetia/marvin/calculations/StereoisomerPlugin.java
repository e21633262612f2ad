package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stereoisomers of a molecule from the parities of its tetrahedral stereo centers: every
 * combination of odd and even parity on the centers whose parity is not given (the given ones are
 * kept). Two combinations that give the same molecule (e.g. the two writings of a meso form) are
 * counted once: they are told apart by the R/S labels of the centers together with their graph
 * invariant classes. Result types "stereoisomers" (Molecule[]) and "stereoisomerCount".
 * Product: the isomers plugin group.
 */
public class StereoisomerPlugin extends CalculatorPlugin {
    private static final int PARITY_ODD = 1;
    private static final int PARITY_EVEN = 2;
    private static final int PARITY_EITHER = 3;

    private Molecule mol = null;
    private Molecule[] isomers = null;
    private int max = 1000;

    public String getProductName() {
        return "Isomers Plugin Group";
    }

    public Object[] getResultTypes() {
        return new Object[] {"stereoisomers", "stereoisomerCount"};
    }

    /** Sets the most stereoisomers generated (at least 1). */
    public void setMaxNumberOfStereoisomers(int n) {
        max = Math.max(1, n);
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    protected void setInputMolecule(Molecule m) {
        mol = m;
        isomers = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.", PluginException.INPUT);
        }
        isomers = enumerate(mol, max);
        return true;
    }

    /** The stereoisomers of the last run. */
    public Molecule[] getStereoisomers() {
        return isomers == null ? new Molecule[0] : isomers.clone();
    }

    public int getStereoisomerCount() {
        return isomers == null ? 0 : isomers.length;
    }

    public Object getResult(String type, int index) throws PluginException {
        if ("stereoisomers".equalsIgnoreCase(type)) {
            return getStereoisomers();
        }
        if ("stereoisomerCount".equalsIgnoreCase(type)) {
            return Integer.valueOf(getStereoisomerCount());
        }
        throw new PluginException("Unknown result type: " + type, PluginException.INPUT);
    }

    /**
     * The distinct stereoisomers of m (at most max), the unspecified centers taking both parities.
     */
    static Molecule[] enumerate(Molecule m, int max) {
        List<Integer> open = new ArrayList<Integer>();
        List<Integer> centers = new ArrayList<Integer>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            int p = m.getParity(i);
            if (p != 0) {
                centers.add(i);
                if (p == PARITY_EITHER) {
                    open.add(i);
                }
            }
        }
        int[] grinv = new int[m.getAtomCount()];
        m.getGrinv(grinv);
        List<Molecule> res = new ArrayList<Molecule>();
        Set<String> seen = new HashSet<String>();
        long combinations = open.size() >= 62 ? Long.MAX_VALUE : 1L << open.size();
        for (long c = 0; c < combinations && res.size() < max; c++) {
            Molecule iso = m.cloneMolecule();
            for (int k = 0; k < open.size(); k++) {
                iso.setParity(open.get(k), ((c >> k) & 1) == 0 ? PARITY_ODD : PARITY_EVEN);
            }
            String[] labels = new String[centers.size()];
            for (int k = 0; k < labels.length; k++) {
                int a = centers.get(k);
                labels[k] = grinv[a] + ":" + iso.getChirality(a);
            }
            Arrays.sort(labels);
            if (seen.add(Arrays.toString(labels))) {
                res.add(iso);
            }
        }
        return res.toArray(new Molecule[res.size()]);
    }
}
