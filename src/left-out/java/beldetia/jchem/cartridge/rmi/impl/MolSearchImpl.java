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
 * RMI object providing structure search functionalities of the
 * cartridge.
 */
public class MolSearchImpl implements MolSearch
{
	private static Logger logger = Logger.getLogger(MolSearchImpl.class.getName());
	
	/**
	 * Container class for grouping JChem (CxOptions) and Sss 
	 * (MolSearchOptions) options
	 */
	private static class Options
	{
		private CxOptions cxOptions;
		private MolSearchOptions molSearchOptions;
		
		public Options(CxOptions cxOptions, MolSearchOptions molSearchOptions)
		{
			this.cxOptions = cxOptions;
			this.molSearchOptions = molSearchOptions;
		}
		
		public String toString()
		{
			return getClass().getName() + "[cxOptions=" + cxOptions.toString() + ",molSearchOptions=" + molSearchOptions.toString() + "]"; 
		}
	}
	
	
	protected MolSearchImpl() throws RemoteException
	{

	}
	
	/**
	 * Performs the search given the query and the target
	 * 
	 * @param	structureType what kind of structures does the target table contain
	 * @param	searchType the search type to set on the search options
	 * @param	query query structure
	 * @param	stdrConfig standardizer configuration
	 * @param	queryStdrNeeded set to true if the query should be standardized
	 * @param	calcQueryGenericTautomer set to true if the generic tautomer of the query is used in duplicate search
	 * @param	options search options
	 * @param	target the target structure
	 * @param	targetStdrNeeded is true if the target should be standardized
	 * @param	calcTargetGenericTautomer set to true if the generic tautomer of the target is used in duplicate search
	 * 
	 * @return	true if the query matches the target
	 * @throws RemoteException 
	 */
	public boolean search(int structureType,
	                      int searchType, 
	                      byte[] query,
	                      String stdrConfig,
	                      boolean queryStdrNeeded,
	                      boolean calcQueryGenericTautomer,
	                      String options,
	                      boolean absStereo,
	                      byte[] target,
	                      boolean targetStdrNeeded,
	                      boolean calcTargetGenericTautomer,
	                      boolean protectTautomerChirality) throws RemoteException
	{
		Molecule queryMolecule = null;
		Molecule targetMolecule = null;
		
		try
		{
			if (logger.isLoggable(Level.FINER)) logger.finer("structureType=" + InteropOptions.tableTypeToString(structureType) + ", searchType=" + searchType + ", query=" + JFunctions.decodeDbString(query) + ", stdrConfig=" + stdrConfig + ", queryStdrNeeded=" + queryStdrNeeded + ", calcQueryGenericTautomer=" + calcQueryGenericTautomer + ", options=" + options + ", absStereo=" + absStereo + ", target=" + JFunctions.decodeDbString(target) + ", targetStdrNeeded=" + targetStdrNeeded + ", calcTargetGenericTautomer=" + calcTargetGenericTautomer + ", protectTautomerChirality=" + protectTautomerChirality);
			
			Options opt = extractOptions(searchType, options);

			// Parse query and target molecules
			queryMolecule = queryToMol(query, opt);
			targetMolecule = targetStringToMol(target, structureType, opt, targetStdrNeeded);
			
			// match returns a count or 1/0; any positive value means the query was found.
			return match(structureType, 
						 false,
			             queryMolecule, stdrConfig, queryStdrNeeded, calcQueryGenericTautomer, 
			             opt, 
			             absStereo, 
			             targetMolecule, targetStdrNeeded, calcTargetGenericTautomer,
			             protectTautomerChirality) > 0;
		}
		catch (beldetia.formats.MolFormatException mfe)
		{
			// The query is parsed before the target, so a null query molecule at this point means
			// the failure came from query parsing; a failed target parse always leaves the query
			// set.
			if (queryMolecule == null)
			{
				// Parsing of query molecule failed
				throw new StructureFormatException("Invalid query: " + mfe.getMessage());
			}
			else
			{
				// Parsing of target molecule failed
				throw new StructureFormatException("Invalid target: " + mfe.getMessage());		
			}
		}
		catch(Throwable tbl)
		{
			RmiExceptionHandler.handleError(logger, tbl);			
			return false;
		}
	}
	
	
	/**
	 * Counts the matches of the query in the target
	 * 
	 * @param	structureType what kind of structures does the target table contain
	 * @param	query query structure
	 * @param	stdrConfig standardizer configuration
	 * @param	queryStdrNeeded set to true if the query should be standardized
	 * @param	calcQueryGenericTautomer set to true if the generic tautomer of the query is used in duplicate search
	 * @param	options search options
	 * @param	target the target structure
	 * @param	targetStdrNeeded is true if the target should be standardized
	 * @param	calcTargetGenericTautomer set to true if the generic tautomer of the target is used in duplicate search
	 * 
	 * @return	number of matches
	 * @throws RemoteException 
	 */
	public int matchCount(int structureType,
	                      byte[] query,
	                      String stdrConfig,
			              boolean queryStdrNeeded,
			              boolean calcQueryGenericTautomer,
			              String options,
			              boolean absStereo,
	                      byte[] target,
			              boolean targetStdrNeeded,
			              boolean calcTargetGenericTautomer,
			              boolean protectTautomerChirality) throws RemoteException
	{
		try
		{
			// Match counting always uses search type 2, whatever search type the options string
			// names.
			Options opt = extractOptions(2, options);

			// Parse query and target molecules
			Molecule queryMolecule = queryToMol(query, opt);
			Molecule targetMolecule = targetStringToMol(target, structureType, opt, targetStdrNeeded);
	
			return match(structureType, 
					     true,
					     queryMolecule, stdrConfig, queryStdrNeeded, calcQueryGenericTautomer, 
					     opt, 
					     absStereo, 
					     targetMolecule, targetStdrNeeded, calcTargetGenericTautomer,
					     protectTautomerChirality);
		}
		catch(Throwable tbl)
		{
			RmiExceptionHandler.handleError(logger, tbl);			
			return 0;
		}
	}

	
	/**
	 * See search for further details.
	 * 
	 * @return	number of matches if reportMatchCount is true, otherwise 1/0 to indicate if query was found
	 */
	private int match(int structureType, 
	                  boolean reportMatchCount,
					  Molecule queryMolecule, String stdrConfig, boolean queryStdrNeeded, boolean calcQueryGenericTautomer,
					  Options options,
					  boolean absStereo, 
			          Molecule targetMolecule, boolean targetStdrNeeded, boolean calcTargetGenericTautomer,
					  boolean protectTautomerChirality) throws Exception
	{
		Standardizer standardizer = null;
		
		// One standardizer instance serves both query and target, so it is fetched only when at
		// least one side needs it.
		if (queryStdrNeeded || targetStdrNeeded)
		{
			// With no configuration given, table type 4 only aromatizes, while every other table
			// type also removes explicit hydrogens.
			if (stdrConfig == null)
			{
				if (structureType == 4)
				{
					stdrConfig = "aromatize";
				}
				else
				{
					stdrConfig = "aromatize..removeexplicitH";
				}
			}
			
			standardizer = Pools.getCreateStandardizer(stdrConfig);
		}
		
		try
		{
			// Execute search
			beldetia.sss.search.MolSearch molSearch = createMolSearch(structureType, queryMolecule,
			                                      queryStdrNeeded ? standardizer : null, options, absStereo,
					                              calcQueryGenericTautomer, protectTautomerChirality);
			
			return search(structureType, molSearch, reportMatchCount, targetMolecule,
			              targetStdrNeeded ? standardizer : null, calcTargetGenericTautomer,
			              protectTautomerChirality);
		}
		finally
		{
			// The standardizer is returned to the pool under the same configuration key it was
			// taken with, even when the search throws.
			if (standardizer != null)
			{
				Pools.recycleStandardizer(stdrConfig, standardizer);
			}
		}
	}
	

	
	/**
	 * Converts the target structure bytes to a molecule, reading Markush
	 * data or CXSMILES directly when no standardization and no duplicate
	 * search is needed.
	 */
	private Molecule targetStringToMol(byte charges[], int cursorType, Options options, boolean needStandard) throws SupergraphException, IOException
	{
		Molecule targetMol = null;
				
		try		
		{		
			// Markush and CXSMILES targets are read directly only when nothing will be
			// standardized and the search is not duplicate search; otherwise MolHandler parses the
			// bytes into a plain molecule.
			if (!needStandard && !isDuplicateSearch(options.molSearchOptions))
			{
				if (cursorType == 3)
				{
					if (logger.isLoggable(Level.FINER)) logger.finer("About to decompress markush data of " + charges.length +" bytes length...");
					
					// Markush target bytes are stored compressed and must be decompressed before
					// the supergraph can be read.
					charges = StructureCache.decompressMarkush(charges);
					
					targetMol = Supergraph.readMarkushSupergraph(charges);
				}
				else
				{
					targetMol = new RgMolecule();
					
					CxsmilesImport cxsmi = new CxsmilesImport();
					cxsmi.readMol(new String(charges), targetMol);
				}
			}
			else
			{
				targetMol = new MolHandler(charges).getMolecule();						
			}
		}
		catch (MolFormatException ex)
		{
			// The structure is logged for diagnosis and the same exception is rethrown, so callers
			// still see a MolFormatException.
			if (logger.isLoggable(Level.SEVERE)) logger.severe("Offending structure: '" + (charges == null ? null : new String(charges)) + "'");
			throw ex;
		}
		
		return targetMol;
	}	
	

	/**
	 * Creates and initializes a MolSearch object for structure search.
	 */
	private beldetia.sss.search.MolSearch createMolSearch(int targetType, Molecule queryMolecule,
	                                  Standardizer standardizer, Options options,
	                                  boolean absStereo, boolean calcQueryGenericTautomer,
	                                  boolean protectTautomerChirality) throws Exception
	{
		MolSearchOptions molSearchOptions = options.molSearchOptions;
		boolean isDuplicateSearch = isDuplicateSearch(molSearchOptions);
		
		
		// Perform possible structure standardization on the query
		
		if (standardizer != null)
		{
			// Hydrogens are removed from the query only for duplicate search; target
			// standardization always removes them.
			boolean removeHydrogens = isDuplicateSearch;
			TableInfo.standardize(queryMolecule, standardizer,removeHydrogens);
		}
		
		// Standardization runs before the generic tautomer is computed, so the tautomer is built
		// from the standardized query.
		if (isDuplicateSearch && calcQueryGenericTautomer)
		{
			queryMolecule = calcGenericTautomer(queryMolecule, protectTautomerChirality);
		}
		
		// Check Markushness
		
		boolean isMarkushQuery = queryMolecule.getAtomCount() == 0 ? false : Supergraph.isMarkushMolecule(queryMolecule);
		
		// If the query structure is Markush and the search is duplicate
		// search, then aromatize it
		
		if (isMarkushQuery && isDuplicateSearch)
		{
    		MarkushAromata ma = new MarkushAromata();
    		ma.aromatize(queryMolecule);
		}
		
		// Initialize molecule search		
		
		boolean markushTarget = (targetType == 3);
		
		// Markush targets require Markush matching to be switched on in the options before the
		// stereo model is adjusted.
		if (markushTarget)
		{
			molSearchOptions.setMarkushEnabled(true);
		}
		
		setStereoModel(molSearchOptions, targetType);

		
		// Initialize molecule search

		beldetia.sss.search.MolSearch msearch = new beldetia.sss.search.MolSearch();

		// The same flag sets absolute stereo for both query and target.
		molSearchOptions.setQueryAbsoluteStereo(absStereo);
		molSearchOptions.setTargetAbsoluteStereo(absStereo);
		// The options object is fully configured before it is handed to the search; later changes
		// to it are pushed back with setSearchOptions.
		msearch.setSearchOptions(molSearchOptions);		
		msearch.setQuery(queryMolecule);
			
		return msearch;
	}	
	
	
	/**
	 * This method adapts the stereo model to the target type and the search type.
	 * If the stereo model is not 3 the method does not change it.
	 * Otherwise:
	 * 1. For Markush targets the model is set to 0.
	 * 2. For search types 2 and 6 the model is set to 1.
	 * 3. For other search types the model is set to 0 on target type 4,
	 *    and to 2 on any other target type.
	 */
	private void setStereoModel(MolSearchOptions searchOptions, int targetType)
	{
		// Only stereo model 3 is rewritten; any other model is left as the caller set it.
		int model = searchOptions.getStereoModel();
		int searchType = searchOptions.getSearchType();
		
		if (model == 3)
		{
			if (targetType == 3)
			{
				searchOptions.setStereoModel(0);
			}
			else
			{
				// Search types 2 and 6 take model 1 regardless of target type, unless the target
				// is Markush (type 3).
				if (searchType == 2 ||
					searchType == 6)
				{
					searchOptions.setStereoModel(1);
				}
				else if (targetType == 4)
				{
					searchOptions.setStereoModel(0);
				}
				else
				{
					searchOptions.setStereoModel(2);
				}
			}
		}
	}


	/**
	 * Returns if the query is to be read as a query molecule.
	 * CxOptions value "queryType" is examined, default value is "d".
	 * 
	 * @param options molecule search options
	 *                cxOptions might contain the required value
	 *                molSearchOptions is used if "queryType" is set by "d"
	 * @return false if query type is set to "l", or if it is "d" and the
	 *         search type is 5, 3 or 6 or a tautomer search;
	 *         otherwise true.
	 */
	public static boolean getQueryType(Options options)
	{
		CxOptions jcOptions = options.cxOptions;
		SearchOptions searchOptions = options.molSearchOptions;
		int queryTypeOption = 0;

		if (jcOptions != null)
		{					
			// Only the first character of the "queryType" value decides its meaning,
			// case-insensitively; any other first character raises a bad-option exception.
			char[] carr = jcOptions.getValue("queryType");
			
			if (carr != null)
			{
				switch (carr[0])
				{
					case 'd':
					case 'D':
						queryTypeOption = 0;
						break;
						
					case 'l':
					case 'L':
						queryTypeOption = 1; 
						break;
						
					case 'r':
					case 'R':
						queryTypeOption = 2;
						break;
						
					default:
						CxOptions.throwBadOptionValueException(carr, "queryType");
						break;
				}
			}
		}	
		
        boolean queryType = true;
        
        // With the default "d", search types 5, 3 and 6 and tautomer searches read the query as an
        // ordinary molecule; all other search types read it as a query molecule.
        if (queryTypeOption == 0)
        {
        	// default queryType specific adjustment based on the search type
        	
			if (searchOptions.getSearchType() == 5 ||         				
            	searchOptions.getSearchType() == 3 ||
            	searchOptions.getSearchType() == 6 ||
            	searchOptions.isTautomerSearch()
            	)
            {
            	queryType = false;
            }
        }
        else if (queryTypeOption == 1)
        {
        	// query molecule specific adjustment
        	
            queryType = false;
        }
        else if (queryTypeOption == 2)
        {
        	// molecule specific adjustment
        	
        	queryType = true;
        }
        
        if (logger.isLoggable(Level.FINER)) logger.finer("queryType=" + queryType);
        
        return queryType;
	}
	
	
	/**
	 * Runs the search on the given target. Returns the number of matches
	 * if returnMatchCount is true, otherwise 1/0.
	 */	
	public int search(int cursorType, beldetia.sss.search.MolSearch msearch, boolean returnMatchCount, Molecule targetMol, Standardizer standardizer, boolean calcTargetGenericTautomer, boolean protectTautomerChirality) throws Exception
	{
		if (logger.isLoggable(Level.FINER)) logger.finer("isMatching: target=" + targetMol + ", calcTargetGenericTautomer=" + calcTargetGenericTautomer + ", protectTautomerChirality=" + protectTautomerChirality);

		if (standardizer != null)
		{
	        // Target standardization always removes hydrogens, unlike the query, where removal
	        // depends on the search type.
	        TableInfo.standardize(targetMol, standardizer, true);			
		}
		
		// For duplicate search the Markush status is taken from the target before it is replaced
		// by its generic tautomer, since the tautomer may no longer show it.
		if (isDuplicateSearch(msearch.getSearchOptions()) && calcTargetGenericTautomer)
		{
        	msearch.setOrigTargetMayBeMarkush(ExpansionUtil.isMarkushMolecule(targetMol));
        	targetMol = calcGenericTautomer(targetMol, protectTautomerChirality);
            MolSearchOptions mso = msearch.getSearchOptions();
            // The comparator is added to the options already set on the search and then set again
            // so the search picks up the change.
            mso.addUserComparator(
                new DataSgroupComparator(2, "BEC"));
            msearch.setSearchOptions(mso);            
		}
		
		// Set target

		msearch.setTarget(targetMol);
		
		// The SearchException is rethrown unchanged; no other exception type is caught here.
		try
		{
			// if we return match count
			if (returnMatchCount)
			{
				int matchCount = calcMatchCount(msearch);
				
				if (logger.isLoggable(Level.FINER)) logger.finer("returning matchCount=" + matchCount);
				
				return matchCount; 
			}

			// otherwise 1 is returned if matching
			if (msearch.isMatching())
			{				
				if (logger.isLoggable(Level.FINER)) logger.finer("returning isMatching=1");
				
				return 1;
			}
		}
		catch (SearchException ex)
		{
			throw ex;
		}

		if (logger.isLoggable(Level.FINER)) logger.finer("returning matchCount=0");

		return 0;
	}
	
	
	/**
	 * Returns the genericTautomer for the input
	 * 
	 * @param	mol the input molecule
	 * @return	the generic tautomer
	 * @throws DatabaseSearchException 
	 */
	private Molecule calcGenericTautomer(Molecule mol, boolean  protectTautomerChirality) throws DatabaseSearchException
	{
		Molecule genericTautomer = null;
		
		// A fresh plugin is created on every call, so the null check always passes and no plugin
		// state carries over between molecules.
		TautomerizationPlugin tautomerizationPlugin = null;
		if (tautomerizationPlugin == null)
		{
			tautomerizationPlugin = new TautomerizationPlugin();
		    tautomerizationPlugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
			tautomerizationPlugin.setTakeGenericTautomer(true);
			tautomerizationPlugin.setProtectAllTetrahedralStereoCenters(protectTautomerChirality);
		}
		
		try
		{
			tautomerizationPlugin.setMolecule(mol);
			tautomerizationPlugin.run();
			// Only the first structure of the result is used, which is the generic tautomer
			// because setTakeGenericTautomer is on.
			genericTautomer = tautomerizationPlugin.getStructure(0);
		}
		catch(PluginException e)
		{
			e.printStackTrace();
			throw new DatabaseSearchException(e);
		}
		
		return genericTautomer;
	}
	
	
	/**
	 * Calculates matching molecule counts from MolSearch object. The
	 * result is determined by the search options.
	 */
	private int calcMatchCount(beldetia.sss.search.MolSearch msearch) throws Exception 
	{
		return msearch.getMatchCount(); 
	}
	
	
	/**
	 * test function 
	 * @param args
	 * @throws RemoteException 
	 */
	public static void main(String[] args) throws RemoteException
	{
		// The query and target differ only in the chirality marker on the same ring carbon, which
		// exercises absolute stereo handling in duplicate search.
		String q = "NS(=O)(=O)[C@H]1CCNC1 |r|";
		String t = "NS(=O)(=O)[C@@H]1CCNC1 |r|";
		
		MolSearchImpl mi = new MolSearchImpl();

		System.out.println(mi.search(
				0,
				5,
				q.getBytes(),						// query 
				null, true, true,
				"t:d",
				true, 								// abs stereo
				t.getBytes(),						// target 				
				false, true, false)
				);
	}

	private Molecule queryToMol(byte[] query, Options options) throws beldetia.formats.MolFormatException
	{
		// A null query, a single space or the literal text "null" all give an empty Molecule
		// rather than a parse error.
		if (query == null || new String(query).equals(" ") || new String(query).equals("null"))
		{
			return new Molecule();
		}
		else
		{		
			boolean queryType = getQueryType(options);
			return new MolHandler(query, queryType).getMolecule();
		}
	}
	
	/**
	 * 
	 * @param searchType May be -1. In this case search type is not set. 
	 * @param options the search options string
	 * @return the parsed options
	 * @throws IllegalOptionException 
	 */
	private Options extractOptions(int searchType, String options) throws IllegalOptionException
	{
		try
		{
			MolSearchOptions molSearchOptions = new MolSearchOptions();			
			
			// CxOptions is always built, even from a null options string, while the search-option
			// adapter runs only for a non-null string.
			CxOptions jcOptions = new CxOptions(options);
			
			if (options != null) 
			{
				MolSearchOptionsAdapter molSoAdapter = new MolSearchOptionsAdapter();			
				molSoAdapter.setOptions(molSearchOptions, options);
			}
		
			// The explicit search type is applied after the options string, so it overrides any
			// search type given there.
			if (searchType != -1)
			{
				molSearchOptions.setSearchType(searchType);
			}
		
			return new Options(jcOptions, molSearchOptions);
		}
		catch (IllegalArgumentException iae)
		{
			throw new IllegalOptionException("Invalid search option: " + iae.getMessage());
		}
	}
	

	/**
	 * Returns whether the search is duplicate search.
	 * 
	 * @param	searchOptions the options contain the search type
	 * 
	 * @return true if searchOptions contain duplicate search type, false otherwise
	 */
	private boolean isDuplicateSearch(SearchOptions searchOptions)
	{		
		// Search type 5 is the only type treated as duplicate search.
		return searchOptions.getSearchType() == 5;
	}
	
}
