package beldetia.sss.search;

import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Search with homology groups: pseudo atoms like "alkyl", "aryl" or
 * "halogen" that stand for a group of atoms of a kind (see
 * {@link HomologyMatcher}).
 * <ul>
 * <li>Query mode (<code>new HomologySGSearch(true)</code>): homology atoms
 * of the query match target substituents of their kind. The homology atom
 * is first matched to the atom the substituent is bound by; its group is
 * that atom and all atoms reached from it outside the hit, which must be
 * bound to the rest only through the bonds of the homology atom.
 * {@link #getGroupHit(int[])} gives these groups.</li>
 * <li>Markush mode (<code>new HomologySGSearch()</code>): homology atoms of
 * the target take query substituents of their kind. A query substituent
 * (the atoms beyond a chain bond) that is a group of the kind is contracted
 * into one atom matching the homology atom; all its query atoms hit the
 * homology atom.</li>
 * </ul>
 */
public class HomologySGSearch extends Search {
    private final boolean queryMode;
    private Molecule query = null;
    private Molecule target = null;
    private int[] excludedQuery = null;
    private int[] excludedTarget = null;

    private final StructureSearch engine = new StructureSearch();
    private boolean started = false;
    private Set<String> seen = new HashSet<String>();
    private Map<String, int[][]> groupHits = new HashMap<String, int[][]>();

    // homology atoms and their matchers
    private int[] homologyAtoms = new int[0];
    private HomologyMatcher[] matchers = new HomologyMatcher[0];

    // Markush mode: contraction candidates and the current choice of them
    private List<int[]> candAtoms;       // query atoms of the substituent
    private List<int[]> candAttach;      // {attach query atom, bond type}
    private List<String> candClass;
    /**
     * The empty subset comes first, so a plain search without contraction is tried before any
     * contraction.
     */
    private int[] subset;                // chosen candidates (indexes), grows like a counter
    private int[][] contractedMap;       // contracted query atom -> original query atoms
    private Molecule standardTarget;

    /** Markush mode: homology groups in the target. */
    public HomologySGSearch() {
        this(false);
    }

    /**
     * @param queryMode true: homology groups in the query; false: in the
     * target
     */
    public HomologySGSearch(boolean queryMode) {
        this.queryMode = queryMode;
    }

    @Override
    public void setQuery(Molecule mol) {
        setQuery(mol, null);
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        query = mol;
        excludedQuery = exclude;
        // Resetting started makes the next findNext begin a new search.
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
        // Resetting started makes the next findNext begin a new search.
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

    /** @return the molecule whose atoms go into homology groups */
    public Molecule getMatchedMolecule() {
        return queryMode ? target : query;
    }

    /** @return the molecule holding the homology atoms */
    public Molecule getHomologyMolecule() {
        return queryMode ? query : target;
    }

    /**
     * @param hgIdx index of a homology atom
     * @return the atom
     */
    public MolAtom getHomologyAtom(int hgIdx) {
        return getHomologyMolecule().getAtom(hgIdx);
    }

    /** @return the number of atoms of the matched molecule */
    public int getAtomCountMatched() {
        Molecule m = getMatchedMolecule();
        return m == null ? 0 : m.getAtomCount();
    }

    /**
     * @param atom atom index in the matched molecule
     * @param heavyOnly leave out hydrogens
     * @return the indexes of its neighbours
     */
    public int[] getNeighbours(int atom, boolean heavyOnly) {
        Molecule m = getMatchedMolecule();
        MolAtom a = m.getAtom(atom);
        int[] r = new int[a.getBondCount()];
        int c = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom o = a.getBond(j).getOtherAtom(a);
            // With heavyOnly, hydrogens (atomic number 1) are left out, and the array is trimmed
            // to the kept count.
            if (!heavyOnly || o.getAtno() != 1) {
                r[c++] = m.indexOf(o);
            }
        }
        return Arrays.copyOf(r, c);
    }

    @Override
    public boolean isMatching() throws SearchException {
        return findFirst() != null;
    }

    @Override
    public int[] findFirst() throws SearchException {
        if (query == null || target == null) {
            throw new SearchException("Query and target must be set.");
        }
        stopped = false;
        // The duplicate and group-hit records are renewed for each search, so hits from an earlier
        // search are not suppressed.
        seen = new HashSet<String>();
        groupHits = new HashMap<String, int[][]>();
        findHomologyAtoms();
        if (queryMode) {
            // The query is cloned so the caller's molecule is not changed. Homology atoms become
            // ANY so the engine pairs each with any target atom; the group around that atom is
            // checked afterwards.
            Molecule mq = query.cloneMolecule();
            for (int h : homologyAtoms) {
                mq.getAtom(h).setAtno(MolAtom.ANY);
            }
            // The query is not renumbered, so no query index map is needed.
            prepare(mq, excludedQuery, target, excludedTarget, null);
            started = true;
            return next(engine.findFirst());
        }
        initCandidates();
        subset = new int[0];
        started = true;
        return nextMarkush(true);
    }

    @Override
    public int[] findNext() throws SearchException {
        if (!started) {
            return findFirst();
        }
        return queryMode ? next(engine.findNext()) : nextMarkush(false);
    }

    private void findHomologyAtoms() {
        Molecule hm = getHomologyMolecule();
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < hm.getAtomCount(); i++) {
            MolAtom a = hm.getAtom(i);
            if (a.getAtno() == MolAtom.PSEUDO && HomologyMatcher.standardName(a.getAliasstr()) != null) {
                l.add(i);
            }
        }
        homologyAtoms = new int[l.size()];
        matchers = new HomologyMatcher[l.size()];
        for (int k = 0; k < homologyAtoms.length; k++) {
            homologyAtoms[k] = l.get(k);
            matchers[k] = HomologyMatcher.create(homologyAtoms[k], this);
        }
    }

    /**
     * @param qMap original query atom index to the index in q (-1: none),
     * null if they are the same
     */
    private void prepare(Molecule q, int[] exQ, Molecule t, int[] exT, int[] qMap) {
        engine.setSearchOptions(searchOptions);
        engine.setQuery(q, exQ);
        engine.setTarget(t, exT);
        engine.clearMatch();
        for (int i = 0; i < preMatchLength; i++) {
            int qa = qMap == null ? preMatchQueryAtoms[i] : qMap[preMatchQueryAtoms[i]];
            if (qa >= 0) {
                engine.addMatch(qa, preMatchTargetAtoms[i]);
            }
        }
    }

    // ------------ query mode ------------

    private int[] next(int[] hit) throws SearchException {
        while (hit != null && !stopped) {
            int[][] groups = groupsOf(hit);
            if (groups != null) {
                String key = Arrays.deepToString(sortedGroups(groups));
                // Hits whose groups hold the same atom sets are reported once, unless the search
                // is order sensitive. For example, two hits that only swap the atoms inside one
                // group give the same key.
                if (searchOptions.isOrderSensitiveSearch() || seen.add(key)) {
                    // Stored under the hit's text form, so getGroupHit finds it for any array with
                    // equal values.
                    groupHits.put(Arrays.toString(hit), groups);
                    // A copy is returned, so changes by the caller cannot reach the stored hit.
                    return hit.clone();
                }
            }
            hit = engine.findNext();
        }
        return null;
    }

    private static int[][] sortedGroups(int[][] g) {
        int[][] s = new int[g.length][];
        for (int i = 0; i < g.length; i++) {
            s[i] = g[i].clone();
            Arrays.sort(s[i]);
        }
        return s;
    }

    /** The group hit of a hit, null if a homology group is not valid. */
    private int[][] groupsOf(int[] hit) {
        int[][] groups = SearchUtil.convertToGroupHit(hit);
        // All hit atoms start as used. Group atoms are added later, so one homology group cannot
        // take another's atoms.
        boolean[] used = new boolean[target.getAtomCount()];
        for (int t : hit) {
            if (t >= 0) {
                used[t] = true;
            }
        }
        for (int k = 0; k < homologyAtoms.length; k++) {
            int h = homologyAtoms[k];
            int a = hit[h];
            // The target images of the homology atom's query neighbours are the only hit atoms a
            // group may bind to.
            Set<Integer> allowed = new HashSet<Integer>();
            MolAtom ha = query.getAtom(h);
            for (int j = 0; j < ha.getBondCount(); j++) {
                int qn = query.indexOf(ha.getBond(j).getOtherAtom(ha));
                if (qn >= 0 && hit[qn] >= 0) {
                    allowed.add(hit[qn]);
                }
            }
            List<Integer> group = new ArrayList<Integer>();
            group.add(a);
            boolean[] inGroup = new boolean[used.length];
            inGroup[a] = true;
            for (int p = 0; p < group.size(); p++) {
                int g = group.get(p);
                MolAtom ga = target.getAtom(g);
                for (int j = 0; j < ga.getBondCount(); j++) {
                    MolAtom o = ga.getBond(j).getOtherAtom(ga);
                    int x = target.indexOf(o);
                    // Hydrogens and atoms already in the group are not followed.
                    if (x < 0 || inGroup[x] || o.getAtno() == 1) {
                        continue;
                    }
                    if (used[x]) {
                        // Reaching a hit atom other than from the root, or one that is not an
                        // allowed neighbour, means the group is bound to the rest by other bonds.
                        // The hit is then rejected.
                        if (g != a || !allowed.contains(x)) {
                            return null;
                        }
                        continue;
                    }
                    inGroup[x] = true;
                    group.add(x);
                }
            }
            int[] ga = new int[group.size()];
            for (int i = 0; i < ga.length; i++) {
                ga[i] = group.get(i);
            }
            if (!matchers[k].acceptsGroup(ga)) {
                return null;
            }
            for (int x : ga) {
                used[x] = true;
            }
            // The homology atom's entry is replaced by its whole group.
            groups[h] = ga;
        }
        return groups;
    }

    @Override
    public int[][] getGroupHit(int[] hit) {
        return hit == null ? null : groupHits.get(Arrays.toString(hit));
    }

    // ------------ Markush mode ------------

    /** Query substituents that are groups of a homology class of the target. */
    private void initCandidates() {
        candAtoms = new ArrayList<int[]>();
        candAttach = new ArrayList<int[]>();
        candClass = new ArrayList<String>();
        // Target aliases are replaced by the standard names, so the pseudo atoms built by
        // contraction, named by class, can match them.
        standardTarget = target.cloneMolecule();
        for (int h : homologyAtoms) {
            MolAtom a = standardTarget.getAtom(h);
            a.setAliasstr(HomologyMatcher.standardName(a.getAliasstr()));
        }
        for (int b = 0; b < query.getBondCount(); b++) {
            // Cutting a ring bond does not separate a substituent, so ring bonds are skipped.
            if (query.isRingBond(b)) {
                continue;
            }
            MolBond bond = query.getBond(b);
            int i1 = query.indexOf(bond.getAtom1());
            int i2 = query.indexOf(bond.getAtom2());
            // Both ends of the bond are tried, so either side can be the substituent.
            for (int side = 0; side < 2; side++) {
                int u = side == 0 ? i1 : i2;
                int v = side == 0 ? i2 : i1;
                int[] s = sideOf(u, v);
                // Each homology class is added once per side, even if several target atoms share
                // it.
                Set<String> done = new HashSet<String>();
                for (HomologyMatcher m : matchers) {
                    if (done.add(m.getHomology()) && m.acceptsGroup(s)) {
                        candAtoms.add(s);
                        candAttach.add(new int[] {u, bond.getType()});
                        candClass.add(m.getHomology());
                    }
                }
            }
        }
    }

    /** Heavy atoms reached from v without passing u. */
    private int[] sideOf(int u, int v) {
        boolean[] in = new boolean[query.getAtomCount()];
        // Marking u keeps the walk from passing the bond back into the rest of the query.
        in[u] = true;
        in[v] = true;
        List<Integer> l = new ArrayList<Integer>();
        l.add(v);
        for (int p = 0; p < l.size(); p++) {
            MolAtom a = query.getAtom(l.get(p));
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom o = a.getBond(j).getOtherAtom(a);
                int x = query.indexOf(o);
                if (x >= 0 && !in[x] && o.getAtno() != 1) {
                    in[x] = true;
                    l.add(x);
                }
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        // Sorted, so equal substituents compare equal whatever the walk order.
        Arrays.sort(r);
        return r;
    }

    private int[] nextMarkush(boolean first) throws SearchException {
        boolean fresh = first;
        while (!stopped) {
            int[] hit;
            if (fresh) {
                // A null subset means every subset has been tried.
                if (subset == null) {
                    return null;
                }
                // Overlapping subsets are skipped without running a search.
                if (!validSubset(subset)) {
                    subset = nextSubset(subset);
                    continue;
                }
                prepareContracted(subset);
                hit = engine.findFirst();
                fresh = false;
            } else {
                hit = engine.findNext();
            }
            if (hit == null) {
                subset = nextSubset(subset);
                fresh = true;
                continue;
            }
            int[] h = new int[query.getAtomCount()];
            Arrays.fill(h, -1);
            for (int i = 0; i < hit.length; i++) {
                // The contracted hit is spread back: every original query atom of a substituent
                // hits the target homology atom of its pseudo atom.
                for (int q : contractedMap[i]) {
                    h[q] = hit[i];
                }
            }
            // The key is sorted unless the search is order sensitive, so the same target atoms
            // found through different subsets are reported once.
            int[] key = h.clone();
            if (!searchOptions.isOrderSensitiveSearch()) {
                Arrays.sort(key);
            }
            if (!seen.add(Arrays.toString(key))) {
                continue;
            }
            groupHits.put(Arrays.toString(h), SearchUtil.convertToGroupHit(h));
            return h.clone();
        }
        return null;
    }

    /** Next candidate subset: sizes 0, 1, 2, ... up to the number of homology atoms. */
    private int[] nextSubset(int[] s) {
        int n = candAtoms.size();
        int k = s.length;
        int[] r = s.clone();
        // This is the next combination in lexicographic order. For example, with n=3 and k=2 the
        // order is {0,1}, {0,2}, {1,2}, then size 3 {0,1,2}.
        for (int i = k - 1; i >= 0; i--) {
            if (r[i] < n - k + i) {
                r[i]++;
                for (int j = i + 1; j < k; j++) {
                    r[j] = r[j - 1] + 1;
                }
                return r;
            }
        }
        k++;
        // Each contracted substituent needs its own target homology atom, so the size is capped by
        // their count.
        if (k > Math.min(n, homologyAtoms.length)) {
            return null;
        }
        r = new int[k];
        for (int i = 0; i < k; i++) {
            r[i] = i;
        }
        return r;
    }

    /** The substituents of a subset must not overlap nor hold another's attach atom. */
    private boolean validSubset(int[] s) {
        boolean[] taken = new boolean[query.getAtomCount()];
        for (int c : s) {
            for (int a : candAtoms.get(c)) {
                if (taken[a]) {
                    return false;
                }
                taken[a] = true;
            }
        }
        for (int c : s) {
            // An attach atom inside another chosen substituent would be contracted away, leaving
            // its chain bond without an end.
            if (taken[candAttach.get(c)[0]]) {
                return false;
            }
        }
        return true;
    }

    private void prepareContracted(int[] s) {
        int qn = query.getAtomCount();
        int[] contractedTo = new int[qn];
        Arrays.fill(contractedTo, -1);
        List<List<Integer>> members = new ArrayList<List<Integer>>();
        for (int k = 0; k < s.length; k++) {
            members.add(new ArrayList<Integer>());
            for (int a : candAtoms.get(s[k])) {
                contractedTo[a] = k;
                members.get(k).add(a);
            }
        }
        // explicit hydrogens go with their contracted neighbour
        for (int i = 0; i < qn; i++) {
            MolAtom a = query.getAtom(i);
            // An explicit hydrogen bound to a contracted atom is contracted with it, so no
            // hydrogen is left without its neighbour.
            if (a.getAtno() == 1 && a.getBondCount() == 1) {
                int o = query.indexOf(a.getBond(0).getOtherAtom(a));
                if (o >= 0 && contractedTo[o] >= 0) {
                    contractedTo[i] = contractedTo[o];
                    members.get(contractedTo[o]).add(i);
                }
            }
        }
        Molecule c = new Molecule();
        MolAtom[] copy = new MolAtom[qn];
        List<int[]> map = new ArrayList<int[]>();
        for (int i = 0; i < qn; i++) {
            if (contractedTo[i] < 0) {
                // Uncontracted atoms are added first in query order and the pseudo atoms after
                // them, so the positions in map are the atom indexes of c.
                copy[i] = (MolAtom) query.getAtom(i).clone();
                c.add(copy[i]);
                map.add(new int[] {i});
            }
        }
        for (int b = 0; b < query.getBondCount(); b++) {
            MolBond bond = query.getBond(b);
            MolAtom a1 = copy[query.indexOf(bond.getAtom1())];
            MolAtom a2 = copy[query.indexOf(bond.getAtom2())];
            // Bonds with a contracted end are dropped. Each chain bond is rebuilt below to the
            // pseudo atom with the same bond type.
            if (a1 != null && a2 != null) {
                c.add(bond.cloneBond(a1, a2));
            }
        }
        for (int k = 0; k < s.length; k++) {
            MolAtom p = new MolAtom(MolAtom.PSEUDO);
            p.setAliasstr(candClass.get(s[k]));
            c.add(p);
            int[] att = candAttach.get(s[k]);
            // The attach atom is never contracted (see validSubset), so its copy exists.
            c.add(new MolBond(copy[att[0]], p, att[1]));
            int[] mem = new int[members.get(k).size()];
            for (int j = 0; j < mem.length; j++) {
                mem[j] = members.get(k).get(j);
            }
            map.add(mem);
        }
        contractedMap = map.toArray(new int[map.size()][]);
        int[] exQ = null;
        if (excludedQuery != null) {
            List<Integer> ex = new ArrayList<Integer>();
            for (int i = 0; i < contractedMap.length; i++) {
                for (int e : excludedQuery) {
                    // Only exclusions of atoms that are kept carry over. Excluded atoms inside a
                    // substituent drop out.
                    if (contractedMap[i].length == 1 && contractedMap[i][0] == e) {
                        ex.add(i);
                    }
                }
            }
            exQ = new int[ex.size()];
            for (int i = 0; i < exQ.length; i++) {
                exQ[i] = ex.get(i);
            }
        }
        int[] qMap = new int[qn];
        Arrays.fill(qMap, -1);
        for (int i = 0; i < contractedMap.length; i++) {
            // Pre-matched atoms that were contracted stay -1 and are skipped in prepare.
            if (contractedMap[i].length == 1 && contractedTo[contractedMap[i][0]] < 0) {
                qMap[contractedMap[i][0]] = i;
            }
        }
        prepare(c, exQ, standardTarget, excludedTarget, qMap);
    }

    @Override
    protected int getDefaultUndefinedRAtom() {
        return UNDEF_R_MATCHING_GROUP;
    }

    @Override
    public void stop() {
        // The inner engine is stopped too, so a search running inside it ends.
        super.stop();
        engine.stop();
    }
}
