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
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

/**
 * Hit finder for display: searches the query in a target (or a Markush structure), then returns
 * the matched targets aligned and colored according to the options. Setup is lazy and happens on
 * the first getHits call, so option objects changed after that call are not picked up again.
 */
public class HitDisplayTool implements SearchConstants, Licensable {
	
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
    
    private boolean initialized = false;
    private boolean graphSearchNeeded = false;
    
    private ArrayList<int[]> hitIndexes = null;
    
	/**
	 * Constructs a new HitDisplayTool.
	 * @param options options controlling the alignment and coloring.
	 * @param searchOptions search options.
	 * @param standardizer standardizer set up with structure cleaning properties. It is used for searching
	 * the hits. The standardizer is used with both the query and the target. Therefore it
	 * should not transform the structures extremely. Leave it null to provide default cleaning.
	 * @param query query molecule. It is used for searching and for rotating
	 * the molecule to the same direction as the query.
	 */
	public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions, 
			Standardizer standardizer, Molecule query){
		this.options = options;
		this.searchOptions = searchOptions;
		this.standardizer = standardizer;
		this.query = query;
	}

	/**
	 * Returns only the best occurrence of the query in the target. Aligned and optionally colored according to the options.
	 * @param target target structure
	 * @return null if there is no hit
	 * @throws SearchException
	 * @throws SupergraphException
	 * @throws MolFormatException
	 */
	public Molecule getHit(Molecule target) throws SearchException, SupergraphException, MolFormatException{
		Molecule[] hits = this.getHits(target, (byte[])null, -1);
		if (hits.length == 0) return null;
		return hits[0];
	}
	
	/**
	 * Returns the first maxHitCount hits between the given query and the target. Aligned and optionally colored according to the options.
	 * @param target target structure
	 * @param markushSource source of a Markush structure searched instead of the target, or null
	 * @param maxHitCount the maximal number of hits returned. -1 means only 1 hit returned. 0 means all hits.
	 * But note that if maxHitCount == -1 then the best hit will be returned.
	 * @throws MolFormatException
	 * @throws SupergraphException
	 * @throws SearchException
	 */
	public Molecule[] getHits(Molecule target, byte[] markushSource, int maxHitCount) 
		throws MolFormatException, SupergraphException, SearchException{
		Molecule markush = null;
		if (markushSource != null) markush = MolImporter.importMol(markushSource);
		return this.getHits(target, markush, maxHitCount);
	}
	
	/**
	 * Returns the first maxHitCount hits between the given query and the target. Aligned and optionally colored according to the options.
	 * @param target target structure
	 * @param markush Markush structure searched instead of the target, or null.
	 * If markush is a regular one (not a Supergraph), this function will convert it to a Supergraph internally.
	 * @param maxHitCount the maximal number of hits returned. -1 means only 1 hit returned. 0 means all hits.
	 * But note that if maxHitCount == -1 then the best hit will be returned.
	 * @throws SearchException
	 * @throws SupergraphException
	 */
	public Molecule[] getHits(Molecule target, Molecule markush, int maxHitCount) 
		throws SupergraphException, SearchException{
		if ((Object)markush instanceof Supergraph) return getHits(target, (Supergraph)(Object)markush, maxHitCount);
		if ((markush != null) && Supergraph.isMarkushMolecule(markush)){
			Supergraph supergraph = new Supergraph();
			try{
				supergraph.loadStructure(markush);
			} catch(SupergraphException se){
				supergraph.setMolecule(markush);
			}
			return getHits(target, supergraph, maxHitCount);
		}
		return getHits(target, (Supergraph)null, maxHitCount);
	}
	
	/**
	 * The target passed in is changed in place when homologies are deconverted; the returned
	 * structures are clones. Search type 6 swaps the roles: the query becomes the search target
	 * and the enumerated structure becomes the query side, so the displayed molecule is then built
	 * from the query.
	 */
	private Molecule[] getHits(Molecule target, Supergraph markushSupergraph, int maxHitCount) 
		throws SearchException, SupergraphException{
		Object current = target;
		if (!initialized) init();

		boolean markushReduction = (options.markushDisplayMode != 0) || options.enumerateMarkush;
		if (!markushReduction){
			// Homology groups are only kept when a Markush display mode or Markush enumeration is
			// requested; otherwise they are converted back before searching.
			HomologyConversionUtil.deconvertHomologies((Molecule)current, true);
		}

		// Some search modes do not result in structure changes.
		if (!graphSearchNeeded){
			// Without graph search the target itself is returned unaligned and uncolored, and
			// hitIndexes keeps the value from the previous call.
			return new Molecule[]{(Molecule)current};
		}

		// Get the structures.
		boolean bestFit = false;
		// -1 asks for the best hit, which getHitAndRotate picks from up to 20 candidates by
		// alignment error; order-sensitive search is forced so those candidates are distinct
		// mappings.
		if (maxHitCount == -1){
			bestFit = true;
			searcher.setOrderSensitiveSearch(true);
			maxHitCount = 1;
		}
		else searcher.setOrderSensitiveSearch(searchOptions.isOrderSensitiveSearch());
		// 0 means unlimited; the loop then ends only when the enumerator runs out.
		if (maxHitCount == 0) maxHitCount = Integer.MAX_VALUE;

		ArrayList<Molecule> displayStructures = new ArrayList<>();
		hitIndexes = new ArrayList<>();
		// The target is cloned before the searcher standardizes it, so the display copy keeps the
		// original atom order; standOrder maps hit indexes back onto that order.
		Molecule originalTarget = ((Molecule)current).cloneMolecule();

		// Setting the searcher
		if (markushSupergraph != null) current = markushSupergraph;
		boolean isMarkush = searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule((Molecule)current);
		boolean doEnumerateMarkush = markushReduction && isMarkush;
		MolSearchOptions mso = searcher.getSearchOptions();
		mso.setMarkushHitSupergraph(doEnumerateMarkush);
		searcher.setSearchOptions(mso);
		Molecule targetForGraphSearch = null;
		Molecule queryForGraphSearch = null;

		Object searchTarget;
		Object enumerated;
		if (searchType != 6){
			searchTarget = current;
			enumerated = (Molecule)query.clone();
		}
		else{
			searchTarget = (Molecule)query.clone();
			enumerated = current;
		}

		// Search
		int[] standOrder = null;
		if (markushSupergraph == null){
			if (isMarkush){
				MarkushAromata ma = new MarkushAromata();
				ma.aromatize((Molecule)searchTarget);
				// Only aromatized here when no supergraph was passed in. A supergraph passed in is
				// searched as is and standOrder stays null, so rearrangeHitIfNeeded must treat
				// every Markush case as already mapped.
				searchTarget = new Supergraph((Molecule)searchTarget);
			}
			else{
				standOrder = standardizeTarget((Molecule)searchTarget);
			}
		}

		if (searchType != 6){
			searcher.setTarget((Molecule)searchTarget);
		}
		else{
			searcher.setQuery((Molecule)searchTarget);
		}

		Molecule targetForDisplay = null;
		if (searchType != 6){
			targetForDisplay = originalTarget;
			targetForDisplay.clearProperties();
		}
		else{
			targetForDisplay = query;
		}

		int[] hit = null;
		MolEnumerator enumerator = EnumeratorFactory.createEnumerator(enumeratedFeatures, (Molecule)enumerated);
		// Each enumerated form of the query gets its own search. A null hit moves on to the next
		// form, and the loop stops when the forms run out or maxHitCount hits are collected.
		enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
		boolean getNextEnumeration = true;
		Molecule targetForDisplayOrig = targetForDisplay.cloneMolecule();

		while (displayStructures.size() < maxHitCount){
			// Every hit starts from a fresh copy, so rotating, cleaning or coloring one hit never
			// affects the next.
			targetForDisplay = targetForDisplayOrig.cloneMolecule();
			Molecule[] expandedTarget = new Molecule[1];
	
			if (getNextEnumeration){
				if (enumerator.hasMoreElements()){
					enumerated = (Molecule)enumerator.nextElement();
					standardizeQuery((Molecule)enumerated);
					
					if (searchType != 6){
						searcher.setQuery((Molecule)enumerated);
					}
					else{
						searcher.setTarget((Molecule)enumerated);
					}
					
					getNextEnumeration = false;
				}
				else{
					break;
				}
			}
	
			if (rotate){
				hit = getHitAndRotate(searcher, (Molecule)enumerated, targetForDisplay, standOrder, isMarkush, doEnumerateMarkush, expandedTarget, (Molecule)searchTarget, bestFit);
				// For an expanded Markush, hit indexes already refer to the expanded structure, so
				// the 2D group hit flattening is skipped there.
				if ((hit != null) && !doEnumerateMarkush) hit = add2DHitIndexes(hit);
				if (hit != null) hit = rearrangeHitIfNeeded(hit, standOrder, isMarkush);
			}
			else{
				hit = searcher.findNext();
				if (hit != null){
					hit = add2DHitIndexes(hit);
					if (doEnumerateMarkush) expandedTarget[0] = expandMarkush((Molecule)searchTarget, (Molecule)enumerated, hit);
					// The group hits are flattened before expansion, because expandMarkush needs
					// indexes in searchTarget numbering; only afterwards are they mapped to the
					// original order.
					hit = rearrangeHitIfNeeded(hit, standOrder, isMarkush);
				}
			}
			
			if (expandedTarget[0] != null) targetForDisplay = expandedTarget[0];
			
			if (hit == null){
				getNextEnumeration = true;
				continue;
			}
			hitIndexes.add(hit);

			if (partialClean) targetForDisplay.partialClean((MoleculeGraph)enumerated, hit, null);
			HitDisplayUtil.color((Molecule)enumerated, targetForDisplay, hit, options);
			displayStructures.add(targetForDisplay);
		}

		// Cleaning
		searcher.setTarget(null);
		
		int hitCount = displayStructures.size();
		Molecule[] result = new Molecule[hitCount];
		for (int x = 0; x < hitCount; x++){
			result[x] = (Molecule)displayStructures.get(x);
			// Supergraph and ring markers left by the Markush handling are removed from the
			// returned structures.
			result[x].setProperty("SG_STRUCTURE", null);
			MarkushAromata.clearAllRingProperties(result[x]);
		}
		
		return result;
	}
	
	/**
	 * Flattens a group hit round by round. Example: groups {1,2} and {5} give 1,5,2,5, so a
	 * shorter group repeats its last index. The result can be longer than the query atom count; a
	 * null group hit keeps the plain hit.
	 */
	private int[] add2DHitIndexes(int[] hit){
		int[][] hit2D = searcher.getGroupHit(hit);
		if (hit2D != null){
			int maxLen = 0;
			for (int i = 0; i < hit2D.length; i++){
				maxLen = hit2D[i].length < maxLen ? maxLen : hit2D[i].length;
			}
			IntVector hitV = new IntVector();
			for (int i = 0; i < maxLen; i++){
				for (int j = 0; j < hit2D.length; j++){
					if (hit2D[j].length > i){
						hitV.add(hit2D[j][i]);
					}
					else{
						hitV.add(hit2D[j][hit2D[j].length - 1]);
					}
				}
			}
			hit = hitV.toArray();
			return hit;
		}
		return hit;
	}
	
	/**
	 * Returns the hit arrays from the latest getHits call, in the same order as the returned
	 * structures; it is null before the first search.
	 */
	public ArrayList getHitIndexes(){
		return hitIndexes;
	}

	/**
	 * Sets up the tool from the given searchOptions, standardizer and options.
	 * @throws SearchException
	 */
	private void init() throws SearchException{
		// Check if graph search is needed or not.
		this.graphSearchNeeded = isGraphSearchNeeded(searchOptions, options);
		
		if (!graphSearchNeeded){
			this.initialized = true;
			return;
		}
		
		// Default cleaning is aromatization only, so the target is not changed drastically and
		// stays comparable to the original.
		if (standardizer == null) standardizer = new Standardizer("aromatize");
		searchType = searchOptions.getSearchType();
		if ((options.alignmentMode != 0) && (searchType != 6)){
			int alignmentMode = options.alignmentMode;
			// Partial cleaning needs query coordinates; a query with dimension 0 falls back to
			// rotation. With fewer than 2 atoms there is nothing to rotate.
			if ((alignmentMode == 2) && (query.getDim() == 0)){
				alignmentMode = 1;
			}
			this.rotate = alignmentMode == 1;
			if (query.getAtomCount() < 2) this.rotate = false;
			this.partialClean = alignmentMode == 2;
		}

		enumeratedFeatures = SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(), searchOptions.isExactBondMatching(),
			searchOptions.isTautomerSearch(), searchOptions.getVagueBondLevel());
		
		searcher = new MolSearch();
		if (licenseEnvironment.equalsIgnoreCase("InstantJChemLicenseEnvironment")){
			searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
		}
		searcher.setSearchOptions(searchOptions);
		// Order-sensitive search is set here only as a start; getHits resets it on every call.
		searcher.setOrderSensitiveSearch(true);
		searcher.setFilter(null);
		initialized = true;
	}
	
	private int[] getHitAndRotate(MolSearch searcher, Molecule template, Molecule targetForDisplay, int[] standOrder,
		boolean isMarkush, boolean doEnumerateMarkush, Molecule[] expandedMarkush, Molecule targetForGraphSearch, boolean bestFit) 
			throws SearchException, SupergraphException{
		// The comparison is <=, so when errors tie the later hit wins. For a Markush target or
		// when the best fit is not asked for, only the first hit is tried.
		double lowestError = Double.MAX_VALUE;
		int[] bestHit = null;
		MolAligner.AlignmentResult bestAlignment = null;
		MolAligner aligner = null;
		
		if (!doEnumerateMarkush){
			aligner = HitDisplayUtil.initRotate(template, targetForDisplay);
		}
		
		int hitsToTry = 20;
		if (isMarkush) hitsToTry = 1;
		if (!bestFit) hitsToTry = 1;
		for (int x = 0; x < hitsToTry; x++){
			int[] hit = searcher.findNext();
			if (hit == null) break;
			
			if (doEnumerateMarkush){
				expandedMarkush[0] = expandMarkush(targetForGraphSearch, template, hit);
				aligner = HitDisplayUtil.initRotate(template, expandedMarkush[0]);
			}

			int[] mappedHit = rearrangeHitIfNeeded(hit, standOrder, isMarkush);
			// For a non-expanded target the aligner is built once against the display copy;
			// rearranged indexes are needed here because that copy is in the original atom order.
			MolAligner.AlignmentResult alignment = aligner.calculate(mappedHit);
			double error = alignment.error;
			if (error <= lowestError){
				lowestError = error;
				bestHit = hit;
				bestAlignment = alignment;
			}
		}
		// The molecule is only rotated when the alignment produced angles.
		if ((bestAlignment != null) && (bestAlignment.angles[0] != null)) HitDisplayUtil.rotateMolecule(doEnumerateMarkush ? expandedMarkush[0] : targetForDisplay, aligner, bestAlignment);			
		return bestHit;
	}
	
	private static int[] rearrangeHitIfNeeded(int[] hit, int[] standOrder, boolean isMarkush){
		if (!isMarkush && (standOrder != null)){
			int[] hitForOriginal = new int[hit.length];
			for (int y = 0; y < hit.length; y++) {
				int index = hit[y];
				if (index < 0) {
					hitForOriginal[y] = index;
				} else {
					// Negative entries are kept as they are (unmatched atoms); any other index is
					// mapped from standardized to original order. Without a standardization
					// order the hit is kept as it is.
					hitForOriginal[y] = standOrder[index];
				}
			}
			hit = hitForOriginal;
		}
		return hit;
	}

	private Molecule expandMarkush(Molecule mol, Molecule queryForGraphSearch, int[] hit) throws SupergraphException{
		boolean expandHomology = options.markushDisplayMode == 2;
		Molecule expanded = ((Supergraph)(Object)mol).expand(hit, null, expandHomology);
		if (expandHomology){
			hit = HomologyExpansionUtil.expand(expanded, queryForGraphSearch, hit);
		}
		// The expanded structure gets new atoms without good coordinates, so it is cleaned in 2D
		// before it is aligned or shown.
		expanded.clean(2, null);
		return expanded;
	}	
	
	private static boolean isGraphSearchNeeded(SearchOptions searchOptions, HitColoringAndAlignmentOptions options){
		int searchType = searchOptions.getSearchType();
		boolean searchModeAllowsIt = (searchType == 2) || (searchType == 6)
			|| (searchType == 4) || (searchType == 7);
		boolean alignment = (searchType != 6) && (options.alignmentMode != 0);
		boolean needed = options.coloring || alignment;
		return searchModeAllowsIt && needed;
	}
	
	/**
	 * Standardizes the query with the "query" task group,
	 * skipping the removal of explicit hydrogens.
	 * @throws SearchException
	 */
	private void standardizeQuery(Molecule mol) throws SearchException{
		standardizer.setActiveGroup("query");
		standardizer.setInactiveTasks("removeexplicith");
		standardizer.standardize(mol);
	}

	/**
	 * Standardizes the target. Uses the "target" tasks only, which should not
	 * be extreme changes.
	 * @return the "new to old" mapping of the atoms indexes
	 * @throws SearchException
	 */
	private int[] standardizeTarget(Molecule mol) throws SearchException{
		standardizer.setActiveGroup("target");
		standardizer.clearInactiveTasks();
		standardizer.setAtomIndexQuery(true);
		standardizer.standardize(mol);
		int[] newToOld = standardizer.getNewToOld();
		return newToOld;
	}
	
	public boolean isLicensed() {
		return true;
	}

	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}
}
