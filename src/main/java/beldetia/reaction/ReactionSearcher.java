/*
 * Finds where each reactant of a reaction (or each product, in reverse mode) matches its own
 * target molecule, and walks through every combination of those matches. setTargets prepares
 * per-query state and calls restart; each find call then moves to the next combination, keeping
 * the current match for each query in hd. When caching is on, matches already converted for a
 * target are kept on that molecule as a SearchData under a reaction- and side-specific key and
 * replayed before the MolSearch continues. Option changes go through updateSearchers into one
 * shared MolSearchOptions; reset, reached through setReaction and setReverse, discards the
 * searchers so they are rebuilt for the current side.
 */
package beldetia.reaction;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

class ReactionSearcher implements Serializable {

    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";

    /**
     * Start of the property key under which each target molecule holds its cached SearchData.
     */
    static String RID_PREFIX = "RXN_";
    private Reaction reaction = null;
    /**
     * Not serialized, so after deserialization it is null until find or getSearchers rebuilds it.
     */
    private transient MolSearch[] searchers = null;
    private MolSearchOptions searchOptions = null;
    private Molecule[] queries = null;
    private Molecule[] targets = null;
    private boolean[] qset = null;
    private boolean[] tset = null;
    private boolean[] restarting = null;
    /**
     * Per query: sd is the cached match list or null, hd the current match, and hitinds the
     * position of the next match to take from sd.
     */
    private SearchData[] sd = null;
    private HitData[] hd = null;
    private int[] hitinds = null;
    private boolean start = true;
    private boolean inited = false;
    /**
     * Per query, the target atoms already used by earlier matches when overlapping hits are
     * excluded.
     */
    private HashSet<MolAtom>[] excludeAtomSets = null;
    /**
     * One scratch array shared by every query and grown only when too small.
     */
    private int[] excludeAtomIndices = null;
    private ReactorOptions options;

    ReactionSearcher(Reaction reaction, ReactorOptions options) {
        setReaction(reaction);
        setOptions(options);
    }

    void setDoubleBondStereoMatchingMode(int ctmode) {
        searchOptions = getSearchOptions();
        searchOptions.setDoubleBondStereoMatchingMode(ctmode);
        updateSearchers();
    }

    void setOptions(ReactorOptions options) {
        this.options = options;
        updateSearchers();
    }

    private void reset() {
        inited = false;
        searchers = null;
        qset = null;
        tset = null;
        restarting = null;
    }

    void setSearchOptions(String optionString) {
        options.setSearchOptionsString(optionString);
        
        /*
        set the options based on the options strings,
        and that will update the seachers afterwards
        */
        searchOptions.setOptions(optionString);
        updateSearchers();
    }

    MolSearchOptions getSearchOptions() {
        if (searchOptions == null)
            searchOptions = getDefaultSearchOptions();

        return searchOptions;
    }

    private static MolSearchOptions getDefaultSearchOptions() {
        MolSearchOptions mso = new MolSearchOptions();
        mso.setHitIncludesRNodes(true);
        mso.setOrderSensitiveSearch(true);
        mso.setDoubleBondStereoMatchingMode(SearchConstants.DBS_ALL);
        mso.setMarkushEnabled(false);
        mso.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);

        return mso;
    }
    
    /**
     * in case of user changes any thing in the options
     * call this method to apply the chages
     * the actual MolSearch searchers are not recreated - just need to updated with the new MolSearchOptions
     */
    private void updateSearchers() {
        // Search attributes and the options string are applied again on every change, then pushed
        // into searchers that already exist instead of rebuilding them.
        searchOptions = ReactionUtil.setSearchAttributes(getSearchOptions(), options.getSearchAttributes());
        searchOptions.setOptions(options.getSearchOptionsString());
        if (searchers != null) {
            for (MolSearch searcher : searchers) {
                searcher.setSearchOptions(getSearchOptions());
            }
        }
    }

    private void setReaction(Reaction reaction) {
        this.reaction = reaction;
        reset();
    }

    void setReverse(boolean reverse) {
        // A real change of side discards the searchers and flags, so the next setTargets builds
        // queries from the other side.
        if (reverse != options.isReverse()) {
            options.setReverse(reverse);
            reset();
        }
    }

    boolean isReverse() {
        return options.isReverse();
    }

    HitData[] getHitData() {
        return hd;
    }

    void setTargets(Molecule[] targets) {
        this.targets = targets;
        if (!inited)
            init();

        // Clearing every tset flag makes the next find pass the new target to each searcher before
        // searching.
        Arrays.fill(tset, false);

        // One exclusion set per target is created, while restart(i) and find(i) use index i for
        // query and target alike.
        if (options.isExcludeOverlappingHits()) {
            excludeAtomSets = new HashSet[targets.length];
            for (int i = 0; i < targets.length; i++) {
                excludeAtomSets[i] = new HashSet<MolAtom>();
            }
        } else {
            excludeAtomSets = null;
            excludeAtomIndices = null;
        }

        restart();
    }

    private void init() {
        // Arrays are sized by the reaction's reactant or product count while the flags are sized
        // by the query array; hd starts with empty HitData so getHitData has entries before any
        // match.
        int n = options.isReverse() ? reaction.getProductCount() : reaction.getReactantCount();
        sd = new SearchData[n];
        hd = new HitData[n];
        hitinds = new int[n];

        for (int i = 0; i < n; i++)
            hd[i] = new HitData();

        initSearchers();
        qset = new boolean[queries.length];
        tset = new boolean[queries.length];
        restarting = new boolean[queries.length];
        inited = true;
    }

    private MolSearch[] initSearchers() {
        if (searchers == null) {
            // The query side is fixed here when searchers are built, which is why reset must drop
            // the searchers when the direction changes.
            queries = options.isReverse() ? reaction.getProducts() : reaction.getReactants();
            searchers = new MolSearch[queries.length];

            for (int i = 0; i < queries.length; i++) {
                searchers[i] = new MolSearch();
                searchers[i].setLicenseEnvironment(STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT);
                searchers[i].setStandardizer(null, true, true);
                searchers[i].setSearchOptions(getSearchOptions());
                searchers[i].setQuery(queries[i]);
            }
        }
        return searchers;
    }

    MolSearch[] getSearchers() {
        return initSearchers();
    }

    void restart() {
        start = true;

        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                String rid = getRID(i);

                // A cached SearchData is used only when its grinvCC equals the target's current
                // value; otherwise a new one is stored on the target, so a changed molecule starts
                // with no cached matches.
                if (options.isCached()) {
                    long grinvCC = targets[i].getGrinvCC();
                    sd[i] = (SearchData) targets[i].getPropertyObject(rid);

                    if (sd[i] == null || sd[i].getGrinvCC() != grinvCC) {
                        sd[i] = new SearchData(grinvCC);
                        targets[i].setPropertyObject(rid, sd[i]);
                    }
                }
            }
        }

        if (sd != null)
            for (int i = 0; i < sd.length; i++)
                restart(i);
    }

    /**
     * The restarting flag makes the next uncached search begin with findFirst, and the exclusion
     * set is cleared.
     */
    void restart(int i) {
        hitinds[i] = 0;
        restarting[i] = true;

        if (options.isExcludeOverlappingHits())
            excludeAtomSets[i].clear();
    }

    /**
     * Works like a counter: the first call takes the first match of every query, and later calls
     * advance the last query, restarting it and moving to the one before when it runs out; false
     * means every combination has been returned or a query has no match.
     */
    boolean find() throws SearchException {
        if (start) {
            for (int i = 0; i < sd.length; i++)
                if (!find(i))
                    return false;

            start = false;
            return true;
        }

        for (int i = sd.length - 1; i >= 0; i--) {
            if (find(i))
                return true;

            restart(i);
            // The restarted query takes its first match again before the loop tries to advance the
            // previous query.
            find(i);
        }

        return false;
    }

    private boolean find(int i) throws SearchException {
        int[] hit = null;

        if (sd[i] != null) {
            // Matches already cached are returned in order without searching.
            if (hitinds[i] < sd[i].size()) {
                hd[i] = sd[i].get(hitinds[i]);
                hitinds[i]++;
                return true;
            }

            // A complete cache means the search already ran to its end for this target, so no
            // search is needed.
            if (sd[i].isComplete()) {
                return false;
            }
        }

        if (searchers == null) {
            initSearchers();
        }

        if (!qset[i]) {
            searchers[i].setQuery(queries[i]);
            qset[i] = true;
        }
        if (!tset[i]) {
            searchers[i].setTarget(targets[i]);
            tset[i] = true;
        } else if (options.isExcludeOverlappingHits()) {
            searchers[i].setTarget(targets[i], getExcludeAtomIndices(i));
        }

        if (restarting[i]) {
            // With two cached matches, findFirst gives match 0 and two findNext calls land on
            // match 2, the first not yet cached.
            hit = searchers[i].findFirst();
            restarting[i] = false;
            // Hits already held in the cache were returned before, so the search moves past them.
            for (int k = 0; sd[i] != null && hit != null && k < sd[i].size(); k++)
                hit = searchers[i].findNext();
        } else {
            hit = searchers[i].findNext();
        }

        if (hit != null) {
            if (options.isExcludeOverlappingHits())
                exclude(i, hit);

            // The raw atom mapping is turned into HitData by the reaction, which needs the query
            // position and the direction.
            HitData hitData = reaction.convert(hit, i, options.isReverse());

            if (sd[i] != null) {
                sd[i].add(hitData);
            }

            hd[i] = hitData;
            hitinds[i]++;
            return true;
        }
        if (options.isExcludeOverlappingHits())
            excludeAtomSets[i].clear();

        // With a cache the closed SearchData is replayed from the start after restart; without one
        // the flag makes the next call search again from findFirst.
        if (sd[i] != null) {
            sd[i].close();
        } else
            restarting[i] = true;
        
        return false;
    }

    private void exclude(int i, int[] hit) {
        for (int j = 0; j < hit.length; j++) {
            if (hit[j] >= 0)
                excludeAtomSets[i].add(targets[i].getAtom(hit[j]));
        }
    }

    void exclude(int i, MolAtom a) {
        excludeAtomSets[i].add(a);
    }

    private int[] getExcludeAtomIndices(int i) {
        // Slots past the current set size keep -1 from the fill, since the shared array can be
        // longer than the set.
        if (excludeAtomIndices == null || excludeAtomIndices.length < excludeAtomSets[i].size())
            excludeAtomIndices = new int[excludeAtomSets[i].size()];

        Arrays.fill(excludeAtomIndices, -1);

        int j = 0;
        for (Iterator<MolAtom> it = excludeAtomSets[i].iterator(); it.hasNext();) {
            MolAtom atom = it.next();
            excludeAtomIndices[j++] = targets[i].indexOf(atom);
        }

        return excludeAtomIndices;
    }

    private String getRID(int i) {
        // For query 0 in forward mode the key ends in "(R,0)", so reactant-side and product-side
        // caches for the same reaction stay apart.
        String rp = options.isReverse() ? "P" : "R";
        return RID_PREFIX + reaction.getID() + "(" + rp + "," + i + ")";
    }
}
