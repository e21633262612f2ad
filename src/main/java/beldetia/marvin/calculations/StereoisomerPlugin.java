package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stereoisomers of a molecule from the parities of its tetrahedral stereo centers and the cis/trans
 * stereo of its double bonds: every combination of odd and even parity on the centers whose parity
 * is not given, and of cis and trans on the double bonds whose stereo is not given and can be
 * either (both ends with two different ligands or one, not in a ring of fewer than 8 atoms); the
 * given ones are kept. Two combinations that give the same molecule (e.g. the two writings of a
 * meso form) are counted once: they are told apart by the R/S labels of the centers and the
 * cis/trans labels of the double bonds (seen from the ligands of the highest graph invariant)
 * together with their graph invariant classes and, for each center, the labels in each of its
 * branches (which centers lie on which side of which). A center whose two equal ligands carry stereo
 * (pseudo-asymmetric) takes both parities too; it is labelled r/s only where the stereo of its
 * two branches differs. A molecule with coordinates whose double bond
 * stereo is enumerated gives isomers without coordinates (0D), their stereo held in the atom and
 * bond flags. Result types "stereoisomers" (Molecule[]) and "stereoisomerCount".
 * Product: the isomers plugin group.
 */
public class StereoisomerPlugin extends CalculatorPlugin {
    /**
     * Parity values: 1 and 2 are the two definite parities; 3 means either (not given), and such
     * centers are enumerated.
     */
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
     * The distinct stereoisomers of m (at most max), the unspecified centers taking both parities
     * and the unspecified double bonds both cis and trans.
     */
    static Molecule[] enumerate(Molecule m, int max) {
        List<Integer> open = new ArrayList<Integer>();
        List<Integer> centers = new ArrayList<Integer>();
        // Every atom with a nonzero parity gets a label, but only those with parity 3 take both
        // parities.
        for (int i = 0; i < m.getAtomCount(); i++) {
            int p = m.getParity(i);
            if (p != 0) {
                centers.add(i);
                if (p == PARITY_EITHER) {
                    open.add(i);
                }
            }
        }
        List<Integer> ctBonds = new ArrayList<Integer>();
        List<Integer> openBonds = new ArrayList<Integer>();
        boolean[] smallRing = new boolean[m.getBondCount()];
        // A bond in any SSSR ring of fewer than 8 bonds is never enumerated as cis/trans, even if
        // it lies in a larger ring too.
        for (int[] ring : m.getSSSRBonds()) {
            for (int b : ring) {
                smallRing[b] |= ring.length < 8;
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getType() == MolBond.DOUBLE && !smallRing[i]
                    && m.canBeCT(m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()))) {
                ctBonds.add(i);
                int ct = m.getStereo2(b);
                // Stereo 0 or CTUNSPEC counts as not given; any other stereo is kept in every
                // isomer.
                if (ct == 0 || ct == StereoConstants.CTUNSPEC) {
                    openBonds.add(i);
                }
            }
        }
        // Computed once on the input, so the labels of every isomer use the same classes whatever
        // their stereo.
        int[] grinv = new int[m.getAtomCount()];
        m.getGrinv(grinv);
        List<Integer> pseudo = new ArrayList<Integer>();   // pseudo-asymmetric: two equal ligands with stereo
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            int[] pair = m.getParity(i) == 0 ? equalPair(m, i, grinv) : null;
            // A parity-less atom with one equal pair is pseudo-asymmetric only if pair[1] is not
            // reached from pair[0] without passing the atom (so they are not in a ring through
            // it), and that branch holds a center or stereo bond. Null labels make descriptor
            // return indices, which is enough to test for emptiness.
            if (pair != null && !branch(m, pair[0], i)[pair[1]]
                    && !descriptor(m, branch(m, pair[0], i), centers, ctBonds, null).isEmpty()) {
                pseudo.add(i);
                pairs.add(pair);
                // Added after the given-open centers, so its bit in c follows theirs.
                open.add(i);
            }
        }
        // The 0D copy is made only when there are open bonds or pseudo-asymmetric centers, and
        // only for input with coordinates; otherwise every isomer is a clone of m.
        Molecule base = openBonds.isEmpty() && pseudo.isEmpty() || m.getDim() == 0 ? m : to0D(m, centers);
        List<Molecule> res = new ArrayList<Molecule>();
        Set<String> seen = new HashSet<String>();
        int n = open.size() + openBonds.size();
        // Bit k of c sets open center k (0 odd, 1 even); the bits after them set the open bonds (0
        // cis, 1 trans). For example, with 2 centers and 1 bond, n = 3 gives 8 combinations, and c
        // = 5 (101) gives even, odd, trans. Shifts of 63 or more would overflow, so the count is
        // capped and the loop ends at max.
        long combinations = n >= 62 ? Long.MAX_VALUE : 1L << n;
        // Only distinct isomers count toward max; a duplicate still uses up a combination.
        for (long c = 0; c < combinations && res.size() < max; c++) {
            Molecule iso = base.cloneMolecule();
            for (int k = 0; k < open.size(); k++) {
                iso.setParity(open.get(k), ((c >> k) & 1) == 0 ? PARITY_ODD : PARITY_EVEN);
            }
            for (int k = 0; k < openBonds.size(); k++) {
                int ct = ((c >> (open.size() + k)) & 1) == 0 ? StereoConstants.CIS : StereoConstants.TRANS;
                iso.getBond(openBonds.get(k)).setFlags(ct, MolBond.STEREO2_MASK);
            }
            String[] labels = new String[centers.size() + ctBonds.size() + pseudo.size()];
            for (int k = 0; k < centers.size(); k++) {
                int a = centers.get(k);
                // Each label is the invariant class plus chirality, so after sorting, centers of
                // one class are interchangeable.
                labels[k] = grinv[a] + ":" + iso.getChirality(a);
            }
            for (int k = 0; k < ctBonds.size(); k++) {
                MolBond b = iso.getBond(ctBonds.get(k));
                int g1 = grinv[iso.indexOf(b.getAtom1())];
                int g2 = grinv[iso.indexOf(b.getAtom2())];
                // The lower class is written first, and the stereo is taken against the
                // top-invariant ligand at each end, so the label does not depend on which atom is
                // atom1.
                labels[centers.size() + k] = Math.min(g1, g2) + "=" + Math.max(g1, g2) + ":"
                        + iso.getStereo2(b, topLigand(iso, b.getAtom1(), b.getAtom2(), grinv),
                                         topLigand(iso, b.getAtom2(), b.getAtom1(), grinv));
            }
            for (int k = 0; k < pseudo.size(); k++) {   // r/s: the parity and which branch sorts first
                int a = pseudo.get(k);
                String d0 = descriptor(iso, branch(iso, pairs.get(k)[0], a), centers, ctBonds, labels);
                String d1 = descriptor(iso, branch(iso, pairs.get(k)[1], a), centers, ctBonds, labels);
                // "0" when both branches carry the same labels (no r/s). Otherwise the parity is
                // XORed with the branch order, so swapping the branches flips it consistently.
                labels[centers.size() + ctBonds.size() + k] = grinv[a] + "~" + (d0.equals(d1) ? "0"
                        : String.valueOf((iso.getLocalParity(a) == PARITY_ODD) ^ (d0.compareTo(d1) > 0)));
            }
            // Sorted labels alone do not show which centers lie on which side of which; this adds,
            // per center, the labels in each branch.
            String[] around = new String[centers.size()];   // each center with the labels in each of its branches
            for (int k = 0; k < centers.size(); k++) {
                MolAtom at = iso.getAtom(centers.get(k));
                List<String> d = new ArrayList<String>();
                for (int i = 0; i < at.getBondCount(); i++) {
                    d.add(descriptor(iso, branch(iso, iso.indexOf(at.getLigand(i)), centers.get(k)), centers, ctBonds, labels));
                }
                // Sorting makes the entry independent of ligand order.
                d.sort(null);
                around[k] = labels[k] + d;
            }
            // Both arrays are sorted so the key does not depend on atom or bond indices; the first
            // isomer with a given key is kept.
            Arrays.sort(around);
            Arrays.sort(labels);
            if (seen.add(Arrays.toString(labels) + Arrays.toString(around))) {
                res.add(iso);
            }
        }
        return res.toArray(new Molecule[res.size()]);
    }

    /**
     * The two ligands (by index) of a single bonded atom with four ligands (at most one of them an
     * implicit H) of which exactly these two have the same graph invariant, else null.
     */
    private static int[] equalPair(Molecule m, int a, int[] grinv) {
        MolAtom at = m.getAtom(a);
        int h = at.getImplicitHcount();
        // At most one implicit H and four ligands in all. An implicit H is not a bonded ligand, so
        // it never forms the pair.
        if (h > 1 || at.getBondCount() + h != 4) {
            return null;
        }
        int[] pair = null;
        for (int i = 0; i < at.getBondCount(); i++) {
            if (at.getBond(i).getType() != MolBond.SINGLE) {
                return null;
            }
            for (int j = i + 1; j < at.getBondCount(); j++) {
                int l1 = m.indexOf(at.getLigand(i));
                int l2 = m.indexOf(at.getLigand(j));
                if (grinv[l1] == grinv[l2]) {
                    // A second equal pair (e.g. three ligands of one class) means the atom is not
                    // pseudo-asymmetric.
                    if (pair != null) {
                        return null;
                    }
                    // Smaller index first, so pairs.get(k)[0] is the same ligand in every isomer.
                    pair = new int[] {Math.min(l1, l2), Math.max(l1, l2)};
                }
            }
        }
        return pair;
    }

    /** The atoms reached from atom l without passing atom a. */
    private static boolean[] branch(Molecule m, int l, int a) {
        boolean[] in = new boolean[m.getAtomCount()];
        // a is marked first so the search never passes it; it is unmarked before returning.
        in[a] = true;
        List<Integer> todo = new ArrayList<Integer>();
        todo.add(l);
        in[l] = true;
        while (!todo.isEmpty()) {
            MolAtom at = m.getAtom(todo.remove(todo.size() - 1));
            for (int i = 0; i < at.getBondCount(); i++) {
                int n = m.indexOf(at.getLigand(i));
                if (!in[n]) {
                    in[n] = true;
                    todo.add(n);
                }
            }
        }
        in[a] = false;
        return in;
    }

    /**
     * The sorted labels of the centers and double bonds in a branch (with labels null, the
     * indices of those elements).
     */
    private static String descriptor(Molecule m, boolean[] in, List<Integer> centers, List<Integer> ctBonds,
                                     String[] labels) {
        List<String> d = new ArrayList<String>();
        for (int k = 0; k < centers.size(); k++) {
            if (in[centers.get(k)]) {
                // With null labels, the indices are used instead. A bond counts as in the branch
                // by its first atom.
                d.add(labels == null ? "" + k : labels[k]);
            }
        }
        for (int k = 0; k < ctBonds.size(); k++) {
            if (in[m.indexOf(m.getBond(ctBonds.get(k)).getAtom1())]) {
                d.add(labels == null ? "=" + k : labels[centers.size() + k]);
            }
        }
        d.sort(null);
        // An empty string means the branch has no stereo element; callers test for this.
        return d.isEmpty() ? "" : d.toString();
    }

    /** The ligand of a (other than b) with the highest graph invariant. */
    private static MolAtom topLigand(Molecule m, MolAtom a, MolAtom b, int[] grinv) {
        MolAtom top = null;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            // On equal invariants the first ligand found wins. The result is null if a has no
            // ligand besides b.
            if (l != b && (top == null || grinv[m.indexOf(l)] > grinv[m.indexOf(top)])) {
                top = l;
            }
        }
        return top;
    }

    /**
     * A copy of m without coordinates (0D) with the same stereo: the parities of the centers and
     * the cis/trans stereo of the double bonds in the flags.
     */
    private static Molecule to0D(Molecule m, List<Integer> centers) {
        Molecule z = m.cloneMolecule();
        // The cis/trans stereo of every bond is read from m, which still has its coordinates, then
        // written into the flags of the 0D copy.
        int[] ct = new int[m.getBondCount()];
        for (int i = 0; i < ct.length; i++) {
            ct[i] = m.getStereo2(m.getBond(i));
        }
        z.setDim(0);
        for (int i = 0; i < ct.length; i++) {
            // CTUNSPEC is stored as flag value 0.
            z.getBond(i).setFlags(ct[i] == StereoConstants.CTUNSPEC ? 0 : ct[i], MolBond.STEREO_MASK);
        }
        z.incGrinvCC();
        for (int a : centers) {
            int p = m.getParity(a);
            // Only definite parities are copied; open centers are set per combination.
            if (p == PARITY_ODD || p == PARITY_EVEN) {
                z.setParity(a, p);
            }
        }
        return z;
    }
}
