/*
 * Maps query atoms onto target atoms by depth-first backtracking. initSearch builds neighbour
 * tables for both molecules, leaving out excluded atoms and folding plain explicit hydrogens into
 * counts where the mode asks for it, then builds the pre-match maps, an atom-pair cache and a
 * matching order. nextHit walks that order with core and tcore as the two-way mapping and resumes
 * at the deepest level after each returned hit. A complete mapping must pass the fragment, stereo
 * and duplicate checks in completeHit. setQuery and setTarget reset the init flags, so findNext
 * rebuilds everything through findFirst.
 */
package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Atom by atom structure matcher: a backtracking search over the query atoms
 * (VF2 style: each next query atom is tried on the unused target neighbours
 * of the image of an already matched neighbour, and all bonds to the matched
 * atoms are checked at once).
 * <p>
 * Search types: substructure (0, 2 and 6; the caller swaps the molecules for
 * superstructure search), full (4: the query covers the whole target),
 * duplicate (5: the same structure with the same charges, isotopes, radicals,
 * hydrogen counts and stereo) and full fragment (7: every target fragment
 * touched by a hit is covered). Atom conditions: element, query atoms (any,
 * hetero, lists, R atoms, pseudo atoms), charge, isotope and radical matching
 * options, query aromaticity, query properties (H, h, D, X, R, r, rb, s, u, a), hydrogen counts
 * of explicit query hydrogens, and the {@link MolComparator}s; the SMARTS query strings of atoms
 * and bonds are read and matched on the target by CDK. Stereo:
 * tetrahedral parity and cis/trans double bonds.
 */
public class StructureSearch extends Search implements StereoConstants {

    /** The query side. */
    protected QueryStructure sub = new QueryStructure();

    private Molecule query = null;
    private Molecule target = null;
    private int[] excludedQuery = null;
    private int[] excludedTarget = null;

    /**
     * Both indicators are reset by setQuery and setTarget, and targetInit also by a change of init
     * mode; findNext restarts through findFirst while either is unset.
     */
    private final InitializationIndicator targetInit = new InitializationIndicator();
    private final InitializationIndicator queryInit = new InitializationIndicator();
    /**
     * 0 orders query atoms by connectivity and candidate counts, 1 keeps index order; see
     * makeOrder.
     */
    private int initMode = 0;
    /**
     * Extra atom conditions: a pair matches only if every comparator accepts it. The list is
     * rebuilt on each initSearch.
     */
    private final List<MolComparator> comparators = new ArrayList<MolComparator>();

    // query tables
    private int qn;
    private boolean[] qFolded;       // explicit H folded into the count of its neighbour
    private int[] qFoldedH;          // number of folded H per atom
    private boolean[] qSkip;         // excluded or folded: not matched as atoms
    private int[][] qNbr;            // matched neighbours
    private MolBond[][] qNbrBond;
    /**
     * Counts of matched query atoms and of bonds between them; full and duplicate search need the
     * same counts in the target.
     */
    private int qHeavyCount;
    private int qHeavyBonds;

    // target tables
    private int tn;
    private boolean[] tSkip;         // excluded target atoms
    private boolean[] tFolded;       // plain explicit H, left out in full modes
    private int[][] tNbr;
    private MolBond[][] tNbrBond;
    /**
     * For each target atom, its implicit H count plus its plain explicit H neighbours; those
     * hydrogens are counted whether or not they are folded.
     */
    private int[] tTotalH;
    private int tHeavyCount;
    private int tHeavyBonds;
    /**
     * Computed on first use and cleared by initTarget, so each target gets its own.
     */
    private int[] tFragIds;
    private int[][] tRingIdx;
    private int[] tSmallestRing;
    private IAtomContainer cdkTarget;  // the target for the SMARTS query strings
    /** The query strings of atoms and of bonds as CDK SMARTS queries; null if not SMARTS. */
    private final Map<String, IAtomContainer> atomQueries = new HashMap<String, IAtomContainer>();
    private final Map<String, IAtomContainer> bondQueries = new HashMap<String, IAtomContainer>();

    // matcher state
    private int[] order;
    private int[] core;              // query -> target
    private int[] tcore;             // target -> query
    private int[] qPre;              // pre-matched target of query atoms
    private int[] tPre;
    /**
     * Per query/target pair: 0 not yet computed, 1 match, 2 no match.
     */
    private byte[][] atomCache;
    /**
     * Candidate target atoms per depth of the order, with cpos holding the next one to try; both
     * persist between calls so that a search can resume.
     */
    private int[][] cands;
    private int[] cpos;
    private int depth;
    /**
     * False makes the next nextHit call start at depth 0; true makes it resume after the last
     * returned hit.
     */
    private boolean started;
    private boolean finished;
    /**
     * Sorted target-atom keys of returned hits, used when the search is not order sensitive.
     */
    private Set<String> seenHits;
    private int[] lastHit = null;

    public StructureSearch() {
        // The query side gets this same indicator object, so resets made here are seen through
        // sub.targetInit.
        sub.targetInit = targetInit;
    }

    @Override
    public void setQuery(Molecule mol) {
        setQuery(mol, null);
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        query = mol;
        excludedQuery = exclude;
        sub.setMolecule(mol);
        // Both indicators are reset and started is cleared, so the next findNext rebuilds the
        // tables through findFirst.
        queryInit.reset();
        targetInit.reset();
        started = false;
    }

    @Override
    public void setTarget(Molecule mol) {
        setTarget(mol, null);
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        target = mol;
        excludedTarget = exclude;
        // Only the target indicator is reset, but findNext still restarts through findFirst.
        targetInit.reset();
        started = false;
    }

    @Override
    public Molecule getQuery() {
        return query;
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    /**
     * Sets the order in which query atoms are matched: 0 starts at the query
     * atom with the fewest target candidates and goes on along the bonds,
     * 1 keeps the query atom order.
     * @param mode the init mode
     */
    public void setInitMode(int mode) {
        // Only a real change resets the indicator, which forces a restart under the new order.
        if (mode != initMode) {
            initMode = mode;
            targetInit.reset();
        }
    }

    /**
     * Adds an atom comparator for the current search (the user comparators of
     * the options are added by {@link #createMolComparators()}).
     * @param mc the comparator
     */
    public void addComparator(MolComparator mc) {
        comparators.add(mc);
    }

    /** Chooses the init modes; the default takes mode 0 for both sides. */
    protected void selectInitMode() {
        // This runs on every initSearch, so a mode set through setInitMode is overwritten at the
        // next search unless a subclass overrides this method.
        setInitMode(0);
        sub.setInitMode(0);
    }

    /** Adjusts the stereo model in the options; the default keeps it. */
    protected void selectStereoModel() {
    }

    /** Creates the comparators: the user's comparators of the options. */
    protected void createMolComparators() {
        // The list is cleared first, so comparators added through addComparator before the search
        // starts are replaced by the options' user comparators.
        comparators.clear();
        for (MolComparator mc : searchOptions.getUserComparators()) {
            addComparator(mc);
        }
    }

    /**
     * Prepares a new search: chooses the modes, builds the comparators and
     * the query and target tables.
     */
    protected void initSearch() throws SearchException {
        if (query == null) {
            throw new SearchException("No query is set.");
        }
        if (target == null) {
            throw new SearchException("No target is set.");
        }
        // Cleared so that a stop from an earlier search does not end this one.
        stopped = false;
        selectInitMode();
        selectStereoModel();
        createMolComparators();
        for (MolComparator mc : comparators) {
            mc.setQuery(query);
            mc.setTarget(target);
        }
        initQuery();
        initTarget();
        queryInit.setInitialized();
        targetInit.setInitialized();
        initPreMatches();
        // The cache must exist before makeOrder, which counts candidates through atomMatches, and
        // it needs qn and tn from both table builds.
        atomCache = new byte[qn][tn];
        order = makeOrder();
        core = new int[qn];
        Arrays.fill(core, -1);
        tcore = new int[tn];
        Arrays.fill(tcore, -1);
        cands = new int[order.length][];
        cpos = new int[order.length];
        seenHits = new HashSet<String>();
        started = false;
        finished = false;
        lastHit = null;
    }

    private int searchType() {
        int st = searchOptions.getSearchType();
        // Default and superstructure types are matched as plain substructure search.
        return (st == DEFAULT_SEARCHTYPE || st == SUPERSTRUCTURE) ? SUBSTRUCTURE : st;
    }

    private boolean isFullMode() {
        int st = searchType();
        return st == FULL || st == DUPLICATE;
    }

    /**
     * A plain H has no charge, isotope, radical or query properties and exactly one single bond to
     * a non-hydrogen, so H2 and bridging hydrogens stay ordinary atoms.
     */
    private static boolean isPlainH(MolAtom a) {
        if (a.getAtno() != 1 || a.getCharge() != 0 || a.getMassno() != 0
            || a.getRadicalCount() != 0 || a.getBondCount() != 1 || a.hasQProps()) {
            return false;
        }
        MolBond b = a.getBond(0);
        return b.getType() == MolBond.SINGLE && b.getOtherAtom(a).getAtno() != 1;
    }

    private void initQuery() {
        qn = query.getAtomCount();
        qFolded = new boolean[qn];
        qFoldedH = new int[qn];
        qSkip = new boolean[qn];
        if (excludedQuery != null) {
            for (int i : excludedQuery) {
                // Exclusion indexes out of range are ignored.
                if (i >= 0 && i < qn) {
                    qSkip[i] = true;
                }
            }
        }
        // Example: a query C with two plain H atoms, folding on, ends with qFoldedH 2 on C and
        // both H skipped.
        boolean fold = sub.getInitMode() == 0 || isFullMode();
        for (int i = 0; i < qn; i++) {
            MolAtom a = query.getAtom(i);
            if (fold && !qSkip[i] && isPlainH(a)) {
                int k = query.indexOf(a.getBond(0).getOtherAtom(a));
                // An H whose heavy neighbour is excluded is not folded and stays a matchable atom.
                if (k >= 0 && !qSkip[k]) {
                    qFolded[i] = true;
                    qSkip[i] = true;
                    qFoldedH[k]++;
                }
            }
        }
        qNbr = new int[qn][];
        qNbrBond = new MolBond[qn][];
        qHeavyCount = 0;
        qHeavyBonds = 0;
        for (int i = 0; i < qn; i++) {
            if (!qSkip[i]) {
                qHeavyCount++;
            }
            MolAtom a = query.getAtom(i);
            int[] nb = new int[a.getBondCount()];
            MolBond[] bb = new MolBond[nb.length];
            int c = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                int k = query.indexOf(b.getOtherAtom(a));
                // Bonds that touch a skipped atom are left out, so folded and excluded atoms have
                // no neighbours; k > i counts each bond once.
                if (k >= 0 && !qSkip[k] && !qSkip[i]) {
                    nb[c] = k;
                    bb[c++] = b;
                    if (k > i) {
                        qHeavyBonds++;
                    }
                }
            }
            qNbr[i] = Arrays.copyOf(nb, c);
            qNbrBond[i] = Arrays.copyOf(bb, c);
        }
    }

    private void initTarget() {
        tn = target.getAtomCount();
        tSkip = new boolean[tn];
        tFolded = new boolean[tn];
        if (excludedTarget != null) {
            for (int i : excludedTarget) {
                if (i >= 0 && i < tn) {
                    tSkip[i] = true;
                }
            }
        }
        tTotalH = new int[tn];
        // Target hydrogens are folded only in full and duplicate search. In the other modes they
        // remain matchable atoms but are still counted in the tTotalH of their neighbour.
        boolean fold = isFullMode();
        for (int i = 0; i < tn; i++) {
            MolAtom a = target.getAtom(i);
            // A negative implicit count is treated as zero.
            tTotalH[i] += Math.max(a.getImplicitHcount(), 0);
            if (isPlainH(a)) {
                int k = target.indexOf(a.getBond(0).getOtherAtom(a));
                if (k >= 0) {
                    tTotalH[k]++;
                    tFolded[i] = fold;
                }
            }
        }
        tNbr = new int[tn][];
        tNbrBond = new MolBond[tn][];
        tHeavyCount = 0;
        tHeavyBonds = 0;
        for (int i = 0; i < tn; i++) {
            if (!tFolded[i] && !tSkip[i]) {
                tHeavyCount++;
            }
            MolAtom a = target.getAtom(i);
            int[] nb = new int[a.getBondCount()];
            MolBond[] bb = new MolBond[nb.length];
            int c = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                int k = target.indexOf(b.getOtherAtom(a));
                // A bond is kept only when neither end is folded or excluded, so such atoms cannot
                // be reached as candidates through neighbours.
                if (k >= 0 && !tFolded[k] && !tFolded[i] && !tSkip[k] && !tSkip[i]) {
                    nb[c] = k;
                    bb[c++] = b;
                    if (k > i) {
                        tHeavyBonds++;
                    }
                }
            }
            tNbr[i] = Arrays.copyOf(nb, c);
            tNbrBond[i] = Arrays.copyOf(bb, c);
        }
        // These lazy tables belong to the previous target and are rebuilt on first use.
        tFragIds = null;
        tRingIdx = null;
        tSmallestRing = null;
        cdkTarget = null;
    }

    private void initPreMatches() {
        qPre = new int[qn];
        tPre = new int[tn];
        Arrays.fill(qPre, -1);
        Arrays.fill(tPre, -1);
        for (int i = 0; i < preMatchLength; i++) {
            int q = preMatchQueryAtoms[i];
            int t = preMatchTargetAtoms[i];
            // Pairs out of range are ignored; a later pair for the same atom overwrites an earlier
            // one.
            if (q >= 0 && q < qn && t >= 0 && t < tn) {
                qPre[q] = t;
                tPre[t] = q;
            }
        }
    }

    /** The matching order of the query atoms that are matched as atoms. */
    private int[] makeOrder() {
        int[] ord = new int[qHeavyCount];
        int c = 0;
        if (initMode == 1) {
            for (int i = 0; i < qn; i++) {
                if (!qSkip[i]) {
                    ord[c++] = i;
                }
            }
            return ord;
        }
        boolean[] done = new boolean[qn];
        int[] candCount = new int[qn];
        for (int i = 0; i < qn; i++) {
            if (qSkip[i]) {
                continue;
            }
            // A pre-matched atom counts as having 0 candidates, so it wins the candidate tie-break
            // among atoms with equal connectivity.
            if (qPre[i] >= 0) {
                candCount[i] = 0;
                continue;
            }
            for (int t = 0; t < tn; t++) {
                if (!tFolded[t] && atomMatches(i, t)) {
                    candCount[i]++;
                }
            }
        }
        while (c < ord.length) {
            int best = -1;
            int bestConn = -1;
            for (int i = 0; i < qn; i++) {
                if (qSkip[i] || done[i]) {
                    continue;
                }
                int conn = 0;
                for (int k : qNbr[i]) {
                    if (done[k]) {
                        conn++;
                    }
                }
                // Connected atoms beat unconnected ones, then more ordered neighbours wins, then
                // fewer candidates, then higher degree, and remaining ties keep the lower index.
                // Example: after atom 2 is ordered, its neighbour with 50 candidates comes before
                // an unconnected atom with 3.
                boolean better;
                if (best < 0) {
                    better = true;
                } else if ((conn > 0) != (bestConn > 0)) {
                    better = conn > 0;
                } else if (conn != bestConn && conn > 0) {
                    better = conn > bestConn;
                } else if (candCount[i] != candCount[best]) {
                    better = candCount[i] < candCount[best];
                } else {
                    better = qNbr[i].length > qNbr[best].length;
                }
                if (better) {
                    best = i;
                    bestConn = conn;
                }
            }
            done[best] = true;
            ord[c++] = best;
        }
        return ord;
    }

    @Override
    public boolean isMatching() throws SearchException {
        return findFirst() != null;
    }

    @Override
    public int[] findFirst() throws SearchException {
        initSearch();
        return nextHit();
    }

    @Override
    public int[] findNext() throws SearchException {
        // A query or target change since the last findFirst unsets an indicator, so the search
        // restarts instead of resuming on outdated tables.
        if (order == null || !targetInit.isInitialized() || !queryInit.isInitialized()) {
            return findFirst();
        }
        return nextHit();
    }

    private int[] nextHit() {
        // No matchable query atom (all skipped) or an empty target gives no hit, and the search
        // stays finished.
        if (finished || order.length == 0 || tn == 0) {
            finished = true;
            return null;
        }
        if (searchType() == FULL || searchType() == DUPLICATE) {
            // Quick reject: for example, a query with 6 matched atoms against a target with 7
            // gives null at once.
            if (qHeavyCount != tHeavyCount || qHeavyBonds != tHeavyBonds) {
                finished = true;
                return null;
            }
        }
        int n = order.length;
        if (!started) {
            started = true;
            depth = 0;
            cands[0] = candidates(0);
            cpos[0] = 0;
        } else {
            // Every depth was filled for the previous hit, so the deepest atom is unassigned and
            // its remaining candidates are tried next.
            depth = n - 1;
            unassign(order[depth]);
        }
        // Invariant: core and tcore hold the assignments of order[0..depth-1], and cpos[depth] is
        // the next candidate at this depth.
        while (depth >= 0) {
            if (stopped) {
                finished = true;
                return null;
            }
            int q = order[depth];
            boolean advanced = false;
            while (cpos[depth] < cands[depth].length) {
                // cpos moves past each tried candidate, so a backtrack to this depth continues
                // after it.
                int t = cands[depth][cpos[depth]++];
                if (feasible(q, t)) {
                    core[q] = t;
                    tcore[t] = q;
                    advanced = true;
                    break;
                }
            }
            if (!advanced) {
                // No candidate is left here: step back and free the previous level's atom so its
                // next candidate is tried.
                depth--;
                if (depth >= 0) {
                    unassign(order[depth]);
                }
                continue;
            }
            if (depth == n - 1) {
                int[] hit = completeHit();
                if (hit != null) {
                    lastHit = hit;
                    return hit.clone();
                }
                // A rejected complete match frees the last atom and tries its next candidate at
                // the same depth.
                unassign(q);
                continue;
            }
            depth++;
            // Candidates are taken only after the shallower assignments, because neighbour-based
            // lists depend on them.
            cands[depth] = candidates(depth);
            cpos[depth] = 0;
        }
        finished = true;
        return null;
    }

    private void unassign(int q) {
        int t = core[q];
        if (t >= 0) {
            tcore[t] = -1;
            core[q] = -1;
        }
    }

    private int[] candidates(int d) {
        int q = order[d];
        // A pre-matched atom has its one candidate. Otherwise the neighbours of the image of the
        // first mapped query neighbour are used (that array itself is returned, so it must not be
        // changed), and failing that, every non-folded target atom.
        if (qPre[q] >= 0) {
            return new int[] {qPre[q]};
        }
        for (int k : qNbr[q]) {
            if (core[k] >= 0) {
                return tNbr[core[k]];
            }
        }
        int[] all = new int[tn];
        int c = 0;
        for (int t = 0; t < tn; t++) {
            if (!tFolded[t]) {
                all[c++] = t;
            }
        }
        return Arrays.copyOf(all, c);
    }

    private boolean feasible(int q, int t) {
        // Used, excluded or folded target atoms are refused, and a pre-match pair must agree in
        // both directions.
        if (tcore[t] >= 0 || tSkip[t] || tFolded[t]) {
            return false;
        }
        if (tPre[t] >= 0 && tPre[t] != q) {
            return false;
        }
        if (qPre[q] >= 0 && qPre[q] != t) {
            return false;
        }
        // Full modes need equal degree; substructure needs at least the query degree. Example: a
        // query atom with 3 neighbours cannot map to a target atom with 2.
        if (isFullMode() ? tNbr[t].length != qNbr[q].length : tNbr[t].length < qNbr[q].length) {
            return false;
        }
        if (!atomMatches(q, t)) {
            return false;
        }
        // Every mapped query neighbour must have its image bonded to t by a matching bond.
        int mapped = 0;
        for (int j = 0; j < qNbr[q].length; j++) {
            int k = qNbr[q][j];
            if (core[k] < 0) {
                continue;
            }
            mapped++;
            MolBond tb = bondBetween(t, core[k]);
            if (tb == null || !bondMatches(qNbrBond[q][j], tb)) {
                return false;
            }
        }
        // In full modes the number of mapped target neighbours must equal the number of mapped
        // query neighbours, so the target has no extra bond between matched atoms.
        if (isFullMode()) {
            int used = 0;
            for (int k : tNbr[t]) {
                if (tcore[k] >= 0) {
                    used++;
                }
            }
            if (used != mapped) {
                return false;
            }
        }
        return true;
    }

    private MolBond bondBetween(int t1, int t2) {
        // Only the filtered neighbour lists are searched, so a bond to a folded or excluded atom
        // is never found.
        int[] nb = tNbr[t1];
        for (int j = 0; j < nb.length; j++) {
            if (nb[j] == t2) {
                return tNbrBond[t1][j];
            }
        }
        return null;
    }

    // ------------ atom conditions ------------

    private boolean atomMatches(int q, int t) {
        byte c = atomCache[q][t];
        // Comparators run only when the built-in conditions pass, and the combined result is
        // cached.
        if (c == 0) {
            boolean m = compareAtoms(q, t);
            if (m) {
                for (MolComparator mc : comparators) {
                    if (!mc.compareAtoms(q, t)) {
                        m = false;
                        break;
                    }
                }
            }
            atomCache[q][t] = (byte) (m ? 1 : 2);
            return m;
        }
        return c == 1;
    }

    private boolean compareAtoms(int q, int t) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        int st = searchType();
        boolean dupl = st == DUPLICATE;
        // Duplicate search always compares atom types exactly.
        if (!compareAtomTypes(qa, ta, dupl || searchOptions.isExactQueryAtomMatching())) {
            return false;
        }
        if (!compareProperty(qa.getCharge(), ta.getCharge(), searchOptions.getChargeMatching(), dupl)) {
            return false;
        }
        if (!compareProperty(qa.getMassno(), ta.getMassno(), searchOptions.getIsotopeMatching(), dupl)) {
            return false;
        }
        if (!compareProperty(qa.getRadicalCount(), ta.getRadicalCount(),
                             searchOptions.getRadicalMatching(), dupl)) {
            return false;
        }
        if (!compareHydrogens(q, qa, t)) {
            return false;
        }
        int arom = qa.getQueryAromaticity(); // SMARTS element symbols: 1 aromatic, 2 aliphatic
        if ((arom == 1 || arom == 2) && isAromatic(ta) != (arom == 1)) {
            return false;
        }
        // Each query string is parsed once and matched against the CDK copy of the target, whose
        // atom indexes follow the target's. A string that does not parse gives null and adds no
        // condition.
        IAtomContainer e = qa.getQuerystr() != null ? smarts(atomQueries, qa.getQuerystr(), true) : null;
        if (e != null && !((IQueryAtom) e.getAtom(0)).matches(cdkTarget().getAtom(t))) {
            return false;
        }
        return !qa.hasQProps() || compareQueryProperties(q, qa, t, ta);
    }

    /**
     * Charge, isotope or radical: by default a value set in the query must
     * be the same in the target; exact needs equal values (the default in
     * duplicate search); ignore skips the check.
     */
    private static boolean compareProperty(int qv, int tv, int mode, boolean dupl) {
        if (mode == MATCH_IGNORE) {
            return true;
        }
        // Example: by default a query charge of 0 matches any target charge and +1 needs +1; in
        // exact or duplicate mode 0 needs 0.
        if (mode == MATCH_EXACT || dupl) {
            return qv == tv;
        }
        return qv == 0 || qv == tv;
    }

    private boolean compareAtomTypes(MolAtom qa, MolAtom ta, boolean exact) {
        int qz = qa.getAtno();
        int tz = ta.getAtno();
        // Only atoms with atomic number at or above LIST (lists, pseudo atoms, R atoms and the
        // like) take this branch; two ordinary elements still go to the switch.
        if (exact && (qz >= MolAtom.LIST || tz >= MolAtom.LIST)) {
            if (qz != tz) {
                return false;
            }
            if (qz == MolAtom.LIST || qz == MolAtom.NOTLIST) {
                return sameList(qa.getList(), ta.getList());
            }
            if (qz == MolAtom.PSEUDO) {
                return equalsIgnoreCase(qa.getAliasstr(), ta.getAliasstr());
            }
            if (qz == MolAtom.RGROUP) {
                return qa.getRgroup() == ta.getRgroup();
            }
            return true;
        }
        switch (qz) {
            case MolAtom.ANY:
                // Any atom matches everything except hydrogen and lone pairs.
                return tz != 1 && tz != MolAtom.LP;
            case MolAtom.HETERO:
                // Hetero excludes H, C and every special atom type.
                return tz != 1 && tz != 6 && tz < MolAtom.LIST;
            case MolAtom.LIST:
                return contains(qa.getList(), tz);
            case MolAtom.NOTLIST:
                return tz < MolAtom.LIST && !contains(qa.getList(), tz);
            case MolAtom.RGROUP:
                // With undefined-R matching set to undefined R, an R atom matches only R atoms;
                // otherwise it matches anything but a lone pair.
                if (searchOptions.getUndefinedRAtom() == UNDEF_R_MATCHING_UNDEF_R) {
                    return tz == MolAtom.RGROUP;
                }
                return tz != MolAtom.LP;
            case MolAtom.PSEUDO:
                return tz == MolAtom.PSEUDO && equalsIgnoreCase(qa.getAliasstr(), ta.getAliasstr());
            default:
                return qz == tz;
        }
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static boolean contains(int[] list, int z) {
        if (list != null) {
            for (int x : list) {
                if (x == z) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sameList(int[] a, int[] b) {
        // The lists are compared as sorted copies, so order does not matter and null equals empty.
        int[] x = a == null ? new int[0] : a.clone();
        int[] y = b == null ? new int[0] : b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    /**
     * Hydrogens: explicit query hydrogens folded into the atom are minimum
     * counts; in duplicate search (and with implicit H matching "equal") the
     * total counts must be equal; with "ignore" nothing is checked.
     */
    private boolean compareHydrogens(int q, MolAtom qa, int t) {
        int mode = searchOptions.getImplicitHMatching();
        if (mode == IMPLICIT_H_MATCHING_IGNORE) {
            return true;
        }
        int qTotal = qFoldedH[q] + Math.max(qa.getImplicitHcount(), 0);
        // For special query atoms the implicit count is not used, only the folded hydrogens.
        if (qa.getAtno() >= MolAtom.LIST) {
            qTotal = qFoldedH[q];
        }
        // Under equal matching or duplicate search, a special query atom always passes.
        if (mode == IMPLICIT_H_MATCHING_EQUAL || searchType() == DUPLICATE) {
            return qa.getAtno() >= MolAtom.LIST || qTotal == tTotalH[t];
        }
        // Example: a query C with 1 folded H and implicit count 2 needs a target total of at least
        // 3 when enabled, exactly 3 when equal, and at least 1 by default.
        if (mode == IMPLICIT_H_MATCHING_ENABLED) {
            return tTotalH[t] >= qTotal;
        }
        return tTotalH[t] >= qFoldedH[q];
    }

    /** The query properties of SMARTS and query files. */
    private boolean compareQueryProperties(int q, MolAtom qa, int t, MolAtom ta) {
        for (String key : qa.getQPropNameSet()) {
            int v = qa.getQPropAsInt(key);
            // A property that gives -1 without being stored as an Integer is taken as non-numeric
            // and skipped.
            if (v == -1 && !(qa.getQProp(key) instanceof Integer)) {
                continue;
            }
            boolean ok;
            if (key.equals("H")) {
                ok = tTotalH[t] == v;
            } else if (key.equals("h")) {
                ok = Math.max(ta.getImplicitHcount(), 0) == v;
            } else if (key.equals("D")) {
                ok = ta.getBondCount() == v;
            } else if (key.equals("X")) {
                ok = ta.getBondCount() + Math.max(ta.getImplicitHcount(), 0) == v;
            } else if (key.equals("s")) {
                // For s and rb, -2 means the query atom's own count is the value to meet.
                int qs = v == -2 ? heavyDegree(query, qa) : v;
                ok = heavyDegree(target, ta) == qs;
            } else if (key.equals("R")) {
                ok = ringCount(t) == v;
            } else if (key.equals("r")) {
                // r0 means not in any ring; other values give the smallest ring size.
                ok = v == 0 ? ringCount(t) == 0 : smallestRing(t) == v;
            } else if (key.equals("rb")) {
                int qrb = v == -2 ? ringBondCount(query, qa) : v;
                ok = ringBondCount(target, ta) == qrb;
            } else if (key.equals("u")) {
                ok = isUnsaturated(ta) == (v != 0);
            } else if (key.equals("a")) {
                ok = isAromatic(ta) == (v != 0);
            } else {
                // Keys not listed here add no condition.
                ok = true;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int heavyDegree(Molecule m, MolAtom a) {
        // Counts bonds to non-hydrogen atoms, explicit hydrogens excluded.
        int c = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getAtno() != 1) {
                c++;
            }
        }
        return c;
    }

    private static int ringBondCount(Molecule m, MolAtom a) {
        int c = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            int bi = m.indexOf(a.getBond(j));
            if (bi >= 0 && m.isRingBond(bi)) {
                c++;
            }
        }
        return c;
    }

    private static boolean isUnsaturated(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            int bt = a.getBond(j).getType();
            if (bt == MolBond.DOUBLE || bt == MolBond.TRIPLE || bt == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAromatic(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private int ringCount(int t) {
        if (tRingIdx == null) {
            // The per-atom SSSR ring lists are fetched once per target; an atom with no entry is
            // in no ring.
            tRingIdx = target.getSSSRIdxesForAtoms();
        }
        return tRingIdx[t] == null ? 0 : tRingIdx[t].length;
    }

    private int smallestRing(int t) {
        if (tSmallestRing == null) {
            tSmallestRing = target.getSmallestRingSizeForIdx();
        }
        return tSmallestRing[t];
    }

    /** The CDK query of an atom's or a bond's query string, parsed once into the map. */
    private static IAtomContainer smarts(Map<String, IAtomContainer> parsed, String s, boolean atom) {
        // A failed parse is stored as null as well, so each string is parsed only once. A bond
        // string is placed between two any-atoms so that bond 0 of the parsed query is that bond.
        if (!parsed.containsKey(s)) {
            IAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
            // CDK drops '*' from an OR list ([#1,*] as [#1]): there it is given as "a,A"
            String smarts = atom ? ("[" + s + "]").replaceAll("(?<=[\\[;,])\\*(?=,)|(?<=,)\\*(?=[\\];,])", "a,A")
                    : "*" + s + "*";
            parsed.put(s, Smarts.parse(q, smarts) ? q : null);
        }
        return parsed.get(s);
    }

    /** The target as a CDK molecule: elements, H counts, charges, isotopes, bonds, aromaticity, rings. */
    private IAtomContainer cdkTarget() {
        // Built once per target; atom and bond indexes follow the target's. Bond types other than
        // single, double and triple get unset order, and an atom is flagged aromatic when it has
        // an aromatic bond.
        if (cdkTarget == null) {
            cdkTarget = SilentChemObjectBuilder.getInstance().newAtomContainer();
            for (int i = 0; i < tn; i++) {
                MolAtom a = target.getAtom(i);
                IAtom ca = cdkTarget.newAtom(a.getAtno(), Math.max(a.getImplicitHcount(), 0));
                ca.setFormalCharge(a.getCharge());
                ca.setMassNumber(a.getMassno() > 0 ? a.getMassno() : null);
                ca.setIsAromatic(isAromatic(a));
            }
            for (int i = 0; i < target.getBondCount(); i++) {
                MolBond b = target.getBond(i);
                int t = b.getType();
                IBond.Order o = t == MolBond.SINGLE ? IBond.Order.SINGLE : t == MolBond.DOUBLE ? IBond.Order.DOUBLE
                        : t == MolBond.TRIPLE ? IBond.Order.TRIPLE : IBond.Order.UNSET;
                cdkTarget.newBond(cdkTarget.getAtom(target.indexOf(b.getAtom1())),
                        cdkTarget.getAtom(target.indexOf(b.getAtom2())), o).setIsAromatic(t == MolBond.AROMATIC);
            }
            // Ring flags are set so that ring primitives in the query strings can be tested.
            Cycles.markRingAtomsAndBonds(cdkTarget);
        }
        return cdkTarget;
    }

    // ------------ bond conditions ------------

    private boolean bondMatches(MolBond qb, MolBond tb) {
        int qt = qb.getType();
        int tt = tb.getType();
        // Duplicate search and exact bond matching need identical types; otherwise the type table
        // or the vague level decides.
        if (searchType() == DUPLICATE || searchOptions.isExactBondMatching()) {
            if (qt != tt) {
                return false;
            }
        } else if (!areMatchingBondTypes(qt, tt) && !vagueMatch(qt, tt)) {
            return false;
        }
        // ring or chain: SMARTS "@"/"!@" or the topology flags (0x400 ring, 0x800 chain)
        String qs = qb.getQuerystr();
        int topo = qb.getFlags() & 0xc00;
        if ((qs != null && qs.indexOf('@') >= 0) || topo == 0x400 || topo == 0x800) {
            int bi = target.indexOf(tb);
            boolean ring = bi >= 0 && target.isRingBond(bi);
            // With a SMARTS string, "!@" asks for a chain bond and otherwise "@" asks for a ring
            // bond; without one, flag 0x400 asks for ring and 0x800 for chain.
            boolean wantRing = (qs != null && qs.indexOf('@') >= 0) ? qs.indexOf("!@") < 0 : topo == 0x400;
            if (ring != wantRing) {
                return false;
            }
        }
        IAtomContainer e = qs != null ? smarts(bondQueries, qs, false) : null;
        return e == null || ((IQueryBond) e.getBond(0)).matches(cdkTarget().getBond(target.indexOf(tb)));
    }

    private boolean vagueMatch(int qt, int tt) {
        int level = searchOptions.getVagueBondLevel();
        // Example: at level 1 a single query bond matches an aromatic target bond but not a double
        // one; at level 2 it matches both; at level 3 or more any types match.
        if (level >= 3) {
            return true;
        }
        boolean qo = qt == MolBond.SINGLE || qt == MolBond.DOUBLE || qt == MolBond.AROMATIC;
        boolean to = tt == MolBond.SINGLE || tt == MolBond.DOUBLE || tt == MolBond.AROMATIC;
        if (level >= 2) {
            return qo && to;
        }
        if (level == 1) {
            return qo && to && (qt == MolBond.AROMATIC || tt == MolBond.AROMATIC);
        }
        return false;
    }

    // ------------ complete hits ------------

    /**
     * Checks the conditions of a complete match and makes the hit; null if
     * the match is rejected.
     */
    private int[] completeHit() {
        // The fragment check comes first, then stereo; the hit is built only after both pass.
        if ((searchType() == FULL_FRAGMENT || searchOptions.isFullFragment()) && !coversFragments()) {
            return null;
        }
        if (!checkStereo(null)) {
            return null;
        }
        // Skipped query atoms start at -1; folded hydrogens are filled in by
        // assignFoldedHydrogens.
        int[] hit = new int[qn];
        Arrays.fill(hit, -1);
        for (int i = 0; i < qn; i++) {
            if (!qSkip[i]) {
                hit[i] = core[i];
            }
        }
        assignFoldedHydrogens(hit);
        if (!searchOptions.isOrderSensitiveSearch()) {
            // The key is made after the hydrogens are filled in, so it includes them. Example:
            // hits [3,5] and [5,3] give the same key [3, 5], and the second is rejected.
            int[] key = hitAtoms(hit);
            if (!seenHits.add(Arrays.toString(key))) {
                return null;
            }
        }
        return hit;
    }

    private static int[] hitAtoms(int[] hit) {
        int c = 0;
        int[] a = new int[hit.length];
        for (int h : hit) {
            if (h >= 0) {
                a[c++] = h;
            }
        }
        a = Arrays.copyOf(a, c);
        Arrays.sort(a);
        return a;
    }

    /** Folded query hydrogens get unused explicit hydrogens of the target. */
    private void assignFoldedHydrogens(int[] hit) {
        // Target atoms already in the hit are marked taken first, so a hydrogen is never used
        // twice.
        boolean[] taken = new boolean[tn];
        for (int h : hit) {
            if (h >= 0) {
                taken[h] = true;
            }
        }
        for (int i = 0; i < qn; i++) {
            if (!qFolded[i]) {
                continue;
            }
            MolAtom h = query.getAtom(i);
            int k = query.indexOf(h.getBond(0).getOtherAtom(h));
            int tk = hit[k];
            if (tk < 0) {
                continue;
            }
            MolAtom ta = target.getAtom(tk);
            for (int j = 0; j < ta.getBondCount(); j++) {
                int x = target.indexOf(ta.getBond(j).getOtherAtom(ta));
                // Each folded H takes the first free plain H next to its neighbour's image; when
                // none is left it stays -1.
                if (x >= 0 && !taken[x] && !tSkip[x] && isPlainH(target.getAtom(x))) {
                    hit[i] = x;
                    taken[x] = true;
                    break;
                }
            }
        }
    }

    private boolean coversFragments() {
        if (tFragIds == null) {
            tFragIds = target.getFragIds();
        }
        Set<Integer> touched = new HashSet<Integer>();
        for (int i = 0; i < qn; i++) {
            if (core[i] >= 0) {
                touched.add(tFragIds[core[i]]);
            }
        }
        for (int t = 0; t < tn; t++) {
            // A fragment that has a matched atom must have no unmatched atom other than plain
            // hydrogens; fragments without matched atoms are not checked.
            if (!tFolded[t] && tcore[t] < 0 && !isPlainH(target.getAtom(t))
                && touched.contains(tFragIds[t])) {
                return false;
            }
        }
        return true;
    }

    // ------------ stereo ------------

    private static final int VH = Integer.MAX_VALUE;

    /**
     * Checks the tetrahedral centers and the cis/trans double bonds of the
     * match. Specific search: stereo set in the query must be the same in
     * the target (with a query that is not absolute, relative configurations
     * are compared: every center the same or every center inverted); exact
     * search: the target must not have stereo where the query has none;
     * diastereomer search compares relative configurations.
     * @param directions if not null, filled with the direction of each
     * checked feature
     */
    private boolean checkStereo(Hashtable<Object, Boolean> directions) {
        int sst = searchOptions.getStereoSearchType();
        if (sst == STEREO_IGNORE) {
            return true;
        }
        boolean exact = searchOptions.isExactStereoMatching() || searchType() == DUPLICATE;
        // Relative comparison applies to diastereomer search, and to specific search unless the
        // query is absolute or the matching is exact.
        boolean relative = sst == STEREO_DIASTEREOMER
            || !(searchOptions.isQueryAbsoluteStereo() || query.isAbsStereo() || exact);
        Boolean direction = null;
        for (int q = 0; q < qn; q++) {
            int t = core[q];
            if (t < 0 || qSkip[q]) {
                continue;
            }
            int qp = parity(query, q);
            int tp = parity(target, t);
            boolean qDef = qp == PARITY_ODD || qp == PARITY_EVEN;
            boolean tDef = tp == PARITY_ODD || tp == PARITY_EVEN;
            // A query center without defined parity fails only in exact mode, and only when the
            // target center is defined.
            if (!qDef) {
                if (exact && tDef) {
                    return false;
                }
                continue;
            }
            if (!tDef) {
                return false;
            }
            int sign = permutationSign(q, t);
            // A center whose ligand mapping cannot be worked out is left unchecked.
            if (sign == 0) {
                continue;
            }
            // The configuration is the same when the parities agree and the permutation is even,
            // or when they differ and it is odd. Example: ODD against ODD with sign -1 gives
            // false.
            boolean same = (qp == tp) == (sign > 0);
            if (directions != null) {
                directions.put(Integer.valueOf(q), Boolean.valueOf(same));
            }
            if (relative) {
                // In relative mode the first defined center fixes the direction, and every later
                // center must agree with it.
                if (direction == null) {
                    direction = Boolean.valueOf(same);
                } else if (direction.booleanValue() != same) {
                    return false;
                }
            } else if (!same) {
                return false;
            }
        }
        return checkDoubleBonds(exact, directions);
    }

    private static int parity(Molecule m, int i) {
        try {
            // A failure to get the parity counts as undefined.
            return m.getParity(i) & PARITY_MASK;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Sign of the permutation taking the ligand order of the query atom
     * (ligands by index, hydrogen last), mapped to the target, to the ligand
     * order of the target atom; 0 if it cannot be told.
     */
    private int permutationSign(int q, int t) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        int[] ql = ligands(query, qa);
        int[] tl = ligands(target, ta);
        // Different totals of ligands plus implicit H cannot be compared.
        if (ql.length + Math.max(qa.getImplicitHcount(), 0) != tl.length + Math.max(ta.getImplicitHcount(), 0)) {
            return 0;
        }
        int[] qm = new int[4];
        int c = 0;
        for (int x : ql) {
            // Query ligands are taken in query index order and replaced by their target images;
            // folded or unmapped ligands become the virtual hydrogen VH.
            int y = core[x] >= 0 && !qFolded[x] ? core[x] : VH;
            qm[c++] = y;
        }
        // Implicit hydrogens pad the list with VH, to at most four entries.
        while (c < 4 && c < ql.length + Math.max(qa.getImplicitHcount(), 0)) {
            qm[c++] = VH;
        }
        qm = Arrays.copyOf(qm, c);
        int[] tm = new int[c];
        int d = 0;
        for (int x : tl) {
            if (d < c) {
                // Target ligands in target index order, with unmapped ones as VH; entries beyond c
                // are dropped.
                tm[d++] = tcore[x] >= 0 ? x : VH;
            }
        }
        while (d < c) {
            tm[d++] = VH;
        }
        int vh = 0;
        for (int x : qm) {
            if (x == VH) {
                vh++;
            }
        }
        int vt = 0;
        for (int x : tm) {
            if (x == VH) {
                vt++;
            }
        }
        // At most one VH is allowed, and both sides must have the same number of them.
        if (vh > 1 || vh != vt) {
            return 0;
        }
        // position of each target ligand in the query order
        int[] perm = new int[c];
        // Example: qm [5, 9, VH] and tm [9, 5, VH] give perm [1, 0, 2], one inversion, so the sign
        // is -1.
        for (int i = 0; i < c; i++) {
            perm[i] = -1;
            for (int j = 0; j < c; j++) {
                if (qm[j] == tm[i]) {
                    perm[i] = j;
                }
            }
            if (perm[i] < 0) {
                return 0;
            }
        }
        int inv = 0;
        for (int i = 0; i < c; i++) {
            for (int j = i + 1; j < c; j++) {
                if (perm[i] > perm[j]) {
                    inv++;
                }
            }
        }
        return inv % 2 == 0 ? 1 : -1;
    }

    private static int[] ligands(Molecule m, MolAtom a) {
        int[] l = new int[a.getBondCount()];
        for (int j = 0; j < l.length; j++) {
            l[j] = m.indexOf(a.getBond(j).getOtherAtom(a));
        }
        Arrays.sort(l);
        return l;
    }

    private boolean checkDoubleBonds(boolean exact, Hashtable<Object, Boolean> directions) {
        int mode = searchOptions.getDoubleBondStereoMatchingMode();
        // With matching mode none, double bond stereo is not checked.
        if (mode == DBS_NONE) {
            return true;
        }
        for (int i = 0; i < qn; i++) {
            if (core[i] < 0 || qSkip[i]) {
                continue;
            }
            for (int j = 0; j < qNbr[i].length; j++) {
                int k = qNbr[i][j];
                MolBond qb = qNbrBond[i][j];
                // Each double bond is visited once, from its lower-index end, and only when both
                // ends are mapped.
                if (k < i || core[k] < 0 || qb.getType() != MolBond.DOUBLE) {
                    continue;
                }
                // In marked mode, only double bonds with stereo flags set are checked.
                if (mode == DBS_MARKED && (qb.getFlags() & MolBond.STEREO2_MASK) == 0) {
                    continue;
                }
                int a2 = query.indexOf(qb.getAtom1());
                int a3 = query.indexOf(qb.getAtom2());
                // The reference ligands are the first mapped neighbours of each end; a bond
                // missing one is skipped.
                int a1 = otherLigand(a2, a3);
                int a4 = otherLigand(a3, a2);
                if (a1 < 0 || a4 < 0) {
                    continue;
                }
                int qct = stereo2(query, a1, a2, a3, a4);
                // The target value is read on the images of the same four atoms, so the two are
                // directly comparable.
                int tct = stereo2(target, core[a1], core[a2], core[a3], core[a4]);
                boolean qDef = qct == CIS || qct == TRANS;
                boolean tDef = tct == CIS || tct == TRANS;
                if (!qDef) {
                    if (exact && tDef) {
                        return false;
                    }
                    continue;
                }
                if (!tDef || qct != tct) {
                    return false;
                }
                if (directions != null) {
                    // Only bonds that pass are recorded, always as TRUE under the key "a2-a3".
                    directions.put(a2 + "-" + a3, Boolean.TRUE);
                }
            }
        }
        return true;
    }

    /** A matched heavy ligand of atom a other than b, -1 if none. */
    private int otherLigand(int a, int b) {
        // Returns the first match in qNbr order.
        for (int k : qNbr[a]) {
            if (k != b && core[k] >= 0) {
                return k;
            }
        }
        return -1;
    }

    private static int stereo2(Molecule m, int i1, int i2, int i3, int i4) {
        try {
            // A failure to read the value counts as undefined.
            return m.getStereo2(i1, i2, i3, i4) & CTUMASK;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    Hashtable getStereoMatchingDirections(int[] hit) {
        Hashtable<Object, Boolean> dirs = new Hashtable<Object, Boolean>();
        if (hit == null || core == null || hit.length != qn) {
            return dirs;
        }
        // core and tcore are swapped for the given hit and restored afterwards, so a search can
        // resume. checkStereo stops at its first failure, which can leave the table partial.
        int[] saveCore = core.clone();
        int[] saveT = tcore.clone();
        Arrays.fill(core, -1);
        Arrays.fill(tcore, -1);
        for (int i = 0; i < qn; i++) {
            if (!qSkip[i] && hit[i] >= 0 && hit[i] < tn) {
                core[i] = hit[i];
                tcore[hit[i]] = i;
            }
        }
        checkStereo(dirs);
        core = saveCore;
        tcore = saveT;
        return dirs;
    }

    /** @return the number of atoms of the query being matched */
    public int getAtomCountMatched() {
        // Counts every query atom, folded and excluded ones included.
        return query == null ? 0 : query.getAtomCount();
    }
}
