package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Goes through the R-group combinations of an R-group molecule: every R
 * atom of the root with a definition takes one member of its R-group (each
 * R atom independently), the member is bonded in place of the R atom (the
 * k-th bond of the R atom goes to the member's attachment point k, or to its
 * only attachment point). For each combination it gives the expanded
 * molecule and where its atoms come from.
 */
final class RgExpansion {
    private final RgMolecule rg;
    private final Molecule root;
    /**
     * Only R atoms whose R-group is defined and has at least one member. Other R atoms are copied
     * like plain atoms.
     */
    private final int[] rAtoms;      // root indexes of R atoms with a definition
    private final int[] defIdx;      // their definition indexes
    private final int[] choice;      // chosen member per R atom
    private boolean more;

    /** Root atom index of each expanded atom, -1 for member atoms. */
    int[] rootIndex;
    /** For member atoms the root index of the replaced R atom, else -1. */
    int[] rAtomOf;
    /** The expanded molecule of the current combination. */
    Molecule expanded;

    RgExpansion(RgMolecule rg) {
        this.rg = rg;
        this.root = rg.getRoot();
        List<Integer> ra = new ArrayList<Integer>();
        List<Integer> di = new ArrayList<Integer>();
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP) {
                int d = rg.findRgroupIndex(a.getRgroup());
                if (d >= 0 && rg.getRgroupMemberCount(d) > 0) {
                    ra.add(i);
                    di.add(d);
                }
            }
        }
        rAtoms = new int[ra.size()];
        defIdx = new int[ra.size()];
        for (int i = 0; i < rAtoms.length; i++) {
            rAtoms[i] = ra.get(i);
            defIdx[i] = di.get(i);
        }
        choice = new int[rAtoms.length];
        more = true;
    }

    /** @return the number of combinations */
    long getCombinationCount() {
        // Product of the member counts, for example 3 and 2 members give 6. With no R atoms this
        // is 1.
        long n = 1;
        for (int d : defIdx) {
            n *= rg.getRgroupMemberCount(d);
        }
        return n;
    }

    /**
     * Builds the next combination.
     * @return false if there is no more
     */
    boolean next() {
        if (!more) {
            return false;
        }
        build();
        // step the choices like a counter
        int k = 0;
        while (k < choice.length) {
            if (++choice[k] < rg.getRgroupMemberCount(defIdx[k])) {
                break;
            }
            choice[k++] = 0;
        }
        // The counter wrapped back to all zeros, so every combination has been given.
        more = k < choice.length;
        return true;
    }

    private void build() {
        Molecule e = new Molecule();
        Map<MolAtom, Integer> rootOf = new HashMap<MolAtom, Integer>();
        Map<MolAtom, Integer> memberOf = new HashMap<MolAtom, Integer>();
        MolAtom[] copy = new MolAtom[root.getAtomCount()];
        // Replaced R atoms are not copied. Their root bonds are dropped below because one copy is
        // null, and a bond between two R atoms is never made.
        boolean[] replaced = new boolean[copy.length];
        for (int r : rAtoms) {
            replaced[r] = true;
        }
        for (int i = 0; i < copy.length; i++) {
            if (!replaced[i]) {
                copy[i] = (MolAtom) root.getAtom(i).clone();
                e.add(copy[i]);
                rootOf.put(copy[i], i);
            }
        }
        for (int i = 0; i < root.getBondCount(); i++) {
            MolBond b = root.getBond(i);
            MolAtom c1 = copy[root.indexOf(b.getAtom1())];
            MolAtom c2 = copy[root.indexOf(b.getAtom2())];
            if (c1 != null && c2 != null) {
                e.add(b.cloneBond(c1, c2));
            }
        }
        for (int k = 0; k < rAtoms.length; k++) {
            Molecule m = rg.getRgroupMember(defIdx[k], choice[k]);
            MolAtom[] mc = new MolAtom[m.getAtomCount()];
            MolAtom ap1 = null;
            MolAtom ap2 = null;
            for (int i = 0; i < mc.length; i++) {
                MolAtom a = m.getAtom(i);
                mc[i] = (MolAtom) a.clone();
                // Attachment marks do not carry over to the expanded molecule.
                mc[i].setAttach(0);
                e.add(mc[i]);
                memberOf.put(mc[i], rAtoms[k]);
                // The first atom with bit 1 is the primary attachment point and the first with bit
                // 2 the secondary.
                if ((a.getAttach() & 1) != 0 && ap1 == null) {
                    ap1 = mc[i];
                }
                if ((a.getAttach() & 2) != 0 && ap2 == null) {
                    ap2 = mc[i];
                }
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                e.add(b.cloneBond(mc[m.indexOf(b.getAtom1())], mc[m.indexOf(b.getAtom2())]));
            }
            if (ap1 == null) {
                // Without a primary, the secondary is used, else the first member atom. An empty
                // member leaves both null, so the R atom's bonds are not made.
                ap1 = ap2 != null ? ap2 : (mc.length > 0 ? mc[0] : null);
            }
            if (ap2 == null) {
                ap2 = ap1;
            }
            MolAtom r = root.getAtom(rAtoms[k]);
            for (int j = 0; j < r.getBondCount() && ap1 != null; j++) {
                MolBond b = r.getBond(j);
                MolAtom other = copy[root.indexOf(b.getOtherAtom(r))];
                if (other != null) {
                    // The R atom's first bond goes to the primary point and all its other bonds to
                    // the secondary. Bond types are kept.
                    e.add(new MolBond(other, j == 0 ? ap1 : ap2, b.getType()));
                }
            }
        }
        expanded = e;
        rootIndex = new int[e.getAtomCount()];
        rAtomOf = new int[e.getAtomCount()];
        for (int i = 0; i < rootIndex.length; i++) {
            Integer ri = rootOf.get(e.getAtom(i));
            Integer mi = memberOf.get(e.getAtom(i));
            rootIndex[i] = ri == null ? -1 : ri.intValue();
            rAtomOf[i] = mi == null ? -1 : mi.intValue();
        }
    }

    /**
     * Makes the group hit of a hit on the expanded molecule: one group per
     * root atom; an R atom gets the target atoms of its member.
     * @param hit hit indexed by the expanded molecule's atoms
     * @return the target atoms of each root atom
     */
    int[][] toRootGroups(int[] hit) {
        List<List<Integer>> g = new ArrayList<List<Integer>>();
        for (int i = 0; i < root.getAtomCount(); i++) {
            g.add(new ArrayList<Integer>());
        }
        for (int i = 0; i < hit.length; i++) {
            // Member atoms are grouped under the R atom they replaced.
            int r = rootIndex[i] >= 0 ? rootIndex[i] : rAtomOf[i];
            if (r >= 0 && hit[i] >= 0) {
                g.get(r).add(hit[i]);
            }
        }
        int[][] res = new int[g.size()][];
        for (int i = 0; i < res.length; i++) {
            List<Integer> l = g.get(i);
            res[i] = new int[l.size()];
            for (int j = 0; j < l.size(); j++) {
                res[i][j] = l.get(j);
            }
        }
        return res;
    }

    /**
     * Root atom indexes turned into expanded molecule indexes (-1 if gone).
     * @param rootAtoms root atom indexes, or null
     * @param length how many of them to turn
     * @return the expanded molecule indexes, or null
     */
    int[] toExpanded(int[] rootAtoms, int length) {
        if (rootAtoms == null) {
            return null;
        }
        // R atoms and indexes not found in the root give -1. length must not exceed
        // rootAtoms.length.
        int[] r = new int[length];
        for (int i = 0; i < length; i++) {
            r[i] = -1;
            for (int j = 0; j < rootIndex.length; j++) {
                if (rootIndex[j] == rootAtoms[i]) {
                    r[i] = j;
                    break;
                }
            }
        }
        return r;
    }
}
