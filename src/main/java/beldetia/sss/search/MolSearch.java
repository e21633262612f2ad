package beldetia.sss.search;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.ratom.GroupHitHandler;
import beldetia.sss.search.ratom.QueryModifier;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.Dumper;
import beldetia.util.MolHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Substructure searcher class.
 */
public class MolSearch extends Search implements Licensable {

    private static final int UKNOWN_SEARCH_MODE = 0;
    private static final int SUBSTRUCTURE_SEARCH_MODE = 1;
    private static final int RGROUP_SEARCH_MODE = 2;
    private static final int REACTION_SEARCH_MODE = 3;
    private static final int MARKUSH_SEARCH_MODE = 4;
    private static final int MARKUSH_DUPLICATE_SEARCH_MODE = 5;
    private static final int MARKUSH_HOMOLOGY_SEARCH_MODE = 6;
    private static final int HOMOLOGY_QUERY_SEARCH_MODE = 7;

    /**
     * The unknown mode makes initSearch return false until selectSearchMode picks a real mode.
     */
    private int searchMode = UKNOWN_SEARCH_MODE;
    /**
     * initSearch rebuilds only the parts whose flag is false. Every setter that makes a part stale
     * clears its flag.
     */
    private boolean queryInitialized = false;
    private boolean targetInitialized = false;
    private boolean parametersInitialized = false;
    private boolean searcherInitialized = false;

    // These are the optionally standardized molecules
    private Molecule target;
    private Molecule query;
    /**
     * An empty string means there is no string query. A non-empty one is parsed again whenever the
     * options are dirty.
     */
    private String queryAsString = ""; //setQuery(String) also

    private int[] excludedTargetAtoms;
    private int[] excludedQueryAtoms;
    
    private RgSearch rgsearch;
    private ReactionSearch reactionsearch;
    private StructureSearch structuresearch;
    private MarkushSGSearch markushSearch = null;
    private StructureSearch markushPerfectSearch = null;
    private HomologySGSearch markushHomologySearch = null;

    private Search searcher;

    private boolean prevSuperstructureSearch = false;

    private QueryModifier queryModifier = new QueryModifier();
    protected GroupHitHandler groupHitHandler = null;
    private Stack<int[][]> groupHitStack = null;
    protected int[][] groupHit = null;

    private String filteringExpression = null;
    private SearchContext filteringContext = null;
    private ChemJEP filteringJEP = null;
    private Evaluator filteringEvaluator = null;
    private int filteringLevel = 0; //0: no query, no target; 1: has target;
                                    //2: has target & query; 3: has target & query, expression needs the hit too
    private boolean filteringOK = true;
    private boolean filterInitialized = false;
    
    private MolEnumerator molEnum = null;
    private Molecule nextQuery = null;
    private Standardizer standardizer = null;
    private File evaluatorConfig = null;
    protected boolean isQueryStandardizable = false;
    protected boolean isTargetStandardizable = false;
    /**
     * Markush duplicate mode is chosen only while this is true.
     */
    protected boolean isOrigTargetMayBeMarkush = true;
    private Molecule unStandardizedTarget = null;
    private boolean isQueryEnumerable = false;

    /**
     * Set true by every new query or target, so that findNext starts a new search through
     * findFirst.
     */
    private boolean findFirstState = true;

    private String licenseEnvironment = "";
    private boolean isQueryInString = false;
    
    private static final Logger logger = Logger.getLogger(MolSearch.class.getName());

    private TautomerizationPlugin tautomerizationPlugin = null;
    private boolean isTautomerDuplicateFiltering = false;
    private Molecule enumQuery;

    
    /* SUBSEARCHER DRIVER METHODS */

    /**
     * Sets the molecule which will be searched for the query structure. Resets
     * the option used only for the previous molecule. The {@link MolSearchOptions}
     * allow the user to set options which persist of setting a new molecule.
     *@param mol the molecule to search in
     */
    @Override
    public void setTarget(Molecule mol) {
        if (mol == null) {
            // A null target is passed straight to the sub-searcher. In superstructure mode the
            // roles are swapped, so it goes in as the query.
            unStandardizedTarget = mol;
            target = mol;
            if (searcher!=null) {
                if (searchOptions.isSuperstructureSearch()) {
                    searcher.setQuery(mol);
                } else {
                    searcher.setTarget(mol);
                }
            }
        } else {
            unStandardizedTarget = mol.getSimplifiedMolecule();
            // The standardized target is built later in initSearch, and until then getMolecule
            // returns null.
            target = null;
        }
        // Pre-matched atom pairs refer to the old target, so they are dropped. The override also
        // forces the parameters to be sent again.
        clearMatch();
        excludedTargetAtoms = null;
        targetInitialized = false;
        if (groupHitStack != null) {
            groupHitStack.clear();
        }
        findFirstState = true;
    }

    /**
     * Sets the molecule which will be searched for the query structure.
     * Resets the option used only for the previous molecule. The 
     * {@link MolSearchOptions} allow the user to set options which persist
     * of setting a new molecule.
     * <p>One can prohibit to use any of the atoms of the target molecule in 
     * the matching structure: those atoms' indexes are given as parameters.
     * This type of matching is called the <i>fragment at a time</i> search.
     *@param mol the molecule to search in
     *@param exclude the indexes of those atoms which cannot be used in a
     * hitting structure
     */
    @Override
    public void setTarget(Molecule mol, int exclude[]) {
        this.setTarget(mol);
        // The exclusion list is set after setTarget, because setTarget clears it.
        excludedTargetAtoms = exclude;
    }

    public void setMolecule(Molecule mol) {
        this.setTarget(mol);
    }

    /**
     * @return the molecule being searched
     */
    @Override
    public Molecule getTarget() {
        // This returns the target as given (simplified). getMolecule returns the standardized form
        // that is actually searched.
        return unStandardizedTarget;
    }

    public Molecule getMolecule() {
        return target;
    }

    /**
     * Sets the structure that will be searched in the target. Resets the option
     * used only for the previous query.
     *@param mol the query atom - bond structure to look for
     */
    @Override
    public void setQuery(Molecule mol) {
        checkLicense();
        // A simplified form of the query is kept, not the caller's object.
        query = mol.getSimplifiedMolecule();
        isQueryInString = false;
        resetPreconditions();
    }

    protected boolean keepGroupOrder() {
        return false;
    }

    private void resetPreconditions() {
        clearMatch();
        excludedQueryAtoms = null;
        queryInitialized = false;
        if (groupHitStack != null) {
            groupHitStack.clear();
        }
        findFirstState = true;
    }

    /**
     * Sets the structure that will be searched in the target. Resets the
     * option used only for the previous query.
     * <p>One can prohibit to use any of the atoms of the query molecule in
     * the matching sub-structure: those atoms' indexes are given as
     * parameters. This type of matching is called the <i>fragment at a time</i>
     * search.
     *@param mol the query atom - bond structure to look for
     *@param exclude the indexes of those atoms which cannot be used in a
     * hitting sub-structure
     */
    @Override
    public void setQuery(Molecule mol, int exclude[]) {
        this.setQuery(mol);
        // The exclusion list is set after setQuery, because resetPreconditions clears it.
        excludedQueryAtoms = exclude;
    }

    /**
     * @return the query molecule used for the search
     */
    @Override
    public Molecule getQuery() {
        return query;
    }

    /**
     * Sets the query structure in a string notation. The string is converted
     * to a molecule when the search is initialized.
     *@param queryString query the atom - bond structure to look for
     */
    public void setQuery(String queryString) {
        queryAsString = queryString;
        // The string is parsed in initSearch, as SMARTS or not depending on the search type and
        // mode.
        isQueryInString = true;
        resetPreconditions();
    }

    public Molecule getQueryStructure() {
        return this.getQuery();
    }

    public void setQueryStructure(Molecule mol) {
        this.setQuery(mol);
    }

    /**
     * Sets the Molecule standardizer object for the MolSearch.
     *@param st the standardizer used by the MolSearch
     *@param bq the standardization of the query flag
     *@param bt the standardization of the target flag
     *see beldetia.reaction.Standardizer
     */
    public void setStandardizer(Standardizer st, boolean bq, boolean bt) {
        standardizer = st;
        isQueryStandardizable = bq;
        isTargetStandardizable = bt;
    }

    /**
     * Sets the configuration file and the standardizer of the filter.
     * Query and target standardization are switched off.
     *@param config the configuration file of the filter
     *@param st the standardizer object used by filter
     */
    public void setFilterConfig(File config, Standardizer st)
            throws SearchException {
        this.setStandardizer(st, false, false);
        this.setFilterConfig(config);
    }

    /**
     * Sets the configuration file of the filter. It is used when the filter
     * is compiled.
     *@param config the configuration file of the filter
     */
    public void setFilterConfig(File config) throws SearchException {
        evaluatorConfig = config;
    }

    public void setFilter(String filteringExpression) throws SearchException {
        this.filteringExpression = filteringExpression;
        filteringLevel = 0;
        filteringContext = null;
        filteringJEP = null;
        filterInitialized = false;
    }

    public String getFilter() {
        return filteringExpression;
    }

    public void setHitIncludesRNodes(boolean value) {
        if (searchOptions.isHitIncludesRNodes() != value) {
            searchOptions.setHitIncludesRNodes(value);
            // The sub-searcher must receive the options again for this setting to take effect.
            parametersInitialized = false;
        }
    }

    public void setSearchOptions(MolSearchOptions options) {
        // The check runs before the copy, because after the copy both sides would always agree.
        if (options.isHitIncludesRNodes() != 
            searchOptions.isHitIncludesRNodes()) {
            parametersInitialized = false;
        }
        options.clonecopy(searchOptions);
    }
    
    /**
     * Returns the query being matched. In query enumeration mode, the exact
     * matching enumerated query is returned. In superstructure mode, it is 
     * the query structure.
     *@return the matching query
     */
    @Override
    public Molecule getMatchingQuery() {
        if(searchOptions.isSuperstructureSearch()) {
            return query;
        }
        return nextQuery!=null ? nextQuery : query;
    }

    /**
     * Returns the molecule corresponding to the query being matched. In 
     * superstructure mode, it is the exact matching enumerated target if 
     * there is one.
     *@return the corresponding structure of the matching query
     */
    public Molecule getMatchingTarget() {
        if(searchOptions.isSuperstructureSearch()) {
            // In superstructure mode the enumerated molecule comes from the target side, so it is
            // the one returned here.
            return nextQuery==null ? target : nextQuery;
        }
        return target;
    }
    
    /** 
     * Adds a new custom MolComparator to the search.
     *@param mc one custom atom comparator instance
     * @see MolComparator
     */
    public void addComparator(MolComparator mc) {
        searchOptions.addUserComparator(mc); 
    }
    
    /**
     * Removes the custom comparator from the search.
     *@param mc the custom comparator
     */
    public void removeComparator(MolComparator mc) {
        searchOptions.deleteUserComparator(mc);
    }

    /**
     *  Removes all the custom comparators from the seach.
     */
    public void clearComparators() {
        searchOptions.deleteAllUserComparators();
    }

    private void checkTautomerStandardization() { 
        if (searchOptions.isTautomerSearch()) {
            // Tautomer search turns query standardization on, and nothing here turns it off again.
            isQueryStandardizable = true;
        }
    }

    /** 
     * Decides whether the query structure has at least one match in the target.
     *@return true if the query structure has at least one match in the target
     *        otherwise false
     */
    @Override
    public boolean isMatching() throws SearchException {
        try {
            // With a filter, the test goes through findFirst so the filter is applied. The direct
            // loop below calls the searcher without it.
            if (this.hasFilter()) {
                return findFirst() != null;
            }
            if (initSearch()) {
                if (queryModifier.modified()) {
                    // A modified query needs its hits extended to groups, which only the findFirst
                    // path does.
                    return findFirst() != null;
                } 
                if (!isEnumInitializedOk()) {
                    return false; 
                }
                do {
                    // Each enumerated query is tried in turn until one of them matches.
                    if (searcher.isMatching()) return true;
                } while (stepEnumeration());
            }
            return false;
        } catch (SearchException se) {
            // Search and licence errors pass through unchanged. Any other error is wrapped with
            // the query and target in its message.
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        } 
    }

    private SearchException getWrapperSearchException(Exception e) {
        String queryString = getQueryAsString();
        String targetString = getTargetAsString();
        String message = "An error occured during search:"+ e.toString() + 
        "\n  Query:"+queryString + "\n  Target:"+targetString+"\n";

        return new SearchException(message, e);
    }

    protected boolean hasFilter() {
        return hasHitFilter() || filteringExpression != null;
    }

    protected boolean hasHitFilter() {
        return filteringLevel == 3;
    }

    /**
     * Finds the first match in the target of the query structure.
     * A search is started.
     *@return an array of the indexes of the atoms involved in the first found
     *sub-structure. If substructure hits are required, use the
     *{@link #getGroupHit} method afterwards.
     *see #findNext
     */
    @Override
    public int[] findFirst() throws SearchException {
        try {
            // The flag is cleared first, so that the next findNext continues this search instead
            // of starting over.
            findFirstState = false;
            int[] hit = null;
            if (initSearch()) {
                hit = findNextFiltered(true);
            }
            return hit;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }  
    }

    /**
     * Searches for the next match in the target of the query structure,
     * using the preliminarily set search parameters.
     *@return an array of the indexes of the atoms involved in the next hitting  
     *sub-structure. If substructure hits are required, use the
     *{@link #getGroupHit} method afterwards.
     *see #findFirst
     */
    @Override
    public int[] findNext() throws SearchException {
        try {
            if (findFirstState) {
                return findFirst();
            }
            int[] hit = null;
            if (initSearch()) {
                hit = findNextFiltered(false);
            }
            return hit;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }  
    }

    /**
     * Searches for all the possible hits of the query structure in the target.
     * A search is started.
     *@return an array of all possible hits of the query. Each hit is an integer
     * array of the indexes of the atoms involved in the sub-structure. 
     * If substructure hits are required, use the
     * {@link #getGroupHit} method afterwards.
     *see #findFirst
     */
    @Override
    public int[][] findAll() throws SearchException {
        try {
            int[][] hits = null;
            if (initSearch()) {
                hits = findAllFiltered();
            }
            return hits;
        } catch (SearchException se) {
            throw se;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    /**
     * Finds all hits with order sensitive search switched on for the time
     * of the search.
     */
    public int[][] findAllOrder() throws SearchException {
        int[][] hits = null;
        try {
            boolean oldOrderSensitiveSearch = this.isOrderSensitiveSearch();
            setOrderSensitiveSearch(true);
            if (initSearch()) {
                hits = findAllFiltered();
            }
            // The old order-sensitive setting is put back once the hits have been collected.
            setOrderSensitiveSearch(oldOrderSensitiveSearch);
            return hits;
        } catch (LicenseException le) {
            throw le;
        }
    }

    /**
     * Finds the first continuous hit substructure, using the preliminarily set 
     * search parameters. A fragment at a time search is started if chemical
     * fragments were given as search criteria (see {@link #addMatch}. 
     *@return an array of the indexes of the atoms involved in the first found
     *hit substructure
     *see #findFirst #findNext 
     */
    public int[][] findFirstGroup() throws SearchException {
        int[] hit = findFirst();
        return calculate2DHit(hit);
    }

    /**
     * Finds the next continuous hit substructure, using the preliminarily set 
     * search parameters. A fragment at a time search is started if chemical
     * fragments were given as search criteria (see {@link #addMatch}.
     *@return an array of the indexes of the atoms involved in the next hit
     * substructure
     *see #findFirst #findNext
     */
    public int[][] findNextGroup() throws SearchException {
        int[] hit = findNext();
        return calculate2DHit(hit);
    }

    /**
     * @return the 2D serach hit of the last successful findFirst or findNext
     * methods. 
     */
    private int[][] calculate2DHit(int[] hit) {
        if (hit == null) {
            return null;
        } else if (groupHit == null) {
            int[][] hit2D = searcher.getGroupHit(hit);
            // When the sub-searcher has no group form, each atom of the single hit is turned into
            // its own group.
            hit2D = (hit2D != null) ? hit2D : SearchUtil.convertToGroupHit(hit);
            return hit2D;
        } else {
            // A modified query stores the group hit it popped last, and that group hit is returned
            // in place of a computed one.
            return groupHit;
        }
    }


    /**
     * Finds all hit substructures, using the preliminarily set search
     * parameters. A fragment at a time search is started if chemical
     * fragments were given as search criteria (see {@link #addMatch}
     * with same query and target.
     *@return a three dimensional array: at the first index the number of the
     *hit substructure, at the second index the indexes of the atoms involved
     */
    public int[][][] findAllGroups() throws SearchException {
        ArrayList<int[][]> ghits = new ArrayList<int[][]>();
        int[][] ghit = null;
        for (ghit = findFirstGroup(); ghit != null; ghit = findNextGroup()) {
            ghits.add(ghit);
        }
        // No hit gives null, not an empty array.
        if (ghits.size() == 0) {
            return null;
        } else {
            int[][][] all = new int[ghits.size()][][];
            ghits.toArray(all);
            return all;
        }
    }

    @Override
    public void stop() {
        if (searcher != null) {
            searcher.stop();
        }
    }

    /**
     * Finds first/next steps of the enumeration,
     * calls the searcher's search method.
     *@return the array of hit atoms in query/target, or null
     */
    private int[] findNextFiltered(boolean first) throws SearchException {
        int[] hit = null;
        if (filteringOK) {
            // The enumerator is created only when a search starts. Later calls keep stepping the
            // existing one.
            if (first && !isEnumInitializedOk()) {
                return null;
            }
            // Hits rejected by the per-hit filter are skipped. A null hit ends the loop, because
            // filter(null) returns true.
            for (hit = findNextEnumerated(first); hasHitFilter() &&
                !filter(hit); hit = findNextEnumerated(false)) {
            }
        }
        return hit;
    }

    private boolean isEnumInitializedOk() throws SearchException {
        boolean enumOk = true;
        if (isQueryEnumerable) {
            // A new enumerator is built from enumQuery on every new search, so enumeration always
            // starts from the first element.
            molEnum = EnumeratorFactory.createEnumerator(getEnumerationOption(), enumQuery);
            molEnum.setLicenseEnvironment(
                    "FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            setStoringNonEnumIfNeeded();
            if (molEnum.hasMoreElements()) {
                nextQuery = (Molecule)molEnum.nextElement();
                nextQuery = standardize(nextQuery, true);
                standardizeNonEnum();
                setEnumerated();
            } else {
                // When there is nothing to enumerate, nextQuery falls back to the query and no
                // search is made.
                enumOk = false;
                molEnum = null;
                nextQuery = query;
            }
        } else {
            molEnum = null;
        }
        return enumOk;
    }

    private void setStoringNonEnumIfNeeded() {
        if (searchOptions.getVagueBondLevel() >= 2
            && searchOptions.getCheckSpHyb()) {
            // The non-enumerated molecule is kept only when vague bond level 2 or higher is
            // combined with the sp hybridization check.
            molEnum.setOrigNeeded(true);
        }
    }

    private void standardizeNonEnum() throws SearchException {
        if (molEnum != null && molEnum.isOrigNeeded()
            && nextQuery.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule)nextQuery.
                getPropertyObject("nonEnumeratedMol");
            // The stored non-enumerated molecule gets the same standardization as the enumerated
            // one it belongs to.
            nonEnum = standardize(nonEnum, true);
            nextQuery.setPropertyObject("nonEnumeratedMol", nonEnum);
        }
    }

    private Molecule standardize(Molecule molecule, boolean isQuery)
        throws SearchException {
        Molecule newMol = molecule;
        if ((isQuery && !isQueryStandardizable)
            || (!isQuery && !isTargetStandardizable)) {
            // With standardization off, the same instance is returned without a copy.
            return newMol;
        }
        // In duplicate search the query is standardized like a target, so both sides are treated
        // the same way.
        if (isQuery && searchOptions.getSearchType() != DUPLICATE) {
            
            // The work is done on a clone, so aromatization or standardization does not change the
            // caller's molecule.
            newMol = (Molecule)molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                standardizer.setActiveGroup("query");
                standardizer.setInactiveTasks("removeexplicith");
                standardizer.standardize(newMol);
            }
        } else {
            newMol = standardizeTarget(molecule);
        }
        return newMol;
    }
    
    private Molecule standardizeTarget(Molecule molecule) 
            throws SearchException {
        
        if(molecule instanceof Supergraph) {
            // A Supergraph target is returned unchanged.
            return molecule;
        }
        Molecule newMol;
        if(searchOptions.isMarkushEnabled() && 
            Supergraph.isMarkushMolecule(molecule)) {
            MarkushAromata ma = new MarkushAromata();
            newMol = (Molecule)molecule.clone();
            // At the finest log level a debug file is written to the working directory. Any
            // failure there is ignored, so logging cannot stop the search.
            if(logger.isLoggable(Level.FINEST)) {
                try {
                    MolExporter exp =
                        new MolExporter(new FileOutputStream("amibigArom.mrv"), 
                                        "mrv");
                    ma.setDebug(exp);
                } catch (Exception e) {}
            }
            // The ambiguous rings are used only for logging.
            int[][] ambigRings = ma.aromatize(newMol);
            if(logger.isLoggable(Level.FINER)) {
                logger.finer(
                    "Markush aromatization: ambiguous rings: " +
                    Dumper.dumpIntIntArray(ambigRings));
            }
        } else {
            newMol = (Molecule)molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                standardizer.setActiveGroup("target");
                standardizer.standardize(newMol);
            }
        }
        return newMol;
    }

    private int[] findNextEnumerated(boolean first) throws SearchException {
        // Group hits from the last extended hit are handed out first. The searcher is asked again
        // only when the stack is empty.
        if (queryModifier.modified() && !groupHitStack.empty()) {
            groupHit = groupHitStack.pop();
            return SearchUtil.convertToSingleHit(groupHit);
        } else {
            do {
                int[] hit;
                if (first) {
                    hit = searcher.findFirst();  // performs the original search
                    first = false;
                } else {
                    hit = searcher.findNext();
                }
                if (hit != null) {
                    if (queryModifier.modified()) {
                        int[] excluded = searchOptions.isSuperstructureSearch() ?
                            excludedTargetAtoms : excludedQueryAtoms;
                        Molecule tmol = searchOptions.isSuperstructureSearch() ?
                            query : target;
                        int[][] hit2D = searcher.getGroupHit(hit);
                        if (hit2D == null) {
                            hit2D = SearchUtil.convertToGroupHit(hit);
                        }
                        // The group hits are pushed onto the stack and the recursive call pops
                        // one. If none was pushed, the search goes on, because first is already
                        // false.
                        queryModifier.extendHitToGroups(groupHitStack,
                            tmol, hit2D, excluded, groupHitHandler, !this.keepGroupOrder());
                        // recursive call
                        return findNextEnumerated(first);
                    } else {
                        return hit;
                    }
                }
            } while (stepEnumeration());
            return null;
        }
    }

    /**
     *@return true if a next enumerated query has been set in the searcher
     */
    private boolean stepEnumeration() throws SearchException {
        if (molEnum != null && molEnum.hasMoreElements()) {
            nextQuery = (Molecule)molEnum.nextElement();
            nextQuery = standardize(nextQuery, true);
            standardizeNonEnum();
            setEnumerated();
            return true;
        }
        return false;
    }

    private void setEnumerated() throws SearchException {
        int[] exQ;
        if (searchOptions.isSuperstructureSearch()) {
            // In superstructure mode the enumerated side is the target, so the target exclusions
            // apply.
            exQ = excludedTargetAtoms;
        } else {
            exQ = excludedQueryAtoms;
        }
        setNextQueryInSearcher(exQ);
        if (searchOptions.verbose) {
            try {
                System.err.println("Next enumerated:" +
                    nextQuery.toFormat("smarts"));
            } catch (IllegalArgumentException e) {
                System.err.println("Next enumerated:" +
                    nextQuery.toFormat("mrv"));
            }
        }
    }
    
    /**
     *@param exQ the excluded query atoms
     */
    private void setNextQueryInSearcher(int[] exQ) throws SearchException {
        Molecule searcherQuery = nextQuery;
        // The pre-matched atoms are saved before setQuery and put back after it, so they remain
        // for the new query.
        int savePreMatchLength = searcher.preMatchLength;
        int[] savePreMatchQueryAtoms = searcher.preMatchQueryAtoms;
        int[] savePreMatchTargetAtoms = searcher.preMatchTargetAtoms;
        if (queryModifier.modificationNeeded()) {
            groupHitHandler.setQuery(nextQuery, exQ);
            int[] excluded = exQ;
            // The pre-matched query atoms join the exclusion list given to the modifier. For
            // example, exclusions {2, 5} and pre-matches {0, 1} give {2, 5, 0, 1}.
            if (preMatchLength > 0) {
                int exQlen = (exQ != null) ? exQ.length : 0;
                excluded = new int[exQlen + preMatchLength];
                for (int i = 0; i < excluded.length; i++) {
                    excluded[i] = (i < exQlen) ?
                        exQ[i] : preMatchQueryAtoms[i-exQlen];
                }
            }
            searcherQuery = queryModifier.modify(nextQuery, excluded);
            // The exclusions and pre-matched query atoms are translated into atom indexes of the
            // modified query.
            exQ = queryModifier.modify(exQ);
            searcher.clearMatch();
            if (preMatchLength > 0) {
                searcher.addMatch(queryModifier.
                        modify(preMatchQueryAtoms, preMatchLength),
                        preMatchTargetAtoms, preMatchLength);
            }
            searcher.setQuery(searcherQuery, exQ);
        } else {
            searcher.setQuery(searcherQuery, exQ);
            searcher.preMatchLength = savePreMatchLength;
            searcher.preMatchQueryAtoms = savePreMatchQueryAtoms;
            searcher.preMatchTargetAtoms = savePreMatchTargetAtoms;
        }
    }

    /**
     * Searches for all hits of the preset quert structure in the target.
     *@return the array of all hit arrays (atom indexes). Null if no hit is found.
     */
    private int[][] findAllFiltered() throws SearchException {
        ArrayList<int[]> hits = new ArrayList<int[]>();
        int[] hit;
        for (hit = findFirst(); hit != null; hit = findNext()) {
            hits.add(hit);
        }
        if (hits.size() == 0) {
            return null;
        }
        int[][] hitsA = new int[hits.size()][];
        for (int i = 0; i < hits.size(); i++) {
            hitsA[i] = hits.get(i);
        }
        return hitsA;
    }
    
    private void selectSearchMode() {
        int st = searchOptions.getSearchType();
        boolean handleHomology = searchOptions.isQHomologyHandling();
        if (searchOptions.isMarkushEnabled()) {
            boolean tHasHomology = 
                HomologyConstants.containsHomology(target, false);
            // Only search types 2, 4 and 7 can use the Markush or Markush homology searcher.
            if ((st == 2 ||
                 st == 4 || 
                 st == 7) 
                && (target instanceof Supergraph || 
                    Supergraph.isMarkushMolecule(target) || tHasHomology)) {
                if (!tHasHomology) {
                    setSearchMode(MARKUSH_SEARCH_MODE);
                } else {
                    setSearchMode(MARKUSH_HOMOLOGY_SEARCH_MODE);
                }
                return;
            }
        }
        if (st == 5 
            && isOrigTargetMayBeMarkush 
            && (Supergraph.isMarkushMolecule(target) || 
                Supergraph.isMarkushMolecule(query))) {
            setSearchMode(MARKUSH_DUPLICATE_SEARCH_MODE);
            return;
        }
        Molecule q, t;
        if (!searchOptions.isSuperstructureSearch()) {
            // In superstructure mode the roles are swapped: the target is matched as the query.
            q = query.getSimplifiedMolecule();
            t = target.getSimplifiedMolecule();
        } else {
            t = query.getSimplifiedMolecule(); 
            q = target.getSimplifiedMolecule();
        }
        if (q == null || t == null) {
            // With either side missing, the mode is unknown and initSearch returns false.
            setSearchMode(UKNOWN_SEARCH_MODE);
            return;
        }
        // && binds tighter than ||, so homology counts here only when homology handling is on.
        if ((q instanceof RgMolecule && ((RgMolecule)q).getRgroupCount() > 0) 
            ||  HomologyConstants.containsQueryConvertibleHomology(q) && 
            handleHomology) {
            setSearchMode(RGROUP_SEARCH_MODE);
        } else if (q instanceof RxnMolecule) {
            setSearchMode(REACTION_SEARCH_MODE);
        } else if (handleHomology && HomologyConstants.containsHomology(q, true)){
            setSearchMode(HOMOLOGY_QUERY_SEARCH_MODE);
        } else {
            setSearchMode(SUBSTRUCTURE_SEARCH_MODE);
        }
    }
    
    private void setSearchMode(int mode) {
        if (searchMode != mode) {
            searchMode = mode;
            // A new mode makes initSearch choose the sub-searcher again.
            searcherInitialized = false;
        }
    }

    /**
     * Sets the proper search class, the target, and the search parameters.
     * @return true if init OK, otherwise false
     */
    private boolean initSearch() throws SearchException {
        // The stored group hit is cleared, so calculate2DHit cannot return one from an earlier
        // search.
        groupHit = null;
        boolean isSuper = searchOptions.isSuperstructureSearch();
        isTautomerDuplicateFiltering = searchOptions.getSearchType() == DUPLICATE &&
            (searchOptions.isTautomerSearch() ||
            searchOptions.isTautomerDuplicateFiltering());
        // Changed options drop the buffered group hits and make the parameters be sent again.
        if (searchOptions.isDirty()) {
            if (groupHitStack != null) {
                groupHitStack.clear();
            }
            parametersInitialized = false;
            checkTautomerStandardization();
        }
        if (isQueryInString || (searchOptions.isDirty() && 
                !queryAsString.equals(""))) {
            // The string is read as SMARTS only outside superstructure mode and when the type is
            // neither 5 nor FULL.
            boolean isQuerySMARTS = !isSuper && searchOptions.getSearchType()
                    != 5 && 
                    searchOptions.getSearchType() != FULL;
            try {
                query = new MolHandler(queryAsString,isQuerySMARTS).getMolecule();
            } catch (MolFormatException e) {
                throw getWrapperSearchException(e);
            }
        }
        // Turning superstructure mode on or off swaps the roles of query and target, so every part
        // is set up again.
        if (prevSuperstructureSearch != isSuper) {
            // if superstructure has changed since last search then repeat init
            parametersInitialized = false;
            targetInitialized = false;
            queryInitialized = false;
            filteringLevel = 0;
            prevSuperstructureSearch = isSuper;
        }
        if (queryInitialized && targetInitialized) {
            if (parametersInitialized && searcherInitialized) {
                // This is the fast path, taken when nothing has changed since the last search.
                return true;
            }
        } else { // one of Q or T is not initialized
            // The target is standardized before the mode is chosen, because mode selection reads
            // the standardized target.
            standardizeTarget();
            selectSearchMode();
        }
        if (!searcherInitialized) {
            Search newsearcher = null;
            switch (searchMode) {
                case SUBSTRUCTURE_SEARCH_MODE:
                    if (structuresearch == null) {
                        structuresearch = new StructureSearch();
                    }
                    newsearcher = structuresearch;
                    break;
                case HOMOLOGY_QUERY_SEARCH_MODE:
                    if (markushHomologySearch == null) {
                        // The searcher built with true serves query homology. The default one
                        // built below serves Markush homology in the target.
                        markushHomologySearch = new HomologySGSearch(true);
                    }
                    newsearcher = markushHomologySearch;
                    break;
                case REACTION_SEARCH_MODE:
                    if (reactionsearch == null) {
                        reactionsearch = new ReactionSearch();
                    }
                    newsearcher = reactionsearch;
                    break;
                case RGROUP_SEARCH_MODE:
                    if (rgsearch == null) {
                        rgsearch = new RgSearch();
                        rgsearch.setLicenseEnvironment(licenseEnvironment);
                    }
                    newsearcher = rgsearch;
                    break;
                case MARKUSH_SEARCH_MODE:
                    if (markushSearch == null) {
                        markushSearch = new MarkushSGSearch();
                        markushSearch.setLicenseEnvironment(licenseEnvironment);
                    }
                    newsearcher = markushSearch;
                    break;
                case MARKUSH_DUPLICATE_SEARCH_MODE:
                    if (markushPerfectSearch == null) {
                        markushPerfectSearch = new MarkushPerfectSearch();
                    }
                    newsearcher = markushPerfectSearch;
                    break;
                case MARKUSH_HOMOLOGY_SEARCH_MODE:
                    if (markushHomologySearch == null) {
                        markushHomologySearch = new HomologySGSearch();
                    }
                    newsearcher = markushHomologySearch;
                    break;
                default:
                    return false;
            }
            // A different sub-searcher does not yet hold the query, the target, the filter level
            // or the parameters, so all of them are set again.
            if (searcher != newsearcher) {
                searcher = newsearcher;
                queryInitialized = false;
                targetInitialized = false;
                filteringLevel = 0;
                parametersInitialized = false;
            }
            searcherInitialized = true;
        }
        if (!parametersInitialized) {
            int undefinedRAtom = getUndefinedRAtomSetting();
            searchOptions.setUndefinedRAtom(undefinedRAtom);
            if ( searchOptions.isDirty()) {
                queryModifier.setUndefinedRAtom(undefinedRAtom);
            } 
        }
        
        // The modifier is cleared when the molecule acting as the query changes: the query
        // normally, the target in superstructure mode.
        if (!isSuper && !queryInitialized || isSuper && !targetInitialized) {
            queryModifier.clear();
        }
        if (!queryModifier.inited() && searchOptions.isUndefinedRAtomMatchingGroup() &&
            !searchOptions.isExactQueryAtomMatching() && searchOptions.getSearchType()
            != 5 
            && searchMode != RGROUP_SEARCH_MODE) {
            queryModifier.init(isSuper ? target : query);
        }
        // A modified query requires subgraph, non-full-fragment and order-sensitive search,
        // because the group hits are built from ordered partial hits.
        if (queryModifier.modificationNeeded()) {
            searchOptions.setSubgraphSearch(true);
            searchOptions.setFullFragment(false);
            searchOptions.setOrderSensitiveSearch(true);
            if (searchOptions.isDirty()) parametersInitialized = false;
            if (groupHitStack == null) {
                groupHitStack = new Stack<int[][]>();
            }
            if (groupHitHandler == null) {
                groupHitHandler = new GroupHitHandler();
                if (isSuper) {
                    // The group hit handler gets the molecule that is searched in, which in
                    // superstructure mode is the query.
                    groupHitHandler.setTarget(query, excludedQueryAtoms);
                } else {
                    groupHitHandler.setTarget(target, excludedTargetAtoms);
                }
            }
        }
        
        if(!queryInitialized) {
            if(isSuper) {
                Molecule targetToSet = query;
                if(isTautomerDuplicateFiltering) {
                    targetToSet = calcGenericTautomer(targetToSet);
                }
                searcher.setTarget(targetToSet, excludedQueryAtoms);
                if (groupHitHandler != null) {
                    groupHitHandler.setTarget(targetToSet, excludedQueryAtoms);
                }
            } else {
                initSubSearcherQuery(query, excludedQueryAtoms);

                // enumQuery is the molecule that isEnumInitializedOk enumerates.
                enumQuery = query;
            }
            if (filteringLevel >= 2) {
                filteringContext.setQuery(query);
                filterInitialized = false;
            }
            queryInitialized = true;
        }
        if (!targetInitialized) {
            if (isSuper) {
                initSubSearcherQuery(unStandardizedTarget, excludedTargetAtoms);
                // In superstructure mode target is replaced by its simplified, query-standardized
                // form.
                target = nextQuery;

                enumQuery = target;
            } else {
                Molecule targetToSet = target.getSimplifiedMolecule();
                if(isTautomerDuplicateFiltering) {
                    targetToSet = calcGenericTautomer(targetToSet);
                }                    
                searcher.setTarget(targetToSet, excludedTargetAtoms);
                if (groupHitHandler != null) {
                    groupHitHandler.setTarget(targetToSet, excludedTargetAtoms);
                }
            }
            if (filteringLevel >= 1) {
                filteringContext.setTarget(target);
                filterInitialized = false;
            }
            targetInitialized = true;
        }
        if (!filterInitialized) {
            // The filter is set up after the query and target are in place, because it evaluates
            // the expression against them.
            initFilter();
        }
        if (!parametersInitialized) {
            // The parameters are sent last, once the sub-searcher and its molecules are set. This
            // call also clears the dirty flag.
            setParameters();
        }
        
        if(target instanceof Supergraph && 
            !this.getSearchOptions().isMarkushEnabled()) {
            throw new IllegalArgumentException(
                "MolSearch: Target is Supergraph but markushEnabled is false!");
        }
        return true;
    }

    private void cacheAromatizationMethod(Molecule mol) throws SearchException {
        // The method is computed once per molecule. It is skipped for Markush molecules and for
        // tautomer search.
        if (mol.getPropertyObject("AROMATIZATION_METHOD") == null && 
            !Supergraph.containsMarkushFeatures(mol) && 
            !searchOptions.isTautomerSearch()) { //avoid second aromatization
            boolean basicAromatization = false;
            if (standardizer != null) {
                try {
                    // A small aromatic test molecule is standardized only to learn whether the
                    // standardizer applies the aromatize:b task.
                    standardizer.standardize(MolImporter.importMol("c1ccccc1"));
                } catch (Exception e) {
                    throw new SearchException("Standardization problem.", e);
                }
                for (String s : standardizer.getAppliedTaskIDs()) {
                    if (s.equalsIgnoreCase("aromatize:b")) {
                        basicAromatization = true;
                        break;
                    }
                }
            }
            //cached as Integer
            Integer aromMeth = basicAromatization ? new Integer(1) :
                new Integer(2);
            mol.setPropertyObject("AROMATIZATION_METHOD", aromMeth);
        }
    }

    private int getUndefinedRAtomSetting() throws SearchException {
        int sur = searcher.getDefaultUndefinedRAtom();
        int ur = searchOptions.getUndefinedRAtom();
        // A 2 on either side defers to the other side. Otherwise 3 or 4 from the option is
        // rejected, and a 1 on either side gives 1. For example, searcher 0 with option 1 gives 1.
        if (sur == 2) {
            return ur;
        } else if (ur == 2) {
            return sur;
        } else {
            if (ur == 3 ||
                ur == 4)
                throw new SearchException("Undefined R-atom matching group is not implemented for this type of serach: " + searcher);
            else if (ur == 1 || sur == 1)
                return 1;
        }
        return 0;
    }
    
    private void initSubSearcherQuery(Molecule q, int[] exQ) throws SearchException {
        int enO = getEnumerationOption();
        cacheAromatizationMethod(q);
        // Enumeration is off when tautomer duplicate filtering is on or when the enumeration
        // option is 0.
        isQueryEnumerable = (!isTautomerDuplicateFiltering && enO != 0) ?
                EnumeratorFactory.isEnumerable(q, enO) : false;

        // The cached aromatization method is removed again after the enumerability check.
        q.setPropertyObject("AROMATIZATION_METHOD", null);

        if (isQueryEnumerable) {
            // An enumerable query is not standardized here, because each enumerated element is
            // standardized as it is produced.
            nextQuery = q.getSimplifiedMolecule();
        } else {
            nextQuery = standardize(q.getSimplifiedMolecule(),
                    true);
            if(isTautomerDuplicateFiltering) {
                nextQuery = calcGenericTautomer(nextQuery);
            }
        }
        setNextQueryInSearcher(exQ);
    }
    
    private Molecule calcGenericTautomer(Molecule mol) 
            throws SearchException {
        if(tautomerizationPlugin == null) {
            tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setLicenseEnvironment(
                "LicenseEnvironmentForFreeIsomersInternalUsage");
            tautomerizationPlugin.setTakeGenericTautomer(true);
        }
        Molecule ret = null;
        try {
            ret = SearchUtil.createGenericTautomer(
                tautomerizationPlugin, mol, true, 
                searchOptions.getIsotopeMatching() == MATCH_IGNORE);
        } catch (PluginException e) {
            e.printStackTrace();
            throw new SearchException(e);
        }
        return ret;
    }
    

    /**
     * target and query are set to standardized/aromatized states
     */
    private void standardizeTarget() throws SearchException {
        if (searchOptions.isSuperstructureSearch()) {
            if (!queryInitialized) {
                // In superstructure mode the query is searched in, so it is standardized as a
                // target.
                query = standardize(query, false);
            }
            if (!targetInitialized) {
                // The target is left unstandardized here, because initSubSearcherQuery
                // standardizes it as a query.
                target = unStandardizedTarget;
            }
        } else {
            if (!targetInitialized) {
                target = standardize(unStandardizedTarget, false);
            }
        }
    }

    private void forceImpliedSettings(MolSearchOptions sso) {
        if(searchOptions.getChargeMatching()==MATCH_IGNORE &&
            searchOptions.getSearchType() == DUPLICATE) {
            // In duplicate search, ignoring charge also forces implicit hydrogens to be ignored.
            sso.setImplicitHMatching(IMPLICIT_H_MATCHING_IGNORE);
        }
    }

   /**
    * Passes a copy of the search options and the pre-matched atoms to the
    * sub-searcher.
    */
    private void setParameters() {
        MolSearchOptions sso = new MolSearchOptions();
        searchOptions.clonecopy(sso);
        if (searchOptions.isSuperstructureSearch()) {
            // The stereo flags follow the swapped roles.
            sso.setQueryAbsoluteStereo(searchOptions.isTargetAbsoluteStereo());
            sso.setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());
            // The roles are already swapped, so the sub-searcher runs a plain search.
            sso.setSuperstructureSearch(false);
        }
        forceImpliedSettings(sso);
        searcher.setSearchOptions(sso);
        searcher.clearMatch();
        searcher.addMatch(
            preMatchQueryAtoms, preMatchTargetAtoms, preMatchLength); 
        parametersInitialized = true;
        // The dirty flag is cleared only here, after the checks in initSearch that read it.
        searchOptions.setDirty(false);
        int st = searchOptions.getSearchType();
        if (st == 2 || 
            st == 6 || 
            st == 4 ||
            st == 7 || 
            st == 5 || 
            st == 0) {
            // NOP
        } else {
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);
        }
        queryModifier.setBridgingRAllowed(sso.isBridgingRAllowed());
        if (groupHitHandler != null) {
            groupHitHandler.setSearchOptions(sso);
        }
    }

    private void initFilter() throws SearchException {
        if (filteringExpression == null) { // no filter
            filteringOK = true;
            filterInitialized = true;
            return;
        }
        if (filteringJEP == null) { // not compiled yet
            try {
                // A default evaluator is used when there is neither a configuration file nor a
                // standardizer.
                if (evaluatorConfig == null && standardizer == null) {
                    filteringEvaluator = new Evaluator();
                } else {
                    filteringEvaluator = new Evaluator(evaluatorConfig,
                        standardizer);
                }
                filteringJEP = filteringEvaluator.compile(filteringExpression,
                    SearchContext.class);
                filteringContext = new SearchContext(); //JEP context
            } catch (ParseException e) {
                // compile failed
                throw new SearchException(e);
            }
        }
        boolean result = true;
        // The expression is tried with the target alone, then with the query added. If both
        // attempts fail, it is evaluated for each hit.
        if (filteringLevel == 0) {
            filteringLevel = 1; //has target
            filteringContext.setTarget(target);
        }
        try { // only needs target
            result = filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            if (filteringLevel < 2) {
                filteringLevel = 2; //needs query
                filteringContext.setQuery(query);
            }
            try { // needs both target & query
                result = filteringJEP.evaluate_boolean(filteringContext);
            } catch (ParseException f) {
                filteringLevel = 3; //evaluated per hit
            }
        }
        // At level 3 the decision is left to each hit, so the search goes ahead.
        filteringOK = result || filteringLevel == 3;
        filterInitialized = true;
    }

    /**
     * Indicates atom matches, ordered in form (queryatom, matchingatom) pairs
     *@param queryAtom the query atom index
     *@param targetAtom the target atom index
     */
    @Override
    public void addMatch(int queryAtom, int targetAtom){
        super.addMatch(queryAtom, targetAtom);
        // A changed pre-match has to be sent to the sub-searcher again.
        parametersInitialized = false;
    }
    
    /**
     * Indicates atom matches for the first <CODE>length</CODE> elements in 
     * arrays queryAtoms and targetAtoms for the search: query atom 
     * queryAtoms[i] pairs with target atom targetAtoms[i], where 
     * i < length.
     *@param queryAtoms the query atoms
     *@param targetAtoms the target atoms
     *@param length the length to consider the arrays
     */
    @Override
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length){
        super.addMatch(queryAtoms, targetAtoms, length);
        parametersInitialized = false;
    }
    
    /** 
     *  Clears the current match atom pre-constraints: the array of
     * indicated matches.
     */
    @Override
    public void clearMatch() {
        super.clearMatch();
        parametersInitialized = false;
    }

    /** 
     * Set the filter's current hit.
     */
    private void setFilterHit(int[] hit) {
        if (searchOptions.isSuperstructureSearch()) {
            // In superstructure mode the hit is indexed by target atoms, so it is inverted to
            // query indexes. Hit [2, -1, 0] gives invHit[2] = 0 and invHit[0] = 2, and every other
            // entry stays Integer.MAX_VALUE.
            int[] invHit = new int[query.getAtomCount()];
            Arrays.fill(invHit, Integer.MAX_VALUE); //invalid index
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    invHit[hit[i]] = i;
                }
            }
            filteringContext.setHit(invHit);
        } else {
            filteringContext.setHit(hit);
        }
    }

    /**
     *@param hit an int[] coded hit: indexes of atoms in target, or null
     *@return whether the hit filter expression is true
     */
    protected boolean filter(int[] hit) throws SearchException {
        if (filteringJEP != null && hit != null) {
            setFilterHit(hit);
            try {
                return filteringJEP.evaluate_boolean(filteringContext);
            } catch (ParseException e) {
                // With this option, an evaluation error in the expression rejects the hit and does
                // not end the search.
                if (searchOptions.isIgnoreCTExceptions() && 
                    e.getMessage().startsWith("Error while evaluating expression:"))
                        return false;
                throw new SearchException(e);
            }
        }
        return true;
    }

    /**
     *@return the hits passing the filter, or null if none passes
     */
    private int[][] filter(int[][] hits) throws SearchException {
        if (!hasFilter() || hits == null) {
            return hits;
        }
        ArrayList v = new ArrayList();
        for (int i = 0; i < hits.length; i++) {
            if (filter(hits[i])) v.add(hits[i]);
        }
        if (v.size() == 0) return null;
        hits = new int[v.size()][];
        v.toArray(hits);
        return hits;
    }

    /**
     *@throws ParseException if parsing filteringExpress is not successful
     */
    public static void checkFilter(String filteringExpression)
        throws ParseException {
        checkFilter(filteringExpression, null);
    }

    /**
     *@throws ParseException if parsing filteringExpress is not successful
     */
    public static void checkFilter(String filteringExpression, File config)
        throws ParseException {
        // The expression is compiled only so that a bad one throws.
        new Evaluator(config).compile(filteringExpression, SearchContext.class);
    }

    /**
     *@return the stereo matching directions of the sub-searcher
     */
    @Override
    Hashtable getStereoMatchingDirections(int[] hit) {
        return searcher.getStereoMatchingDirections(hit);
    }
    
    /**
     *@return the enumeration option for the query enumerator
     */
    private int getEnumerationOption() {
        return SearchUtil.
            getEnumerationOption(searchOptions.isExactQueryAtomMatching(),
                searchOptions.isExactBondMatching(),
                searchOptions.isTautomerSearch(),
                searchOptions.getVagueBondLevel());
    }

    /**
     * Returns the group representation of a hit.
     *@param hit a hit returned by findFirst or findNext
     *@return the stored group hit if there is one, otherwise the sub-searcher's
     * group hit
     */
    @Override
    public int[][] getGroupHit(int[] hit) {
        // A group hit stored by a modified query search takes precedence over the sub-searcher's.
        return groupHit != null ? groupHit : searcher.getGroupHit(hit);
    }

    public void setOrigTargetMayBeMarkush(boolean value) {
        isOrigTargetMayBeMarkush = value;
    }
    
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
    
    public boolean isLicensed() {
        return LicenseHandler.getInstance().
            isLicensed("Structure search", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().
            checkLicense("Structure search", licenseEnvironment);
    }
}
