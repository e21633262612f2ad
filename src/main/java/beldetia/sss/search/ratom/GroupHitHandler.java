package beldetia.sss.search.ratom;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Checks and orders the group hits made for undefined R atoms of a query:
 * each query atom gets a group of target atoms (an R atom its whole
 * substituent, a negative entry for an implicit hydrogen, an empty group for
 * nothing).
 */
public class GroupHitHandler {
    private Molecule query = null;
    private Molecule target = null;
    /**
     * Empty masks until the setters run, so nothing counts as excluded before then.
     */
    private boolean[] excludedQuery = new boolean[0];
    private boolean[] excludedTarget = new boolean[0];
    private MolSearchOptions options = new MolSearchOptions();

    public void setQuery(Molecule q, int[] excluded) {
        query = q;
        excludedQuery = mask(q, excluded);
    }

    public void setTarget(Molecule t, int[] excluded) {
        target = t;
        excludedTarget = mask(t, excluded);
    }

    public void setSearchOptions(MolSearchOptions o) {
        options = o;
    }

    /**
     * Indexes outside the molecule are dropped; a null molecule gives an empty mask.
     */
    private static boolean[] mask(Molecule m, int[] excluded) {
        boolean[] b = new boolean[m == null ? 0 : m.getAtomCount()];
        if (excluded != null) {
            for (int i : excluded) {
                if (i >= 0 && i < b.length) {
                    b[i] = true;
                }
            }
        }
        return b;
    }

    /**
     * Checks a group hit: no target atom is used twice or is excluded, the
     * R atom groups are allowed by the undefined R atom matching mode
     * (2: real atoms only, 3: also hydrogen, 4: also nothing), R atoms with
     * the same R-group number hold equal groups if the options ask for it,
     * and, if the query had bond query properties, the ring/chain topology of
     * the bonds between single atom hits is kept.
     * @param groupHit the group hit indexed by the query atoms
     * @param hasQueryProps whether bond query properties were taken off the
     * searched query
     * @return whether the group hit is valid
     */
    public boolean isValidGroupHit(int[][] groupHit, boolean hasQueryProps) {
        if (groupHit == null || target == null) {
            return false;
        }
        // Marks target atoms already claimed, so a target atom in two groups, or twice in one
        // group, fails the hit.
        boolean[] used = new boolean[target.getAtomCount()];
        int mode = options.getUndefinedRAtom();
        for (int i = 0; i < groupHit.length; i++) {
            int[] g = groupHit[i];
            if (g == null) {
                return false;
            }
            // Excluded R atoms skip the matching mode check, but their atoms still count for
            // reuse.
            boolean isR = query != null && i < query.getAtomCount()
                && query.getAtom(i).getAtno() == MolAtom.RGROUP
                && !(i < excludedQuery.length && excludedQuery[i]);
            if (isR) {
                if (g.length == 0 && mode != SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY) {
                    return false;
                }
                // A hydrogen group is recognised by a negative first entry.
                if (g.length > 0 && g[0] < 0 && mode == SearchConstants.UNDEF_R_MATCHING_GROUP) {
                    return false;
                }
            }
            for (int t : g) {
                // Hydrogen markers claim no target atom, so several groups may carry them.
                if (t < 0) {
                    continue;
                }
                // The bound is tested before used is read.
                if (t >= used.length || used[t] || (t < excludedTarget.length && excludedTarget[t])) {
                    return false;
                }
                used[t] = true;
            }
        }
        if (options.getRLigandEqualityCheck() && !equalRLigands(groupHit)) {
            return false;
        }
        return !hasQueryProps || topologyKept(groupHit);
    }

    private boolean equalRLigands(int[][] groupHit) {
        if (query == null) {
            return true;
        }
        int n = Math.min(groupHit.length, query.getAtomCount());
        for (int i = 0; i < n; i++) {
            MolAtom a = query.getAtom(i);
            // Only R atoms with a positive R-group number are compared, each pair once.
            if (a.getAtno() != MolAtom.RGROUP || a.getRgroup() <= 0) {
                continue;
            }
            for (int j = i + 1; j < n; j++) {
                MolAtom b = query.getAtom(j);
                if (b.getAtno() == MolAtom.RGROUP && b.getRgroup() == a.getRgroup()
                    && !signature(groupHit[i]).equals(signature(groupHit[j]))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Elements, charges and inner bond types of a group, order free. */
    private String signature(int[] g) {
        int[] atoms = new int[g.length];
        int nb = 0;
        int[] bonds = new int[g.length * 4];
        for (int k = 0; k < g.length; k++) {
            if (g[k] < 0) {
                atoms[k] = -1;
                continue;
            }
            MolAtom a = target.getAtom(g[k]);
            // Element and charge are packed as atno * 100 + charge: neutral carbon gives 600, N+
            // 701, O- 799. A hydrogen marker gives -1.
            atoms[k] = a.getAtno() * 100 + a.getCharge();
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                int o = target.indexOf(b.getOtherAtom(a));
                // Each inner bond is recorded once, from its lower-indexed end; the array holds at
                // most four bonds per group atom in total.
                if (o > g[k] && contains(g, o) && nb < bonds.length) {
                    bonds[nb++] = b.getType();
                }
            }
        }
        // Sorting makes the signature independent of order, so groups [5, 2] and [2, 5] compare
        // equal.
        Arrays.sort(atoms);
        bonds = Arrays.copyOf(bonds, nb);
        Arrays.sort(bonds);
        return Arrays.toString(atoms) + Arrays.toString(bonds);
    }

    private static boolean contains(int[] g, int x) {
        for (int v : g) {
            if (v == x) {
                return true;
            }
        }
        return false;
    }

    /** Ring (0x400) and chain (0x800) bond flags of the query kept in the target. */
    private boolean topologyKept(int[][] groupHit) {
        if (query == null) {
            return true;
        }
        for (int k = 0; k < query.getBondCount(); k++) {
            MolBond qb = query.getBond(k);
            // 0x400 alone means ring; any other nonzero value, 0x800 or both bits, is held to
            // chain.
            int topo = qb.getFlags() & 0xc00;
            if (topo == 0) {
                continue;
            }
            int i1 = query.indexOf(qb.getAtom1());
            int i2 = query.indexOf(qb.getAtom2());
            // Only bonds between two single-atom, non-hydrogen hits are checked; all others pass.
            if (i1 >= groupHit.length || i2 >= groupHit.length
                || groupHit[i1].length != 1 || groupHit[i2].length != 1
                || groupHit[i1][0] < 0 || groupHit[i2][0] < 0) {
                continue;
            }
            MolAtom t1 = target.getAtom(groupHit[i1][0]);
            MolBond tb = t1.getBondTo(target.getAtom(groupHit[i2][0]));
            // Two hits with no target bond between them pass as well.
            if (tb == null) {
                continue;
            }
            boolean ring = target.isRingBond(target.indexOf(tb));
            if ((topo == 0x400) != ring) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders the atoms of each group: real atoms by ascending index, the
     * hydrogen markers (negative values) after them.
     * @param groupHit the group hit, changed in place
     */
    public void reorderGroups(int[][] groupHit) {
        for (int i = 0; i < groupHit.length; i++) {
            int[] g = groupHit[i];
            if (g == null || g.length < 2) {
                continue;
            }
            // Example: [-1, 7, 3] becomes [3, 7, -1]. Hydrogen markers keep ascending order among
            // themselves.
            int[] s = g.clone();
            Arrays.sort(s);
            int c = 0;
            for (int v : s) {
                if (v >= 0) {
                    g[c++] = v;
                }
            }
            for (int v : s) {
                if (v < 0) {
                    g[c++] = v;
                }
            }
        }
    }
}
