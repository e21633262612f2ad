/*
 * A command-line tool that turns every argument but the last into input records, choosing a reader
 * by file suffix. Each record's names pass through convert, which fills static maps shared across
 * all inputs. After all inputs, three files are written: the dictionary of structure lines with
 * ';'-joined names, an "-export.smi" file of exported name versus preferred name, and an
 * "-ambiguities.smi" listing. Counters accumulate over the run and are printed after each molecule
 * that reaches the end of convert.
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

/**
 * Builds name dictionaries from structure files, one-liner name files and
 * DrugBank drug cards.
 *
 * Names longer than 20 characters, placeholder names and very short names
 * are skipped. Unless systematic names are overridden, names that can be
 * imported systematically are only counted. For each structure the exported
 * name is chosen by web search hit counts.
 */
public class DictionaryConverter {
    /**
     * Counts every molecule passed to convert, including those without a name.
     */
    static int nbStructures;
    static int nbNames;
    static int nbSystematic;
    static int nbDisagree;
    static int nbLong;
    /**
     * Name to the structure string currently chosen for it, used to detect a name given to
     * different structures.
     */
    static HashMap<String, String> nameToStructure = new HashMap<String, String>();
    /**
     * Main output: structure string to its names; entries are removed when a name moves to another
     * structure.
     */
    static MultiMap<String, String> structureToNames =
        new MultiMap<String, String>();
    /**
     * Insertion order means the export file lists structures in the order they were first seen.
     */
    static HashMap<String, String> structureToExportedName = new LinkedHashMap<String, String>();
    /**
     * Names seen with more than one structure string, holding every distinct string.
     */
    static HashMap<String, Set<String>> ambiguities = new HashMap<>();
    static boolean overrideSystematic;
    static boolean useGetName;
    /**
     * Source of the web hit counts used to pick exported names, shared over the whole run.
     */
    private static SearchCache searchEngine = new SearchCache(new SearchGoogle());

    public static void main(String[] args) throws IOException {
        // The output path must contain a '.', or substring throws; "names.smi" gives
        // "names-export.smi" and "names.smi-ambiguities.smi".
        String outPath = args[args.length - 1];
        String outExport = outPath.substring(0, outPath.lastIndexOf('.')) + "-export.smi";
        // Flags are set again for each input, so neither carries over to the next file.
        for (int index = 0; index < args.length - 1; index++) {
            String arg = args[index];
            // This resets for each input, so only ".smi", drugcard and traditional-names inputs
            // fall back to the molecule name. overrideSystematic is reset for each input too.
            useGetName = arg.endsWith(".smi");
            overrideSystematic = false;
            if (arg.endsWith("drugcards.txt")){
                useGetName = true;
                convertDrugBank(arg);
            } else if (arg.endsWith("traditional-names.smi")){
                overrideSystematic = true;
                useGetName = true;
                convertOneLiners(arg);
            } else {
                convertDictionary(arg);
            }
        }
        writeDictionaries(outPath, outExport);
        writeAmbiguities(outPath + "-ambiguities.smi");
    }

    /**
     * A record that fails to parse is reported with the importer's line count and skipped; reading
     * stops when read returns null.
     */
    private static void convertDictionary(String arg) throws IOException, MolFormatException {
        MolImporter importer = new MolImporter(arg);
        while (true){
            Molecule result;
            try {
                result = importer.read();
            } catch (MolFormatException e) {
                System.err.println("Error reading source dictionary " + arg + " line " + importer.getLineCount() + ":");
                e.printStackTrace(System.err);
                continue;
            };
            if (result == null) break;
            convert(result);
        }
    }

    /**
     * process one-liner dictionaries, i.e. those containing only name and structure
     */
    private static void convertOneLiners(String arg) throws IOException, MolFormatException {
        // Every line must have exactly two tab-separated fields, or an Error stops the whole run;
        // the structure may be SMILES or one-line MRV.
        BufferedReader cmlDict = new BufferedReader(new FileReader(arg));
        String smiles = null;
        String name = null;
        String readLine;
        while ((readLine = cmlDict.readLine()) != null){
            String[] parts = readLine.split("\t");
            if (parts.length == 2){
                smiles = parts[0];
                name = parts[1];
            } else {
                throw new Error("Invalid traditional-names.smi entry line: " + readLine);
            }

            Molecule mol = Dictionary.parseSmilesOrMrv(smiles);
            mol.setName(name);
            convert(mol);
        }
    }


    /**
     * The begin marker clears both values, and the brand and generic sections append each
     * following line, joined by ';', until a blank line. The line after the isomeric header is the
     * structure. At the end marker, a molecule is built only if both values exist and the
     * structure is not "Not Available".
     */
    private static void convertDrugBank(String arg) throws IOException, MolFormatException {
        BufferedReader cmlDict = new BufferedReader(new FileReader(arg));
        String smiles = null;
        String name = null;
        String readLine;
        while ((readLine = cmlDict.readLine()) != null){
            if (readLine.startsWith("#BEGIN_DRUGCARD")){
                name = null;
                smiles = null;
                continue;
            }
            if (readLine.equals("# Brand_Names:") || readLine.equals("# Generic_Name:")){
                while ((readLine = cmlDict.readLine()).length() > 0) {
                    if (name == null) {
                        name = readLine;
                    } else {
                        name += ";" + readLine;
                    }
                }
                continue;
            }
            if (readLine.equals("# Smiles_String_isomeric:")){
                smiles = cmlDict.readLine();
                continue;
            }
            if (readLine.startsWith("#END_DRUGCARD")){
                if (name != null && smiles != null && !smiles.equalsIgnoreCase("Not Available")){
                    Molecule mol = MolImporter.importMol(smiles, "smiles");
                    mol.setName(name);
                    convert(mol);
                }
            }
        }
    }

    /**
     * The "synonym" property comes first, then "NAME", then the molecule name only when useGetName
     * is set; an empty result makes convert skip the molecule.
     */
    static String getName(Molecule mol) {
        String synonym = mol.getProperty("synonym");
        if (synonym != null && synonym.length() > 0){
            return synonym;
        }
        synonym = mol.getProperty("NAME");
        if (synonym != null && synonym.length() > 0){
            return synonym;
        }
        if (useGetName){
            return mol.getName();
        }
        return "";
    }

    static void convert(Molecule mol) {
        nbStructures++;
        String smiles = null;
        String molName = getName(mol);
        if (molName.equals("")){
            return;
        }
        String[] names = molName.split(";");
        for (int index = 0; index < names.length; index++) {
            String readName = names[index];
            // Standardizing first means both the blacklist and the length limit see the normalized
            // form.
            readName = Standardize.get(readName);
            //skip placeholder and very short names
            if (blacklisted(readName)) continue;
            nbNames++;
            // For example, a 21-character name is counted in nbLong but never stored.
            if (readName.length() > 20){
                nbLong++;
                continue;
            }

            // The structure string is built once per molecule, and only when some name passes the
            // filters. A null or empty result skips the remaining names and the progress line.
            if (smiles == null){
                smiles = getSmiles(mol);
                if (smiles == null){
                    return;
                }
                if (smiles.equals("")){
                    System.err.println("Empty smiles exported for : " + readName);
                    return;
                }
            }
            // Names are offered as export candidates before the systematic check, so importable
            // names can still become the exported name.
            addExportedNameCandidate(smiles, readName);
            // Unless overriding, a name that imports systematically is only counted as agreeing or
            // disagreeing and is left out of the dictionary; a null import falls through and is
            // stored.
            if (!overrideSystematic){
                Molecule readMol = computeMolecule(readName);
                if (readMol != null){
                    countImported(readName, mol, readMol);
                    continue;
                }
            }
             // On a clash the longer structure string wins: old "CCO" against new "C(C)O" moves
             // the name to the new string. With equal or shorter length the old mapping is
             // restored. Both strings go into ambiguities either way.
             String old = nameToStructure.put(readName, smiles);
             if (old != null) {
                if (old.equals(smiles)){
                    continue;
                }

                Set prevAmb = ambiguities.get(readName);
                if (prevAmb == null) {
                    prevAmb = new HashSet();
                    ambiguities.put(readName, prevAmb);
                    prevAmb.add(old);
                }
                prevAmb.add(smiles);

                if (smiles.length() > old.length()) {
                    structureToNames.delete(old, readName);
                } else {
                    nameToStructure.put(readName, old);
                    continue;
                }
            }
            // Reached for a new name or when the new structure displaced the old one.
            structureToNames.put(smiles, readName);
        }

        System.out.println(nbStructures + " structures" + '\t' + nbSystematic + '/' + nbNames + " systematic"
            + '\t' + nbDisagree + '/' + nbNames + " disagree" + '\t' + nbLong + " long");
    }

    /**
     * An empty list gives "".
     */
    private static String join(List<String> names, String concat) {
        StringBuilder b = null;
        for (String n : names) {
            if (b == null) {
                b = new StringBuilder(n);
            } else {
                b.append(concat).append(n);
            }
        }
        if (b == null) return "";
        return b.toString();
    }

    /**
     *  Choose the name that is most used on the WEB
     */
    private static void addExportedNameCandidate(String smiles, String readName) {
        // The first name for a structure stays unless a later one scores strictly higher, so ties
        // keep the earlier name.
        String old = structureToExportedName.put(smiles, readName);
        if (old == null || old.equals(readName)){
            return;
        }
        int nameHits = searchEngine.getHitCount(readName);
        int oldHits = searchEngine.getHitCount(old);
        long nameScore = nameScore(nameHits, readName.length());
        long oldScore = nameScore(oldHits, old.length());
        System.out.println("hits: " + oldHits + "\tscore: " + oldScore + "\tname: " + old);
        System.out.println("hits: " + nameHits + "\tscore: " + nameScore + "\tname: " + readName);
        if (oldScore >= nameScore) {
            structureToExportedName.put(smiles, old);
        }
    }

    /**
     * Very short names are penalized: 640 hits on a 3-letter name score 20, and 400 hits on a
     * 4-letter name score 100, which ties with 100 hits on a 5-letter name.
     */
    private static long nameScore(int hits, int length) {
        long ret = hits;
        if (length <= 3) {
            ret /= 32;
        } else if (length == 4) {
            ret /= 4;
        }
        return ret;
    }

    /**
     * write the dictionary output file for both the main dictionary (name->structure)
     * and the exported dictionary (structure->name)
     */
    private static void writeDictionaries(String outPath, String outExport) throws IOException {
        // Written as UTF-8, one line per structure: the string, a tab, then its names joined by
        // ';'.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath), "UTF-8"));
        // The raw cast views the MultiMap entries as string keys with lists of names.
        for (Map.Entry<String, List<String>> e : (Set<Map.Entry<String, List<String>>>) (Set) structureToNames.entrySet()) {
            String smiles = e.getKey();
            List<String> names = e.getValue();
            String joinedName = join(names, ";");
            w.write(smiles + '\t' + joinedName + '\n');
            w.flush();
        }
        w.close();
        w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outExport), "UTF-8"));
        for (Map.Entry<String, String> e : structureToExportedName.entrySet()) {
            String smiles = e.getKey();
            String name = e.getValue();
            try {
                // The pair is written only when the name exported with these options differs from
                // the chosen name. Export failures are logged and the structure is skipped.
                String canonicalSmiles = MolImporter.importMol(smiles).exportToFormat("name:t,-dict");
                if (!canonicalSmiles.equals(name)){
                    w.write(canonicalSmiles + '\t' + name + '\n');
                    w.flush();
                }
            } catch (MolExportException e1) {
                System.out.println("Cannot generate systematic name for " +
                        smiles + " (" + name + ") : " + e1);
            }
        }
        w.close();
    }

    /**
     * "not available" in any case, names shorter than 3 characters, and "can" in any case are
     * rejected, so "Fe" is rejected and "NaCl" is kept.
     */
    private static boolean blacklisted(String readName) {
        if (readName.equalsIgnoreCase("not available")) return true;
        if (readName.length() >= 3 && !readName.equalsIgnoreCase("can")) return false;
        return true;
    }

    /**
     * The passed molecule is changed: atom maps are cleared and S-groups ungrouped. A cxsmiles
     * round trip is attempted and its failures are ignored. If the final export fails, MRV is
     * flattened onto one line and later recognized by its leading '<'; null means both exports
     * failed.
     */
    public static String getSmiles(Molecule mol) {
        removeExtraFeatures(mol);
        mol.ungroupSgroups();
        try {
            try {
                Molecule reimported = MolImporter.importMol(mol.exportToFormat("cxsmiles:u"), "cxsmiles");
                if (reimported != null) mol = reimported;
            }catch(MolExportException e){
            }
            catch (MolFormatException e) {
            }
            return mol.exportToFormat("cxsmiles:u-aeH");
        } catch (MolExportException e) {
            try {
                return mol.exportToFormat("mrv")
                        .replace("\n", "")
                        .replaceAll("> +", ">")
                        .replaceAll(" +", " ");
            } catch (MolExportException e1) {
                System.out.println("Error while exporting " + mol.getName() + ": " + e1);
            }
            return null;
        }
    }

    /**
     * Agreement is decided by nameexport Util.equal on the imported and source molecules.
     */
    private static void countImported(String readName, Molecule mol, Molecule readMol) {
        if (beldetia.marvin.io.formats.name.nameexport.Util.equal(readMol, mol)){
            nbSystematic++;
            System.out.println("Can import systematically: " + readName);
        } else {
            nbDisagree++;
        }
    }

    /**
     * Every atom map number is set to 0 before export.
     */
    private static void removeExtraFeatures(Molecule mol) {
        for (int i=mol.getAtomCount(); --i>=0;){
            mol.getAtom(i).setAtomMap(0);
        }
    }

    /**
     * The import runs inside TimeLimitedTask with limit 5000. An exception from the import itself,
     * or one thrown by the task, is printed where noted and gives null, which convert treats as
     * not systematic.
     */
    static Molecule computeMolecule(final String readName) {
        try {
            return new TimeLimitedTask<Molecule>(5000, new TimeLimitedTask.Function<Molecule>(){
                public Molecule run(){
                    try {
                        return MolImporter.importMol(readName, "name:systematic");
                    } catch (Exception e) {
                        return null;
                    }
                }
            }).getResult();
        } catch (Exception e1) {
            System.out.println("Exception while importing: "+readName);
            e1.printStackTrace();
            return null;
        }
    }

    private static void writeAmbiguities(String path) throws IOException {
    	// No file is created when there are no ambiguities.
    	if (ambiguities.size() == 0) return;
        BufferedWriter w = new BufferedWriter(new FileWriter(path));
        for (String name : ambiguities.keySet()) {
            Set<String> mols = ambiguities.get(name);
            // Names whose structures all export to the same string are left out; the others get
            // one line per structure.
            if (allEqualIgnoringStereo(mols)) continue;
            for (String m : mols) {
                w.append(m + '\t' + name + '\n');
            }
        }
        w.close();
    }

    /**
     * Each structure is re-exported as "cxsmiles:u0-pH" and the strings are compared. An empty set
     * gives true, and any parse or export failure throws Error.
     */
    private static boolean allEqualIgnoringStereo(Set<String> mols) {
        String first = null;
        for (String m : mols) {
            try {
                m = Dictionary.parseSmilesOrMrv(m).exportToFormat("cxsmiles:u0-pH");
                if (first == null) first = m;
                else if (!first.equals(m)) return false;
            } catch (MolFormatException e) {
                throw new Error(e);
            } catch (MolExportException e) {
                throw new Error(e);
            }
        }
        return true;
    }

}
