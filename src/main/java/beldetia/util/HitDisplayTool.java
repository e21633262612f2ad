/*
 * Runs a structure search of a stored query against one target at a time and returns copies of the
 * target with the matched atoms colored and, if chosen, rotated or partially cleaned to line up
 * with the query. The public getHits overloads turn raw bytes or a molecule into a Supergraph or
 * null and all pass through the private getHits. On its first call, that method runs init once to
 * decide whether a graph search is needed and to build the MolSearch and the alignment flags. It
 * then walks the enumerated query variants, collecting hits until maxHitCount display structures
 * exist, maps hit indexes back to the target's original atom order and stores them for
 * getHitIndexes. Searcher, settings and hitIndexes live on the instance and are shared by every
 * call.
 */
package beldetia.util;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Searches the query in a target and returns the target structures with the
 * hits colored and optionally aligned to the query.
 * <p>
 * Markush targets may be expanded to the supergraph member matching the hit.
 */
public class HitDisplayTool implements SearchConstants, Licensable {

    /**
     * Starts empty; init only compares it, ignoring case, against one environment name to switch
     * the searcher's license environment, so it must be set before the first getHits call to have
     * any effect.
     */
    private String licenseEnvironment = "";

    private HitColoringAndAlignmentOptions options = null;
    private MolSearchOptions searchOptions = null;
    private MolSearch searcher = null;
    private int searchType = 0;
    private Standardizer standardizer = null;
    private int enumeratedFeatures = 0;
    private boolean rotate = false;
    private boolean partialClean = false;
    private Molecule query = null;
    /**
     * Set on both paths through init, so rotate, partialClean, searchType, enumeratedFeatures and
     * the searcher are computed once; later changes to the alignment mode or search options are
     * not picked up.
     */
    private boolean initialized = false;
    private boolean graphSearchNeeded = false;
    /**
     * Replaced with a new list on each getHits call that runs a graph search; it holds one index
     * array per returned structure, in the same order. When no graph search is needed it is left
     * as it was.
     */
    private ArrayList<int[]> hitIndexes = null;

    public HitDisplayTool(HitColoringAndAlignmentOptions options,
            MolSearchOptions searchOptions, Standardizer standardizer,
            Molecule query) {
        this.options = options;
        this.searchOptions = searchOptions;
        this.standardizer = standardizer;
        this.query = query;
    }

    public Molecule getHit(Molecule target)
            throws SearchException, SupergraphException, MolFormatException {
        // Passing -1 asks for the single best-fitting hit with order-sensitive search; an empty
        // result gives null, and when no graph search is needed the target itself comes back.
        Molecule[] hits = getHits(target, (byte[])null, -1);
        if (hits.length == 0) {
            return null;
        }
        return hits[0];
    }

    /**
     * Returns hit[s] with coloring done.
     *
     * @throws MolFormatException
     */
    public Molecule[] getHits(Molecule target, byte[] markushSource,
            int maxHitCount) throws MolFormatException, SupergraphException,
            SearchException {
        Molecule markush = null;
        // A null source means no Markush, so the target is searched on its own.
        if (markushSource != null) {
            markush = MolImporter.importMol(markushSource);
        }
        return getHits(target, markush, maxHitCount);
    }
    
    /**
     * Returns hit[s] with coloring done.
     */
    public Molecule[] getHits(Molecule target, Molecule markush,
            int maxHitCount) throws SupergraphException, SearchException {
        // Three cases: a Supergraph is used directly; any other Markush molecule is loaded into a
        // new Supergraph, falling back to setMolecule if loadStructure throws; anything else, null
        // included, is searched without a supergraph.
        if (markush instanceof Supergraph) {
            return getHits(target, (Supergraph)markush, maxHitCount);
        } else if (markush != null && Supergraph.isMarkushMolecule(markush)) {
            Supergraph supergraph = new Supergraph();
            try {
                supergraph.loadStructure(markush);
            } catch (SupergraphException se) {
                supergraph.setMolecule(markush);
            }
            return getHits(target, supergraph, maxHitCount);
        } else {
            // markush is null, or it is not a Markush
            return getHits(target, (Supergraph)null, maxHitCount);
        }
    }

    /*
     * maxHitCount:
     * if it is given as -1, only the best fitting first hit is returned,
     * searching order sensitively.
     * If it is given as 0, it is the same as Integer.MAX_VALUE.
     * It can be greater than the total number of hits.
     */
     private Molecule[] getHits(Molecule target, Supergraph markushSupergraph,
            int maxHitCount) throws SearchException, SupergraphException {

        if (!initialized) {
            init();
        }

        // Reduction is on unless the display mode is ORIGINAL_MARKUSH and enumeration is off; only
        // in that case are homologies deconverted on the caller's target.
        boolean markushReduction = options.markushDisplayMode != HitColoringAndAlignmentOptions.ORIGINAL_MARKUSH ||
            options.enumerateMarkush;
        if (!markushReduction) {
            // homologies are deconverted when Markush structures are not reduced
            HomologyConversionUtil.deconvertHomologies(target, true);
        }

        if (!graphSearchNeeded) {
            // no graph search needed: return the target itself
            return new Molecule[]{target};
        }

        boolean bestFit = false;
        // Examples: -1 gives best fit, order-sensitive search and one hit; 0 becomes
        // Integer.MAX_VALUE; 5 gives up to five hits with the order sensitivity from the search
        // options.
        if (maxHitCount == -1) {
            bestFit = true;
            // get the hits sequentially
            searcher.setOrderSensitiveSearch(true);
            maxHitCount = 1;
        } else {
            searcher.setOrderSensitiveSearch(searchOptions.isOrderSensitiveSearch());
        }
        if (maxHitCount == 0) {
            maxHitCount = Integer.MAX_VALUE;
        }
        ArrayList<Molecule> displayStructures = new ArrayList<Molecule>();
        hitIndexes = new ArrayList<int[]>();

        // Cloned before target may be replaced by the supergraph, so display structures are built
        // from the caller's molecule.
        Molecule originalTarget = target.cloneMolecule();
        if (markushSupergraph != null) {
            target = markushSupergraph;
        }

        boolean isMarkush = searchOptions.isMarkushEnabled()
            && Supergraph.isMarkushMolecule(target);
        // the hit supergraph is requested when the Markush is enumerated for display
        boolean doEnumerateMarkush = markushReduction && isMarkush;
        // The options are read and written back on each call because whether a hit supergraph is
        // wanted depends on the current target.
        MolSearchOptions mso = searcher.getSearchOptions();
        mso.setMarkushHitSupergraph(doEnumerateMarkush);
        searcher.setSearchOptions(mso);

        Molecule targetForGraphSearch = null;
        Molecule queryForGraphSearch = null;
        // For superstructure search the roles swap: the stored query is searched as the target,
        // the caller's target acts as query, and the query is what gets displayed.
        if (searchType != SUPERSTRUCTURE) {
            targetForGraphSearch = target;
            queryForGraphSearch = (Molecule)query.clone();
        } else {
            targetForGraphSearch = (Molecule)query.clone();
            queryForGraphSearch = target;
        }

        int[] standOrder = null;
        // Only without a given supergraph: a Markush target is aromatized and wrapped in a
        // Supergraph, while any other target is standardized and standOrder records the new-to-old
        // atom mapping. With a supergraph, standOrder stays null and hits are never remapped.
        if (markushSupergraph == null) {
            if (isMarkush) {
                MarkushAromata ma = new MarkushAromata();
                ma.aromatize(targetForGraphSearch);
                targetForGraphSearch = new Supergraph(targetForGraphSearch);
            } else {// atom order must not change for Markush targets
                standOrder = standardizeTarget(targetForGraphSearch);
            }
        }
        if (searchType != SUPERSTRUCTURE) {
            searcher.setTarget(targetForGraphSearch);
        } else {
            searcher.setQuery(targetForGraphSearch);
        }

        Molecule targetForDisplay = null;// to be returned for onscreen display
        if (searchType != SUPERSTRUCTURE) {
            targetForDisplay = originalTarget;
            // Properties are cleared on the clone, not on the caller's target.
            targetForDisplay.clearProperties();
        } else {
            targetForDisplay = query;
        }
        int[] hit = null;
        // The enumerator yields the query variants chosen by enumeratedFeatures; each is searched
        // until it gives no more hits.
        MolEnumerator enumerator = EnumeratorFactory.createEnumerator(
            enumeratedFeatures, queryForGraphSearch);
        enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        boolean getNextEnumeration = true;

        // Each pass starts from a fresh copy so that coloring or rotation from one hit does not
        // carry over into the next structure.
        Molecule targetForDisplayOrig = targetForDisplay.cloneMolecule();
        while (displayStructures.size() < maxHitCount) {
            targetForDisplay = targetForDisplayOrig.cloneMolecule();

            // One-element array used as an out parameter, so getHitAndRotate can return the
            // expanded Markush along with the hit.
            Molecule[] expandedTarget = new Molecule[]{null};

            // take the next enumerated query
            if (getNextEnumeration) {
                // Running out of variants ends the loop even when fewer than maxHitCount
                // structures were found.
                if (enumerator.hasMoreElements()) {
                    queryForGraphSearch = (Molecule)enumerator.nextElement();
                    standardizeQuery(queryForGraphSearch);
                } else {
                    //no more enumerated queries
                    break;
                }
                if (searchType != SUPERSTRUCTURE) {
                    searcher.setQuery(queryForGraphSearch);
                } else {
                    searcher.setTarget(queryForGraphSearch);
                }
                getNextEnumeration = false;
            }

            if (rotate) {
                hit = getHitAndRotate(searcher, queryForGraphSearch,
                        targetForDisplay, standOrder, isMarkush,
                        doEnumerateMarkush, expandedTarget,
                        targetForGraphSearch, bestFit);
                // When the Markush was expanded, the hit is kept as getHitAndRotate returned it;
                // otherwise group hits are flattened and mapped to the original atom order.
                if (hit != null && !doEnumerateMarkush) {
                    hit = rearrangeHitIfNeeded(add2DHitIndexes(hit), standOrder, isMarkush);
                }
            } else {
                hit = searcher.findNext();

                if (hit != null) {
                    hit = add2DHitIndexes(hit);

                    if (doEnumerateMarkush) {
                        expandedTarget[0] = expandMarkush(targetForGraphSearch,
                            queryForGraphSearch, hit);
                    }

                    hit = rearrangeHitIfNeeded(hit, standOrder, isMarkush);
                }
            }
            if (expandedTarget[0] != null) {
                targetForDisplay = expandedTarget[0];
            }
            // No hit means the current variant is used up, so the next pass fetches the next
            // enumerated query.
            if (hit == null) {
                getNextEnumeration = true;
                continue;

            }
            hitIndexes.add(hit);

            if (this.partialClean) {
                // clean the target according to the query hit
                targetForDisplay.partialClean(queryForGraphSearch, hit, null);
            }
            HitDisplayUtil.color(queryForGraphSearch, targetForDisplay, hit, options);
            displayStructures.add(targetForDisplay);
        }
        searcher.setTarget(null);// release target

        int hitCount = displayStructures.size();
        Molecule[] result = new Molecule[hitCount];
        // Both properties are cleared on each returned structure.
        for (int x = 0; x < hitCount; x++) {
            result[x] = displayStructures.get(x);

            // users do not need these properties
            result[x].setProperty("SG_STRUCTURE", null);
            MarkushAromata.clearAllRingProperties(result[x]);
        }
        return result;
    }

    private int[] add2DHitIndexes(int[] hit) {
        // The group hit gives one row of target indexes per query atom. Rows are read column by
        // column, and a short row repeats its last entry. Example: {{1,2},{5}} has maxLen 2,
        // giving 1,5 then 2,5, so [1,5,2,5]. With no group hit the array is returned unchanged.
        int[][] hit2D = searcher.getGroupHit(hit);
        if (hit2D != null) {
            int maxLen = 0;
            for (int i = 0; i < hit2D.length; i++) {
                maxLen = (hit2D[i].length < maxLen)? maxLen : hit2D[i].length;
            }

            IntVector hitV = new IntVector();
            for (int i = 0; i < maxLen; i++) {
                for (int j = 0; j < hit2D.length; j++) {
                    if (hit2D[j].length > i) {
                        hitV.add(hit2D[j][i]);
                    } else {
                        hitV.add(hit2D[j][hit2D[j].length - 1]);
                    }
                }
            }
            hit = hitV.toArray();
        }
        return hit;
    }

    public ArrayList getHitIndexes() {
        // Null until the first call that runs a graph search; after that, the indexes from the
        // latest such call.
        return hitIndexes;
    }

    private void init() throws SearchException {
        graphSearchNeeded = isGraphSearchNeeded(searchOptions, options);
        // When no graph search is needed, everything below is skipped and searcher stays null;
        // getHits returns before it would use it.
        if (!graphSearchNeeded) {
            initialized = true;
            return;
        }

        if (standardizer == null) {
            standardizer = new Standardizer("aromatize");
        }

        searchType = searchOptions.getSearchType();

        if (options.alignmentMode != HitColoringAndAlignmentOptions.ALIGNMENT_OFF && searchType != SUPERSTRUCTURE) {
            int alignmentMode = options.alignmentMode;
            // Partial clean needs query coordinates, so a query of dimension 0 falls back to
            // rotation. Example: PARTIAL_CLEAN with getDim() 0 becomes ROTATE, giving rotate true
            // for a query of two or more atoms and partialClean false.
            if (alignmentMode == HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN &&
                query.getDim() == 0) {
                alignmentMode = HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE;
            }

            rotate = (alignmentMode == HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE);
            if (query.getAtomCount() < 2) {
                // does not allow for 1-atom query to be rotated because no defined rotation axis
                rotate = false;
            }
            partialClean = alignmentMode == HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN;
        }

        enumeratedFeatures =
                SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(),
                    searchOptions.isExactBondMatching(),
                    searchOptions.isTautomerSearch(),
                    searchOptions.getVagueBondLevel());

        searcher = new MolSearch();
        if (licenseEnvironment.equalsIgnoreCase("InstantJChemLicenseEnvironment")) {
            searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        }
        searcher.setSearchOptions(searchOptions);
        // getHits overrides order sensitivity on each call, depending on whether best fit is asked
        // for.
        searcher.setOrderSensitiveSearch(true);
        searcher.setFilter(null);

        initialized = true;
    }

    private int[] getHitAndRotate(MolSearch searcher, Molecule template,
            Molecule targetForDisplay, int[] standOrder, boolean isMarkush,
            boolean doEnumerateMarkush, Molecule[] expandedMarkush,
            Molecule targetForGraphSearch, boolean bestFit)
            throws SearchException, SupergraphException {

        double lowestError = Double.MAX_VALUE;
        int[] bestHit = null;
        MolAligner.AlignmentResult bestAlignment = null;
        MolAligner aligner = null;
        // For plain targets the aligner is built once on the display copy; for expanded Markush
        // each hit yields a different molecule, so the aligner is rebuilt inside the loop.
        if (!doEnumerateMarkush) {// initialized prior to loop for the no-Markush expand case
            aligner = HitDisplayUtil.initRotate(template, targetForDisplay);
        }

        // Up to 20 hits are compared only for best fit on a non-Markush target; in every other
        // case the first hit is taken.
        int hitsToTry = 20;
        if (isMarkush) {
            // only the first hit is used for Markush targets
            hitsToTry = 1;
        }
        if (!bestFit) {
            hitsToTry = 1;
        }
        for (int x = 0; x < hitsToTry; x++) {
            int[] hit = searcher.findNext();
            if (hit == null) {
                break;
            }

            if (doEnumerateMarkush) {
                expandedMarkush[0] = expandMarkush(targetForGraphSearch,
                    template, hit);
                aligner = HitDisplayUtil.initRotate(template, expandedMarkush[0]);//each time a new target must be specified
            }

            // Alignment uses indexes mapped to the original atom order, while bestHit keeps the
            // searcher's raw indexes for the caller to map.
            MolAligner.AlignmentResult alignment = aligner.calculate(
                rearrangeHitIfNeeded(hit, standOrder, isMarkush));
            double error = alignment.error;
            // Using <= means that among equal errors the later hit wins.
            if (error <= lowestError) {
                lowestError = error;
                bestHit = hit;
                bestAlignment = alignment;
            }
        }

        // Rotation happens only when an alignment produced angles; the rotated molecule is the
        // expanded Markush when expansion is on.
        if (bestAlignment != null && bestAlignment.angles[0] != null) {
            HitDisplayUtil.rotateMolecule(doEnumerateMarkush ? expandedMarkush[0] : targetForDisplay,
                aligner, bestAlignment);
        }

        return bestHit;
    }

    /**
     * Rearranges indexes of target atoms when standardization changes order
     * (this is not done for Markush targets).
     *
     * @return new order for target atoms. If Markush, the same as input value
     */
    private static int[] rearrangeHitIfNeeded(int[] hit, int[] standOrder, boolean isMarkush) {
        // Example: standOrder {2,0,1} and hit [0,-1,2] give [2,-1,1].
        if (!isMarkush && standOrder != null) {
            int[] hitForOriginal = new int[hit.length];
            for (int y = 0; y < hit.length; y++) {
                int index = hit[y];
                // Negative entries are kept as they are; non-negative ones map through standOrder.
                // Without a standardization order the hit is kept as it is.
                if (index < 0) {
                    hitForOriginal[y] = index;
                } else {
                    hitForOriginal[y] = standOrder[index];
                }
            }
            hit = hitForOriginal;
        }
        return hit;
    }

    private Molecule expandMarkush(Molecule mol, Molecule queryForGraphSearch, int[] hit) throws SupergraphException {
            // Homology groups are expanded only in the MARKUSH_REDUCTION_HGEXPANSION display mode;
            // the expanded molecule is then given a 2D clean for display.
            boolean expandHomology = options.markushDisplayMode == HitColoringAndAlignmentOptions.MARKUSH_REDUCTION_HGEXPANSION;
            Molecule expanded = ((Supergraph)mol).expand(hit, null, expandHomology);
            if (expandHomology) {
                // expand rewrites the hit in place, so the caller's array holds the expanded indexes.
                hit = HomologyExpansionUtil.expand(expanded, queryForGraphSearch, hit);
            }
            expanded.clean(2, null);

        return expanded;
    }

    /**
     * Graph search is needed only for coloring or alignment with the
     * supported search types.
     */
    private static boolean isGraphSearchNeeded(SearchOptions searchOptions,
            HitColoringAndAlignmentOptions options) {

        int searchType = searchOptions.getSearchType();
        // Alignment never counts for superstructure search. Example: SUBSTRUCTURE with coloring
        // off and rotation on gives true; SUPERSTRUCTURE with coloring off gives false.
        boolean searchModeAllowsIt =
                searchType == SUBSTRUCTURE ||
                searchType == SUPERSTRUCTURE ||
                searchType == FULL ||
                searchType == FULL_FRAGMENT;
        boolean alignment =
            searchType != SUPERSTRUCTURE &&
            options.alignmentMode != HitColoringAndAlignmentOptions.ALIGNMENT_OFF;
        boolean needed = options.coloring || alignment;
        return  searchModeAllowsIt && needed;
    }

    private void standardizeQuery(Molecule mol) throws SearchException {
        // The standardizer is shared with target standardization, so the group and inactive tasks
        // are set anew on each call.
        standardizer.setActiveGroup("query");
        standardizer.setInactiveTasks("removeexplicith");// explicit hydrogens are kept in queries
        standardizer.standardize(mol);
    }

    /**
     *
     * @return - the New->Old index atom mapping
     */
    private int[] standardizeTarget(Molecule mol) throws SearchException {
        // clearInactiveTasks undoes the query setting, so targets get every task of the target
        // group, explicit hydrogen removal included.
        standardizer.setActiveGroup("target");
        standardizer.clearInactiveTasks();
        standardizer.setAtomIndexQuery(true);//this way we have the mapping
        standardizer.standardize(mol);
        // Entry i holds the original index of standardized atom i, which is how
        // rearrangeHitIfNeeded maps hits back.
        return standardizer.getNewToOld();
    }

    /* (non-Javadoc)
     * @see beldetia.license.Licensable#isLicensed()
     */
    public boolean isLicensed() {
        // Always reports licensed, whatever license environment is set.
        return true;
    }

    /* (non-Javadoc)
     * @see beldetia.license.Licensable#setLicenseEnvironment(java.lang.String)
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

}
