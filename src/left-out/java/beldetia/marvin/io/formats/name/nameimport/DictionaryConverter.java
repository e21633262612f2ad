/*
 * Builds a name-to-structure dictionary from several source files. Each molecule read from any
 * input goes through convert, which splits its names on semicolons, standardizes and filters them,
 * and stores them under a SMILES key in static maps shared by every call. main sends each file to
 * a reader chosen by the file's ending, and writes the dictionary, an export-name file and an
 * ambiguity file only after all inputs are read. Names that the systematic importer already turns
 * into a structure are counted, not stored, unless the file is the traditional-names one.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.marvin.io.formats.name.nameimport.dictionaries.SearchCache;
import beldetia.marvin.io.formats.name.nameimport.dictionaries.SearchGoogle;
import beldetia.struc.Molecule;
import beldetia.util.MultiMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DictionaryConverter
{
	/**
	 * Running statistics printed after each convert call; nbStructures counts every molecule
	 * passed in, including ones with no usable name.
	 */
	static int nbStructures = 0;
	static int nbNames = 0;
	static int nbSystematic = 0;
	static int nbDisagree = 0;
	static int nbLong = 0;
	
	/**
	 * Map between a name and a structure (possibly multiple names
	 * may lead to the same structure)
	 */
	static HashMap<String,String> nameToStructure = new HashMap<>();
	
	/**
	 * Map between a structure (exported as SMILES) and its names
	 */
	static MultiMap<String,String> structureToNames = new MultiMap<>();
	
	/**
	 * One preferred export name per SMILES; the LinkedHashMap keeps the export file in
	 * first-appearance order of the structures.
	 */
	static HashMap<String,String> structureToExportedName = new LinkedHashMap<>();
	
	/**
	 * For a name seen with different structures, every distinct SMILES it was given, including the
	 * first one stored.
	 */
	static HashMap<String,Set<String>> ambiguities = new HashMap<>();
	
	/**
	 * When true, convert stores every name without trying systematic import; main resets it for
	 * each file.
	 */
	static boolean overrideSystematic = false;
	
	/**
	 * Lets getName fall back to the molecule's own name when neither name property is set.
	 */
	static boolean useGetName = false;
	
	/**
	 * Hit counts from this engine rank competing export names in addExportedNameCandidate.
	 */
	private static SearchCache searchEngine = new SearchCache(new SearchGoogle());

	/**
	 * @param args the source dictionaries, followed by the output dictionary
	 *             in tab-delimited SMILES format, whose second column
	 *             contains multiple names separated by semicolon.
	 */
	public static void main(String[] args) throws IOException
	{
		// The output path must contain a dot; for example "dict.smi" gives the export file
		// "dict-export.smi".
		String outputFile = args[args.length-1];
		String expFile = outputFile.substring(0,outputFile.lastIndexOf('.'))+"-export.smi";
		for(int i=0;i<args.length-1;i++)
		{
			String f = args[i];
			// Both flags are reassigned per file so a setting for one input never carries over to
			// the next.
			useGetName = f.endsWith(".smi");
			overrideSystematic = false;
			// Checked before the ".smi" case, so "traditional-names.smi" gets its own handling
			// even though it also ends with ".smi".
			if(f.endsWith("drugcards.txt")){
				useGetName = true;
				convertDrugBank(f);
			}
			else if(f.endsWith("traditional-names.smi")){
				overrideSystematic=true;
				useGetName = true;
				convertOneLiners(f);
			}
			else{
				convertDictionary(f);
			}			
		}
		
		writeDictionaries(outputFile,expFile);
		writeAmbiguities(outputFile+"-ambiguities.smi");
	}

	/**
	 * Reads records until the importer returns null; a record that fails to parse is reported with
	 * its line count and skipped.
	 */
	private static void convertDictionary(String dictionaryFile) throws IOException, MolFormatException
	{
		MolImporter reader = new MolImporter(dictionaryFile);
		while(true)
		{
			Molecule m;
			try
			{
				m = reader.read();
			}
			catch(MolFormatException e)
			{
				System.err.println("Error reading source dictionary "+dictionaryFile+" line "+reader.getLineCount()+":");
				e.printStackTrace(System.err);
				continue;
			}
			if(m==null)
				break;
			convert(m);
		}
	}

	/**
	 * Each line must be exactly "SMILES<tab>name"; any other column count stops the whole run with
	 * an Error.
	 */
	private static void convertOneLiners(String oneLinerFile) throws IOException, MolFormatException
	{
		BufferedReader reader = new BufferedReader(new FileReader(oneLinerFile));
		String line;
		while((line=reader.readLine())!=null)
		{
			String[] cols = line.split("\t");
			if(cols.length != 2)
			{
				throw new Error("Invalid traditional-names.smi entry line: "+line);
			}
			String smiles = cols[0];
			String name = cols[1];
			Molecule m = Dictionary.parseSmilesOrMrv(smiles);
			m.setName(name);
			convert(m);
		}
	}

	/**
	 * Scans card by card: names from the brand and generic sections are joined with ";", the
	 * SMILES is the line after its header, and a card is converted at its end marker only if both
	 * are present.
	 */
	private static void convertDrugBank(String drugbankFile) throws IOException, MolFormatException
	{
		BufferedReader reader = new BufferedReader(new FileReader(drugbankFile));
		String line;
		String name = null;
		String smiles = null;
		while((line=reader.readLine())!=null)
		{
			if(line.startsWith("#BEGIN_DRUGCARD"))
			{
				name = null;
				smiles = null;
			}
			else if(line.equals("# Brand_Names:")||line.equals("# Generic_Name:"))
			{
				// Collects name lines until the first empty line; both name sections append to the
				// same string.
				while((line=reader.readLine()).length()>0)
				{
					if(name==null)
						name = line;
					else
						name += ";"+line;
				}
			}
			else if(line.equals("# Smiles_String_isomeric:"))
			{
				smiles = reader.readLine();
			}
			else if(line.startsWith("#END_DRUGCARD"))
			{
				if( name!=null && smiles!=null && !smiles.equalsIgnoreCase("Not Available"))
				{
					Molecule m = MolImporter.importMol(smiles, "smiles");
					m.setName(name);
					convert(m);
				}
			}
		}
	}

	/**
	 * Priority is the "synonym" property, then "NAME", then the molecule name only when useGetName
	 * is set; an empty result makes convert skip the molecule.
	 */
	static String getName(Molecule src)
	{
		String oasaName = src.getProperty("synonym");
		if(oasaName!=null && oasaName.length()>0)
			return oasaName;
		String marvinName = src.getProperty("NAME");
		if(marvinName!=null&&marvinName.length()>0)
			return marvinName;
		
		return useGetName ? src.getName() : "";
	}

	static void convert(Molecule src)
	{
		nbStructures++;
		String smiles = null;
		
		String name = getName(src);
		if(name.equals(""))
			return;
		// For example "Aspirin;ASA" yields two names that share one lazily computed SMILES.
		String[] split = name.split(";");
		for(int i=0;i<split.length;i++)
		{
			name = split[i];
			name = Standardize.get(name);
			if(blacklisted(name))
				continue;
			
			nbNames++;
			// Names longer than 20 characters are counted in nbNames and nbLong but never stored.
			if(name.length()>20)
			{
				nbLong++;
				continue;
			}
			
			// The SMILES is computed once per molecule, and only after some name passes filtering;
			// a null or empty result abandons all remaining names.
			if(smiles==null)
			{
				smiles = getSmiles(src);
				if(smiles==null)
					return;
				if(smiles.equals(""))
				{
					System.err.println("Empty smiles exported for : " + name);
					return;
				}
			}

			// Runs before the systematic check, so even importable names compete to be the export
			// name.
			addExportedNameCandidate(smiles, name);
			// Names that the systematic importer can rebuild are only counted, never stored,
			// because the dictionary only needs to hold names the importer cannot derive.
			// overrideSystematic is reset for every file.
			if(!overrideSystematic) {
				Molecule reimported = computeMolecule(name);
				if(reimported!=null)
				{
					countImported(name, src, reimported);
					continue;
				}
			}

			String overwritten = nameToStructure.put(name, smiles);
			if(overwritten!=null)
			{
				// Same name and same structure again: nothing to record.
				if(overwritten.equals(smiles))
					continue;
				// The first conflict creates the set and seeds it with the structure stored
				// earlier.
				Set<String> set = ambiguities.get(name);
				if(set==null)
				{
					set = new HashSet<>();
					ambiguities.put(name, set);
					set.add(overwritten);
				}
				set.add(smiles);
				
				// The longer SMILES wins and a tie keeps the earlier one; for example a stored
				// "CCO" against a new "OCC" keeps "CCO".
				if(smiles.length()<=overwritten.length()) 
				{
					nameToStructure.put(name,overwritten);
					continue;
				}
				// The new, longer structure takes over, so the name is removed from the old
				// structure's name list.
				structureToNames.delete(overwritten, name);
			}			
			structureToNames.put(smiles, name);
		}
		System.out.println(nbStructures+" structures\t"
				+nbSystematic+"/"+nbNames+" systematic\t"
				+nbDisagree+"/"+nbNames+" disagree\t"
				+nbLong+" long");
	}

	/**
	 * Returns an empty string for an empty list.
	 */
	private static String join(List<String> names, String sep)
	{
		StringBuilder sb = null;
		for(String n : names)
		{
			if(sb==null)
			{
				sb = new StringBuilder(n);
				continue;
			}
			sb.append(sep).append(n);
		}
		if(sb==null)
			return "";
		return sb.toString();
	}

	/**
	 * The first name for a structure stays unless a later one scores strictly higher; the new name
	 * is put first and the old one is restored if it scores at least as well.
	 */
	private static void addExportedNameCandidate(String smiles, String name)
	{
		String already = structureToExportedName.put(smiles, name);
		if(already == null || already.equals(name)) {
			return;
		}
		
		int hitName = searchEngine.getHitCount(name);
		int hitAlready = searchEngine.getHitCount(already);
		long scoreName = nameScore(hitName, name.length());
		long scoreAlready = nameScore(hitAlready, already.length());
		
		System.out.println("hits: "+hitAlready+"\tscore: "+scoreAlready+"\tname: "+already);
		System.out.println("hits: "+hitName+"\tscore: "+scoreName+"\tname: "+name);

		if(scoreAlready>=scoreName)
		{
			structureToExportedName.put(smiles, already);
		}
	}

	/**
	 * Penalizes short names by integer division. For example "ASA" with 640 hits scores 640/32 =
	 * 20, so "aspirin" with 100 hits (score 100) is preferred.
	 */
	private static long nameScore(int hit, int length) {
		long score = hit;
		if(length<=3){
			score /= 32;
		} else if (length == 4){
			score /= 4;
		}
		return score;
	}

	/**
	 * Writes "SMILES<tab>name1;name2" lines, then an export file with "generated<tab>chosen" lines
	 * only where the generated name differs from the chosen export name.
	 */
	private static void writeDictionaries(String outputFile,String expFile) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),"UTF-8"));
		for(Map.Entry<String,List<String>> entry : structureToNames.entrySet())
		{
			String smiles = entry.getKey();
			String names = join(entry.getValue(),";");
			writer.write(smiles+"\t"+names+"\n");
			writer.flush();
		}
		writer.close();
		
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(expFile),"UTF-8"));
		for(Map.Entry<String,String> entry : structureToExportedName.entrySet())
		{
			String smiles = entry.getKey();
			String exp = entry.getValue();
			try
			{
				String sys = MolImporter.importMol(smiles).exportToFormat("name:t,-dict");
				if(!sys.equals(exp))
				{
					writer.write(sys+"\t"+exp+"\n");
					writer.flush();
				}
			} catch (MolExportException e1) {
				System.out.println("Cannot generate systematic name for "+smiles+" ("+exp+") : " + e1);
			}
		}
		writer.close();
	}

	/**
	 * Rejects "not available", names shorter than 3 characters, and "can", all case-insensitively.
	 */
	private static boolean blacklisted(String name)
	{
		if(name.equalsIgnoreCase("not available"))
			return true;
		
		if(name.length()<3 || name.equalsIgnoreCase("can"))
			return true;
		
		return false;
	}
	
	/**
	 * Clears atom maps and ungroups S-groups, then tries a round trip through "cxsmiles:u" and
	 * keeps the original if the round trip fails. If SMILES export fails, returns the MRV export
	 * with newlines removed and runs of spaces collapsed; returns null if that fails too.
	 */
	public static String getSmiles(Molecule m)
	{
		removeExtraFeatures(m);
		m.ungroupSgroups();
		try
		{
			Molecule decoded = null;
			try {
				String abbrev = m.exportToFormat("cxsmiles:u");
				decoded = MolImporter.importMol(abbrev, "cxsmiles");
			} catch (MolFormatException | MolExportException e) {}
			
			if(decoded!=null)
				m = decoded;
			return m.exportToFormat("cxsmiles:u-aeH");
		} catch (MolExportException e) {}
		
		// Fall back to a single-line MRV representation
		try
		{
			return m.exportToFormat("mrv").replace("\n", "").replaceAll("> +", ">").replaceAll(" +", " ");
		} catch(MolExportException e) {
			System.out.println("Error while exporting "+m.getName()+": "+e);
			return null;
		}
	}

	/**
	 * Counts as systematic only when the structure built from the name equals the source molecule;
	 * otherwise it counts as a disagreement.
	 */
	private static void countImported(String name, Molecule src, Molecule reimported)
	{
		if(beldetia.marvin.io.formats.name.nameexport.Util.equal(reimported, src))
		{
			nbSystematic++;
			System.out.println("Can import systematically: "+name);
		}
		else	
			nbDisagree++;
	}

	/**
	 * Sets every atom map number to 0, walking from the last atom down to index 0.
	 */
	private static void removeExtraFeatures(Molecule m)
	{
		int natoms = m.getAtomCount();
		while (--natoms >= 0)
			m.getAtom(natoms).setAtomMap(0);
	}

	/**
	 * Runs systematic name import inside TimeLimitedTask with a limit of 5000; returns null when
	 * the import throws or the task wrapper throws.
	 */
	static Molecule computeMolecule(final String name)
	{
		try
		{
			TimeLimitedTask<Molecule> conversion = new TimeLimitedTask<>(5000, new TimeLimitedTask.Function<Molecule>() {
				@Override
				public Molecule run() {
					Molecule m;
					try {
						m = MolImporter.importMol(name, "name:systematic");
					} catch (Exception e) {
						return null;
					}
					return m;
				}
			});
			return conversion.getResult();
		}
		catch (Exception e)
		{
			System.out.println("Exception while importing: "+name);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes nothing when there are no ambiguities; otherwise writes one "SMILES<tab>name" line
	 * per structure, skipping names whose structures differ only in stereo.
	 */
	private static void writeAmbiguities(String file) throws IOException
	{
		if(ambiguities.size()==0)
			return;
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		for(String name : ambiguities.keySet())
		{
			Set<String> set = ambiguities.get(name);
			if(allEqualIgnoringStereo(set))
				continue;
			for(String smiles : set)
			{
				writer.append(smiles+'\t'+name+'\n');
			}
		}
		writer.close();
	}

	/**
	 * Compares the structures after re-export with "cxsmiles:u0-pH"; an empty set counts as equal,
	 * and a parse or export failure stops the run with an Error.
	 */
	private static boolean allEqualIgnoringStereo(Set<String> set)
	{
		String reference = null;
		for(String molStr : set)
		{
			try {
				String smi = Dictionary.parseSmilesOrMrv(molStr).exportToFormat("cxsmiles:u0-pH");
				if(reference==null)
				{
					reference = smi;
					continue;
				}
				if(reference.equals(smi))
					continue;
				return false;
			} catch (MolFormatException e) {
				throw new Error(e);
			} catch (MolExportException e) {
				throw new Error(e);
			}
		}
		return true;
	}
}
