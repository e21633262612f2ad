/*
 * Builds a name-to-structure dictionary from the input files given on the command line and writes
 * it out, together with a list of preferred exported names and a list of ambiguous names. main
 * converts each input through a format-specific reader into convert, which standardizes each name,
 * drops names that the systematic name importer already resolves, and records the rest in the
 * shared static maps. Options read by convert, getName and getSmiles are held in static flags that
 * main resets per input file, so they must be set before that file is read. Only after every input
 * has filled the maps does main write the output files.
 */
package beldetia.marvin.io.formats.name.nameimport.dictionaries;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.Dictionary;
import beldetia.marvin.io.formats.name.nameimport.Standardize;
import beldetia.struc.Molecule;
import beldetia.util.MultiMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DictionaryConverter {

    /**
     * Running counters, printed after each convert call; nbNames counts every non-blacklisted
     * name, including the long ones also counted in nbLong.
     */
    static int nbStructures, nbNames, nbSystematic, nbDisagree, nbLong;
    /**
     * Maps each stored name to the one structure it is kept for; when a name has more than one
     * structure, the longer structure string is kept.
     */
    static HashMap<String,String> nameToStructure = new HashMap<String,String>();
    static MultiMap<String,String> structureToNames = new MultiMap<String,String>();
    /**
     * A LinkedHashMap, so the exported-name file lists structures in the order they were first
     * seen.
     */
    static HashMap<String,String> structureToExportedName = new LinkedHashMap<String,String>();
    /**
     * Holds each name that was met with more than one structure string, together with all of those
     * strings.
     */
    static HashMap<String,Set<String>> ambiguities = new HashMap<String,Set<String>>();
    static boolean overrideSystematic;
    static boolean useGetName;
    static boolean setAbsStereo;

    private static HashSet<String> starNames = new HashSet<String>(Arrays.asList(new String[] {"ethyl alcohol"}));
    private static SearchCache searchEngine = new SearchCache(new SearchGoogle());

    public static void main(String[] args) throws IOException {

        // The last argument is the output path and must contain a dot: "out.mrv" yields
        // "out-export.smi".
        String mrvPath = args[args.length - 1];
        String smiPath = mrvPath.substring(0, mrvPath.lastIndexOf('.')) + "-export.smi";

        for (int i = 0; i < args.length - 1; i++) {
            String inputPath = args[i];

            // The flags are reset for each input file.
            useGetName = inputPath.endsWith(".smi");//getName() is needed to import .smi
            // Defaults apply to any input that matches neither special file name below.
            setAbsStereo = true;
            overrideSystematic = false;

            if (inputPath.endsWith("drugcards.txt")) {
                useGetName = true;
                convertDrugBank(inputPath);
            } else if (inputPath.endsWith("traditional-names.smi")) {
                setAbsStereo = false;
                overrideSystematic = true;
                useGetName = true;
                convertOneLiners(inputPath);
            } else {
                convertDictionary(inputPath);
            }
        }

        writeDictionaries(mrvPath, smiPath);
        writeAmbiguities(mrvPath + "-ambiguities.smi");
    }

    /**
     * Records that fail to parse are reported and skipped, and reading goes on; a null read ends
     * the file.
     */
    private static void convertDictionary(String inputPath) throws IOException, MolFormatException {
        MolImporter mi = new MolImporter(inputPath);
        Molecule m;
        while (true) {
            try {
                m = mi.read();
            } catch (MolFormatException e) {
                System.err.println("Error reading source dictionary " + inputPath
                        + " line " + mi.getLineCount() + ":");
                e.printStackTrace(System.err);
                continue;
            }
            if (m == null) {
                break;
            }
            convert(m);
        }
    }

    /**
     * Each non-blank line not starting with "#" must be exactly one SMILES-or-MRV string, a tab,
     * and one name; any other shape stops the run with an Error.
     */
    private static void convertOneLiners(String inputPath) throws IOException, MolFormatException {
        BufferedReader in = new BufferedReader(new FileReader(inputPath));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.length() == 0 || line.startsWith("#")) {continue;}
            String[] tokens = line.split("\t");
            if (tokens.length != 2) {
                throw new Error("Invalid traditional-names.smi entry line: " + line);
            }
            String smiles = tokens[0];
            String name = tokens[1];
            Molecule m = Dictionary.parseSmilesOrMrv(smiles);
            m.setName(name);
            convert(m);
        }
    }

    /**
     * Parses card records; the name and SMILES are reset at each card start, so data never leaks
     * from one card to the next.
     */
    private static void convertDrugBank(String inputPath) throws IOException, MolFormatException {
        BufferedReader in = new BufferedReader(new FileReader(inputPath));
        String line;
        String name = null, smiles = null;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("#BEGIN_DRUGCARD")) {
                name = null;
                smiles = null;
            } else if (line.equals("# Brand_Names:") || line.equals("# Generic_Name:") || line.equals("# Synonyms:")) {
                // Lines up to the next empty line are joined with ";" into one name string, which
                // convert later splits again, so brand names, generic names and synonyms all
                // accumulate.
                while ((line = in.readLine()).length() > 0) {
                    if (name == null) {
                        name = line;
                    } else {
                        name += ";" + line;
                    }
                }
            } else if (line.equals("# Smiles_String_isomeric:")) {
                smiles = in.readLine();
            } else if (line.startsWith("#END_DRUGCARD") && name != null && smiles != null
                    && !(smiles.equalsIgnoreCase("Not Available"))) {
                Molecule m = MolImporter.importMol(smiles, "smiles");
                m.setName(name);
                convert(m);
            }
        }
    }

    /**
     * Uses the "synonym" property first, then "NAME", then the molecule name only when useGetName
     * is set; an empty result makes convert skip the molecule.
     */
    static String getName(Molecule m) {
        String name = m.getProperty("synonym");//$NON-NLS-1$

        if (name != null && name.length() > 0)
            return name;

        name = m.getProperty("NAME"); //$NON-NLS-1$

        if (name != null && name.length() > 0)
            return name;

        if (useGetName) {
            return m.getName();
        }

        return "";
    }

    /**
     * Each molecule counts as a structure even when it has no name and nothing is stored.
     */
    static void convert(Molecule m) {
        nbStructures++;
        String smiles = null;

        String name = getName(m);

        if (name.equals(""))
            return;

        String[] names = name.split(";");

        for (int i = 0; i < names.length; i++) {
            String s = Standardize.get(names[i]);

            if (blacklisted(s))
                continue;

            nbNames++;

            // Names longer than 20 characters are counted and left out of the dictionary.
            if (s.length() > 20) {
                nbLong++;
                continue;
            }

            // The structure string is built at most once per molecule, and only when a first name
            // survives the filters; if it cannot be built, the remaining names of this molecule
            // are dropped.
            if (smiles == null) {
                smiles = getSmiles(m);
                if (smiles == null) {
                    return;
                } else if (smiles.equals("")) {
                    System.err.println("Empty smiles exported for : " + s);
                    return;
                }
            }

            // Every surviving name competes for the exported name, even one that is then left out
            // of the dictionary below.
            addExportedNameCandidate(smiles, s);

            // A name the systematic importer can already turn into a molecule is only counted, not
            // stored, unless overrideSystematic is set.
            if (!overrideSystematic) {
                Molecule systematic = computeMolecule(s);
                if (systematic != null) {
                    countImported(s, m, systematic);
                    continue;
                }
            }

            // put returns the structure previously recorded for this name, if any.
            String otherSmiles = nameToStructure.put(s, smiles);

            if (otherSmiles != null) {
                if (otherSmiles.equals(smiles)) {
                    continue;
                }
                Set<String> ambiguity = ambiguities.get(s);
                if (ambiguity == null) {
                    ambiguity = new HashSet<String>();
                    ambiguities.put(s, ambiguity);
                    // The earlier structure is added only when the set is created; later conflicts
                    // add just the new one.
                    ambiguity.add(otherSmiles);
                }
                ambiguity.add(smiles);
                // The longer string wins and a tie keeps the earlier one: with an old string of
                // length 3 and a new one of length 5, the name moves to the new structure and is
                // removed from the old one's list.
                if (smiles.length() <= otherSmiles.length()) {
                    nameToStructure.put(s, otherSmiles);
                    continue;
                }
                structureToNames.delete(otherSmiles, s);
            }

            structureToNames.put(smiles, s);
        }
        System.out.println(nbStructures + " structures\t" + nbSystematic + "/" + nbNames + " systematic\t" +
                nbDisagree + "/" + nbNames + " disagree\t" + nbLong + " long");
    }

    /**
     * Returns "" for an empty list.
     */
    private static String join(List<String> list, String delimiter) {
        StringBuilder sb = null;
        for (String s : list) {
            if (sb == null) {
                sb = new StringBuilder(s);
            } else {
                sb.append(delimiter).append(s);
            }
        }
        if (sb == null) {
            return "";
        }
        return sb.toString();
    }


    /**
     * Stores the candidate, then puts the old name back if the candidate does not beat it; a null
     * old name always loses, so null is never written back.
     */
    private static void addExportedNameCandidate(String smiles, String s) {
        String oldName = structureToExportedName.put(smiles, s);
        if (!betterName(s, oldName)) {
            structureToExportedName.put(smiles, oldName);
        }
    }

    /**
     * Star names win outright, and an incumbent star name is never replaced; otherwise the names
     * compare hit counts from searchEngine, reduced for names with few letters.
     */
    private static boolean betterName(String candidateName, String currentName) {
        if (currentName == null) {
            return true;
        }

        if (currentName.equals(candidateName)) {
            return false;
        }

        if (starNames.contains(currentName)) {
            return false;
        }

        if (starNames.contains(candidateName)) {
            return true;
        }

        int candidateCount = searchEngine.getHitCount(candidateName);
        int currentCount = searchEngine.getHitCount(currentName);

        long candidateScore = nameScore(candidateCount, letterCount(candidateName));
        long currentScore = nameScore(currentCount, letterCount(currentName));

        System.out.println("hits: " + currentCount + "\tscore: " + currentScore + "\tname: " + currentName);
        System.out.println("hits: " + candidateCount + "\tscore: " + candidateScore + "\tname: " + candidateName);

        return candidateScore > currentScore;
    }

    private static int letterCount(String s) {
        int n = 0;
        for (int i = s.length(); --i >= 0;) {
            if (Character.isLetter(s.charAt(i))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Hit counts of names with 1 to 5 letters are divided down, the fewer letters the harder; 0 or
     * 6 and more letters leave the count unchanged. For example, 1000 hits with 3 letters score
     * 1000 / 256 = 3, and with 5 letters score 500.
     */
    private static long nameScore(int searchHits, int nbLetters) {
        long score = searchHits;

        switch (nbLetters) {
            case 0: break;
            case 1:
            case 2: score /= 1024;
                break;
            case 3: score /= 256;
                break;
            case 4: score /= 16;
                break;
            case 5: score /= 2;
                break;
        }

        return score;
    }

    private static void writeDictionaries(String mrvPath, String smiPath) throws IOException {
        BufferedWriter mrvOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mrvPath), "UTF-8"));
        // Writes one line per structure: the structure string, a tab, then all its names joined by
        // ";".
        for (Map.Entry<String,List<String>> e : structureToNames.entrySet()) {
            String smiles = e.getKey();
            String names = join(e.getValue(), ";");
            mrvOut.write(smiles + '\t' + names +'\n');
            mrvOut.flush();
        }
        mrvOut.close();

        BufferedWriter smiOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(smiPath), "UTF-8"));
        for (Map.Entry<String,String> e : structureToExportedName.entrySet()) {
            String smiles = e.getKey();
            String name = e.getValue();
            try {
                // A line is written only when the generated systematic name differs from the
                // chosen name; structures with no systematic name are reported and skipped.
                String systematic = MolImporter.importMol(smiles).exportToFormat("name:t,-dict");
                if (!systematic.equals(name)) {
                    smiOut.write(systematic + '\t' + name + '\n');
                    smiOut.flush();
                }
            } catch (MolExportException ex) {
                System.out.println("Cannot generate systematic name for " + smiles + " (" + name + ") : " + ex);
            }
        }
        smiOut.close();
    }

    private static boolean blacklisted(String s) {
        if (s.equalsIgnoreCase("not available")) {
            return true;
        }
        // Names shorter than 3 characters are dropped.
        if (s.length() < 3 || s.equalsIgnoreCase("can")) {
            return true;
        }
        if (NameCategorizer.isChemicalFormula(s)) {
            return true;
        }

        return false;
    }

    /**
     * The result is used as the structure key in every map, so two molecules match only if this
     * method gives them identical strings.
     */
    public static String getSmiles(Molecule m) {
        removeExtraFeatures(m);
        m.ungroupSgroups();
        if (setAbsStereo) {
            m.setAbsStereo(true);
        }

        try {
            //round-trip through CXSMILES
            String cxsmiles = m.exportToFormat("cxsmiles:u");
            Molecule reImported = MolImporter.importMol(cxsmiles, "cxsmiles");
            if (reImported != null) {
                m = reImported;
            }
        } catch (MolExportException e) {
            // ignore
        } catch (MolFormatException e) {
            // ignore
        }

        //exports to SMILES
        try {
            return m.exportToFormat("cxsmiles:u-aH");
        } catch (MolExportException e) {
            //fall back to MRV
        }

        //exports to MRV
        try {
            m.clearProperties();
            m.setDim(0);
            // Newlines and runs of spaces are removed so the MRV text stays on one line in the
            // tab-separated output.
            return m.exportToFormat("mrv").replace("\n",  "").replaceAll(" +", " ").replace("> ", ">").replace(" />", "/>").replace(" ?>", "?>");
        } catch (MolExportException e) {
            System.out.println("Error while exporting " + m.getName() + ": " + e);
        }

        // A null result makes convert drop the rest of the molecule's names.
        return null;
    }

    private static void countImported(String s, Molecule m1, Molecule m2) {
        if (Util.equal(m2, m1)) {
            nbSystematic++;
            System.out.println("Can import systematically: " + s);
        } else {
            nbDisagree++;
        }
    }

    /**
     * Clears every atom map number before the structure string is built.
     */
    private static void removeExtraFeatures(Molecule m) {
        int natoms = m.getAtomCount();

        for (int i = natoms; --i >= 0;) {
            m.getAtom(i).setAtomMap(0);
        }
    }

    /**
     * Tries the systematic name importer under TimeLimitedTask with the limit 5000; any import
     * failure, exception or error inside the task gives null, which convert treats as a name that
     * must be stored.
     */
    static Molecule computeMolecule(final String name) {
        try {
            TimeLimitedTask.Function<Molecule> function = new TimeLimitedTask.Function<Molecule>() {
                @Override
                public Molecule run() {
                    try {
                        return MolImporter.importMol(name, "name:systematic");
                    } catch (Exception e) {
                        return null;
                    }
                }
            };
            return new TimeLimitedTask<Molecule>(5000, function).getResult();
        } catch (Exception e) {
            System.out.println("Exception while importing: " + name);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the names for which more than one molecule structure exists, skipping names whose
     * structures differ only in stereo.
     *
     * @param file
     *            the file path to write ambiguous names to
     * @see beldetia.marvin.io.formats.name.nameimport.dictionaries.DictionaryConverter#ambiguities
     * @throws IOException
     *             if writing the file fails
     */
    private static void writeAmbiguities(String file) throws IOException {
        // No file is created when there are no ambiguities.
        if (ambiguities.size() == 0)
            return;
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        for (String name : ambiguities.keySet()) {
            Set<String> ambiguity = ambiguities.get(name);
            if (allEqualIgnoringStereo(ambiguity))
                continue;
            for (String smi : ambiguity) {
                out.append(smi + '\t' + name + '\n');
            }
        }
        out.close();
    }

    /**
     * An empty set counts as all equal; an export failure counts as unequal, so that name is still
     * written, while an unparsable string stops the run.
     */
    private static boolean allEqualIgnoringStereo(Set<String> smiles) {
        String last = null;
        for (String smi : smiles) {
            try {
                String smilesWithoutStereo = Dictionary.parseSmilesOrMrv(smi).exportToFormat("cxsmiles:u0-pH");
                if (last == null) {
                    last = smilesWithoutStereo;
                } else if (!last.equals(smilesWithoutStereo)) {
                    return false;
                }
            } catch (MolFormatException e) {
                throw new Error(e);
            } catch (MolExportException e) {
                return false;
            }
        }
        return  true;
    }
}
