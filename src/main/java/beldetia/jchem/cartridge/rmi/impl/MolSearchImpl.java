/*
 * Answers single query-versus-target structure matches over RMI. Each call parses an option string
 * into search options, turns the query and target bytes into molecules, optionally standardizes
 * and tautomerizes them, and runs one library MolSearch. search reports whether the pair matches
 * under the requested search type, while matchCount forces a substructure search and returns the
 * number of hits. Both go through extractOptions, queryToMol and targetStringToMol, then match,
 * which borrows a pooled Standardizer, builds the searcher in createMolSearch, runs it in
 * search(...) and returns the standardizer in a finally block. The MolSearchOptions inside Options
 * is changed along the way, and each call builds its own through extractOptions.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.StructureCache;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.interop.core.InteropOptions;
import beldetia.jchem.interop.core.search.MolSearchOptionsAdapter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.plugin.PluginException;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.CxOptions;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RMI implementation of molecule matching.
 */
public class MolSearchImpl implements MolSearch {

    private static Logger logger = Logger.getLogger(MolSearchImpl.class.getName());

    /**
     * Pairs the parsed option string, which getQueryType still reads for its queryType lookup,
     * with the MolSearchOptions built from it. extractOptions always fills both fields with
     * objects it has just created.
     */
    private static class Options {

        private CxOptions cxOptions;
        private MolSearchOptions molSearchOptions;

        public Options(CxOptions cxOptions, MolSearchOptions molSearchOptions) {
            this.cxOptions = cxOptions;
            this.molSearchOptions = molSearchOptions;
        }

        @Override
        public String toString() {
            return getClass().getName() + "[cxOptions="
                    + cxOptions.toString() + ",molSearchOptions=" + molSearchOptions.toString()
                    + "]";
        }
    }

    protected MolSearchImpl() throws RemoteException {
    }

    /**
     * Parses the options with the caller's search type and builds both molecules. A match is
     * reported when match(...) returns a positive value, which on this non-counting path is 1 or
     * 0.
     */
    public boolean search(int structureType, int searchType, byte[] query,
            String stdrConfig, boolean queryStdrNeeded,
            boolean calcQueryGenericTautomer, String options, boolean absStereo,
            byte[] target, boolean targetStdrNeeded,
            boolean calcTargetGenericTautomer, boolean protectTautomerChirality)
            throws RemoteException {
        Molecule queryMolecule = null;
        Molecule targetMolecule = null;
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("structureType="
                        + InteropOptions.tableTypeToString(structureType)
                        + ", searchType=" + searchType + ", query="
                        + JFunctions.decodeDbString(query)
                        + ", stdrConfig=" + stdrConfig
                        + ", queryStdrNeeded=" + queryStdrNeeded
                        + ", calcQueryGenericTautomer=" + calcQueryGenericTautomer
                        + ", options=" + options + ", absStereo=" + absStereo + ", target="
                        + JFunctions.decodeDbString(target)
                        + ", targetStdrNeeded=" + targetStdrNeeded
                        + ", calcTargetGenericTautomer=" + calcTargetGenericTautomer
                        + ", protectTautomerChirality=" + protectTautomerChirality);
            }
            Options opt = extractOptions(searchType, options);
            queryMolecule = queryToMol(query, opt);
            targetMolecule = targetStringToMol(target, structureType, opt, targetStdrNeeded);
        	
            return match(structureType, false,
                    queryMolecule, stdrConfig, queryStdrNeeded, calcQueryGenericTautomer,
                    opt, absStereo,
                    targetMolecule, targetStdrNeeded, calcTargetGenericTautomer, protectTautomerChirality) > 0;
        } catch (MolFormatException mfe) {
            // queryToMol runs first, so a still-null queryMolecule means the query failed to
            // parse. Once the query is set, any later MolFormatException is reported against the
            // target.
            if (queryMolecule == null) {
                throw new StructureFormatException(
                        "Invalid query: " + mfe.getMessage());
            } else {
                throw new StructureFormatException(
                        "Invalid target: " + mfe.getMessage());
            }
        } catch (Throwable tbl) {
            // Other failures go to the shared handler; if it returns without throwing, the method
            // falls through to false.
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return false;
    }

    /**
     * Uses the same pipeline as search, but match is asked for a hit count, so the returned number
     * is the library searcher's count rather than 0 or 1.
     */
    public int matchCount(int structureType,
            byte[] query, String stdrConfig, boolean queryStdrNeeded,
            boolean calcQueryGenericTautomer,
            String options, boolean absStereo, byte[] target, boolean targetStdrNeeded,
            boolean calcTargetGenericTautomer, boolean protectTautomerChirality)
            throws RemoteException {
        
        try {
            // The search type is always forced to SUBSTRUCTURE, overriding any type given in the option
            // string.
            Options opt = extractOptions(SearchConstants.SUBSTRUCTURE, options);
            Molecule queryMolecule = queryToMol(query, opt);
            Molecule targetMolecule = targetStringToMol(target, structureType, opt, targetStdrNeeded);
            return match(structureType, true,
                    queryMolecule, stdrConfig, queryStdrNeeded, calcQueryGenericTautomer,
                    opt, absStereo,
                    targetMolecule, targetStdrNeeded, calcTargetGenericTautomer, protectTautomerChirality);
        } catch (Throwable tbl) { 
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return 0;
    }

    /**
     * Borrows one Standardizer only when either side needs it. The query step and the target step
     * each receive it only if their own flag asks for standardization, and get null otherwise.
     */
    private int match(int structureType, boolean reportMatchCount,
            Molecule queryMolecule,
            String stdrConfig, boolean queryStdrNeeded, boolean calcQueryGenericTautomer, 
            Options options, boolean absStereo, 
            Molecule targetMolecule, boolean targetStdrNeeded, boolean calcTargetGenericTautomer, boolean protectTautomerChirality) 
            throws Exception {
    	Standardizer standardizer = null;
        if (queryStdrNeeded || targetStdrNeeded) {
            // Without an explicit config, structure type 4 gets plain aromatization while every
            // other type also has explicit hydrogens removed. The string chosen here is also the
            // pool key the standardizer is recycled under below.
            if (stdrConfig == null) {
                if (structureType == 4) { 
                	stdrConfig = "aromatize";
                } else {
                	stdrConfig = "aromatize..removeexplicitH";
                }
            }
            standardizer = Pools.getCreateStandardizer(stdrConfig);
        }
        try { 
        	beldetia.sss.search.MolSearch molSearch = 
        		createMolSearch(structureType, queryMolecule, queryStdrNeeded ? standardizer : null,
        				options, absStereo, calcQueryGenericTautomer, protectTautomerChirality);
        	return search(structureType, molSearch, reportMatchCount, targetMolecule, targetStdrNeeded ? standardizer : null,
        			calcTargetGenericTautomer, protectTautomerChirality);
        } finally {
        	// Runs in finally, so the standardizer goes back to the pool under the same config key
        	// it was taken with, even when building or running the search throws.
        	if (standardizer != null) {
                Pools.recycleStandardizer(stdrConfig, standardizer);
        	}
        }
    }

    /**
     * Chooses the parser from the flags. A target that will be standardized, or any target in a
     * duplicate search, is read with the general MolHandler. Otherwise structure type 3 is
     * decompressed and read as a Markush supergraph, and any other type is read as CXSMILES into
     * an RgMolecule.
     */
    private Molecule targetStringToMol(byte[] target, int structureType, Options options, boolean targetStdrNeeded) throws SupergraphException, IOException {
        Molecule targetMol = null;
        try {
            Object o;
            if (targetStdrNeeded || isDuplicateSearch(options.molSearchOptions)) {
                MolHandler mh = new MolHandler(target);
                o = mh.getMolecule();
            } else if (structureType == 3) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("About to decompress markush data of "+target.length+" bytes length...");
                }
                // target is reassigned here, so if the supergraph read then fails, the logged
                // offending structure is the decompressed bytes.
                target = StructureCache.decompressMarkush(target);
                o = Supergraph.readMarkushSupergraph(target);
            } else {
                o = new RgMolecule();
                CxsmilesImport cxsmi = new CxsmilesImport();
                cxsmi.readMol(new String(target), (Molecule) o);
            }
            return (Molecule)o;
        } catch (MolFormatException ex) {
            // The bytes are logged and the exception is rethrown unchanged, so search can still
            // label it as a target error.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Offending structure: '"+(target == null ? null : new String(target))+"'");
            }
            throw ex;
        }
    }

    /**
     * Prepares the query in a fixed order before handing it to a new library searcher: standardize
     * it, then (duplicate search only) replace it with its generic tautomer, then aromatize
     * Markush queries in duplicate search. Target type 3 switches on Markush matching before the
     * stereo model is chosen.
     */
    private beldetia.sss.search.MolSearch createMolSearch(int targetType,
            Molecule queryMolecule, Standardizer standardizer,
            Options options, boolean absStereo,
            boolean calcQueryGenericTautomer, boolean protectTautomerChirality) throws Exception {
        MolSearchOptions molSearchOptions = options.molSearchOptions;

        boolean isDuplicateSearch = isDuplicateSearch(molSearchOptions);        
        if (standardizer != null) {
            TableInfo.standardize(queryMolecule, standardizer, isDuplicateSearch);
        }
        if (isDuplicateSearch && calcQueryGenericTautomer) {
            queryMolecule = calcGenericTautomer(queryMolecule, protectTautomerChirality);
        }
        // An empty query, such as queryToMol returns for blank input, is never treated as Markush,
        // because the atom-count check short-circuits first.
        boolean isMarkushQuery = (queryMolecule.getAtomCount() != 0) && Supergraph.isMarkushMolecule(queryMolecule); 
        if (isMarkushQuery && isDuplicateSearch) {
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(queryMolecule);
        }
        boolean markushTarget = targetType == 3;
        if (markushTarget) {
            // This changes the options object held in Options, so the setting is seen by
            // setStereoModel and by the searcher built below.
            molSearchOptions.setMarkushEnabled(true);
        }
        setStereoModel(molSearchOptions, targetType);

        beldetia.sss.search.MolSearch msearch = new beldetia.sss.search.MolSearch();

        // Query and target always get the same absolute-stereo setting.
        molSearchOptions.setQueryAbsoluteStereo(absStereo);
        molSearchOptions.setTargetAbsoluteStereo(absStereo);
        msearch.setSearchOptions(molSearchOptions);

        msearch.setQuery(queryMolecule);
        return msearch;
    }

    // Replaces the default stereo model depending on the target type and search type
    private void setStereoModel(MolSearchOptions searchOptions, int targetType) {
        int model = searchOptions.getStereoModel();
        int searchType = searchOptions.getSearchType();
        // Only stereo model 3 is replaced; any other model in the options is kept. Target type 3
        // gets the default model; otherwise substructure and superstructure search get the global
        // model, type 4 gets the default, and the rest get the local model. For example, a
        // duplicate search on type 0 ends with the local model.
        if (model == 3) {
            if (targetType == 3) {
                searchOptions.setStereoModel(SearchConstants.STEREO_MODEL_DEFAULT);
            } else if (searchType == SearchConstants.SUBSTRUCTURE || searchType == SearchConstants.SUPERSTRUCTURE) {
                searchOptions.setStereoModel(SearchConstants.STEREO_MODEL_GLOBAL);
            } else if (targetType == 4) {
                searchOptions.setStereoModel(SearchConstants.STEREO_MODEL_DEFAULT);
            } else {
                searchOptions.setStereoModel(SearchConstants.STEREO_MODEL_LOCAL);
            }
        }
    }


    /**
     * Resolves the flag that queryToMol passes to MolHandler when parsing the query. The first
     * character of the queryType option selects automatic (D/d, also used when the option is
     * absent), forced false (L/l) or forced true (R/r); any other character raises the bad-value
     * exception. For example, a value starting with 'l' gives option 1 and returns false whatever
     * the search type.
     */
    public static boolean getQueryType(Options options) {
    	CxOptions jcOptions = options.cxOptions;
        SearchOptions searchOptions = options.molSearchOptions;
        
        
        int queryTypeOption = 0;
        if (jcOptions != null) {
            char carr[] = jcOptions.getValue("queryType");
            if (carr != null) {
                switch (carr[0]) {
                    case 'D':
                    case 'd':
                        queryTypeOption = 0;
                        break;
                    case 'L':
                    case 'l':
                        queryTypeOption = 1;
                        break;
                    case 'R':
                    case 'r':
                        queryTypeOption = 2;
                        break;
                    default:
                        CxOptions.throwBadOptionValueException(carr, "queryType");
                }
            }
        }
        boolean queryType = true;
        // Automatic gives false for duplicate, similarity, superstructure or tautomer search, and true
        // otherwise.
        if (queryTypeOption == 0) {
            // Automatic
            if (searchOptions.getSearchType() == SearchConstants.DUPLICATE
                    || searchOptions.getSearchType() == SearchConstants.SIMILARITY
                    || searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE
                    || searchOptions.isTautomerSearch()) {
                queryType = false;
            } else {
                queryType = true;
            }
        } else if (queryTypeOption == 1) {
            // Simple
            queryType = false;
        } else if (queryTypeOption == 2) {
            // Advanced
            queryType = true;
        }
        if (logger.isLoggable(Level.FINER)){
            logger.finer("queryType=" + queryType);
        }
        return queryType;
    }    

    
    /**
     * Finishes a prepared searcher against one target. It standardizes the target, for duplicate
     * search with calcTargetGenericTautomer replaces it with its generic tautomer, sets it on the
     * searcher, and returns either the hit count or 1 or 0 for match or no match.
     */
    public int search(int structureType,
            beldetia.sss.search.MolSearch molSearch,
            boolean isMatchCount,
            Molecule targetMol, Standardizer standardizer,
            boolean calcTargetGenericTautomer, boolean protectTautomerChirality)
            throws Exception {
        if (logger.isLoggable(Level.FINER)){
            logger.finer("isMatching: target="+targetMol+", calcTargetGenericTautomer="+calcTargetGenericTautomer
            		+", protectTautomerChirality="+protectTautomerChirality);
        }
        if (standardizer != null) {
            // The target is standardized with the last argument fixed to true, whereas
            // createMolSearch passes whether the search is a duplicate search.
            TableInfo.standardize(targetMol, standardizer, true);
        }
        
        if (isDuplicateSearch(molSearch.getSearchOptions()) && calcTargetGenericTautomer) {
        	// Recorded from the original target, before the generic tautomer replaces targetMol on
        	// the next line.
        	molSearch.setOrigTargetMayBeMarkush(ExpansionUtil.isMarkushMolecule(targetMol));
            targetMol = calcGenericTautomer(targetMol, protectTautomerChirality);
            MolSearchOptions mso = molSearch.getSearchOptions();
            // A data S-group comparator is added to the searcher's options, and the options are
            // then set on the searcher again.
            mso.addUserComparator(new DataSgroupComparator(2,"BEC"));
            molSearch.setSearchOptions(mso);
        }
        molSearch.setTarget(targetMol);
        try {
            if (isMatchCount) {
                int matchCount = calcMatchCount(molSearch);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("returning matchCount="+matchCount);
                }
                return matchCount;
            } else {
                if (molSearch.isMatching()) {
                	if (logger.isLoggable(Level.FINER)){
                		logger.finer("returning isMatching=1");
                	}
                    return 1;
                }
            }
        } catch (SearchException ex) {
            throw ex;
        }
        if (logger.isLoggable(Level.FINER)){
            logger.finer("returning matchCount=0");
        }
        return 0;
    }

    /**
     * Builds a new tautomerization plugin on each call, set to produce the generic tautomer and,
     * when asked, to protect every tetrahedral stereo center. It returns the plugin's first
     * structure, and a PluginException is wrapped in DatabaseSearchException.
     */
    private Molecule calcGenericTautomer(Molecule mol, boolean protectTautomerChirality) throws DatabaseSearchException {
    	Molecule genericTautomer = null;
        TautomerizationPlugin tautomerizationPlugin = null;
        if (tautomerizationPlugin == null) {
            tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        	tautomerizationPlugin.setTakeGenericTautomer(true);
        	tautomerizationPlugin.setProtectAllTetrahedralStereoCenters(protectTautomerChirality);
        }
        try {
            tautomerizationPlugin.setMolecule(mol);
            tautomerizationPlugin.run();
            genericTautomer = tautomerizationPlugin.getStructure(0);
        } catch (PluginException e) {
            e.printStackTrace();
            throw new DatabaseSearchException(e);
        }
        return genericTautomer;
    }

    
    
    
    
    /**
     * Returns the library searcher's hit count for the target already set on it.
     */
    private int calcMatchCount(beldetia.sss.search.MolSearch msearch) throws Exception {
        return msearch.getMatchCount();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws RemoteException {
        
        // Runs one duplicate search between two CXSMILES strings that differ only in the chirality
        // mark at one center, with query standardization and both generic-tautomer options on, and
        // prints the result.
        String q = "NS(=O)(=O)[C@H]1CCNC1 |r|";
        String t = "NS(=O)(=O)[C@@H]1CCNC1 |r|";
        MolSearchImpl mi = new MolSearchImpl();
        System.out.println(mi.search(0, SearchConstants.DUPLICATE, 
                q.getBytes(), null, true, true, "t:d", true, t.getBytes(), 
                false, true, false));
    }

    /**
     * A null query, a single space or the literal text null yields an empty Molecule. Anything
     * else is parsed with the flag from getQueryType. Bytes become a String through the platform
     * default charset.
     */
    private Molecule queryToMol(byte[] query, Options options) throws MolFormatException {
        if (query == null || new String(query).equals(" ") || new String(query).equals("null")) {
            return new Molecule();
        } else {
        	boolean queryType = getQueryType(options);
            return new MolHandler(query, queryType).getMolecule();
        }
    }

    /**
     * Builds CxOptions from the string even when it is null, but runs the adapter that fills
     * MolSearchOptions only when a string is given. A searchType of -1 keeps whatever search type
     * the option string set; any other value overrides it, as matchCount does with SUBSTRUCTURE.
     * An IllegalArgumentException from parsing is rethrown as IllegalOptionException carrying the
     * parser's message.
     */
    private Options extractOptions(int searchType, String options)
    		throws IllegalOptionException {
    	try {
    		MolSearchOptions molSearchOptions = new MolSearchOptions();
    		CxOptions jcOptions = new CxOptions(options);
    		// setting mol search options from cxopt string
    		if (options!=null) {
	    		MolSearchOptionsAdapter molSoAdapter = new MolSearchOptionsAdapter();
	    		molSoAdapter.setOptions(molSearchOptions, options);
    		}
            if (searchType != -1) {
                molSearchOptions.setSearchType(searchType);
            }
            return new Options(jcOptions, molSearchOptions);
            
    	} catch (IllegalArgumentException iae) {
    		throw new IllegalOptionException("Invalid search option: "+iae.getMessage());
    	}
    }

    private boolean isDuplicateSearch(SearchOptions searchOptions) {
        return searchOptions.getSearchType() == SearchConstants.DUPLICATE;
    }
    
}
