/*
 * Builds a name dictionary from chemical structure files. `main` takes input files plus a final
 * output path, and sets three static flags per input: `useGetName`, `setAbsStereo` and
 * `overrideSystematic`. Each input is read by `convertDictionary`, `convertOneLiners` or
 * `convertDrugBank`, and every resulting molecule goes through `convert`. `convert` splits the
 * name field, filters the names, computes one SMILES key per molecule and fills the shared static
 * maps. After all inputs are read, `writeDictionaries` writes the structure-to-names file and the
 * list of exported names that differ from systematic names. `writeAmbiguities` then writes names
 * that were seen with structures differing beyond stereo.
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

// <ul>
// <li> Reads molecular text files (SMILES, MRV) that contain a name(s) and checks if the names are covered (exported).
// <li> Builds dictionaries from the input files. 
// </ul>
public class DictionaryConverter {

  // Counters.
  static int nbStructures, nbNames, nbSystematic, nbDisagree, nbLong;

  /**
   * Maps each accepted name to the single structure key it currently resolves to; on a conflict,
   * `convert` keeps the longer key.
   */
  static HashMap<String, String> nameToStructure = new HashMap<String, String>();
  /**
   * Reverse index from structure key to all accepted names; `writeDictionaries` writes it as one
   * line per structure.
   */
  static MultiMap<String, String> structureToNames = new MultiMap<String, String>();
  /**
   * One preferred display name per structure, chosen by `betterName`; the linked map makes the
   * export file follow the order in which structures were first seen.
   */
  static HashMap<String, String> structureToExportedName = new LinkedHashMap<String, String>();
  /**
   * For each name that mapped to more than one structure, the set of all keys seen for it.
   */
  static HashMap<String, Set<String>> ambiguities = new HashMap<String, Set<String>>();
  /**
   * Per-input-file switches that `main` resets before each argument and that `getName`, `convert`
   * and `getSmiles` read.
   */
  static boolean overrideSystematic, useGetName, setAbsStereo;

  /**
   * Names that always win (and are never displaced) in `betterName`, without a search query.
   */
  private static HashSet<String> starNames = new HashSet<String>(Arrays.asList("ethyl alcohol"));
  private static SearchCache searchEngine = new SearchCache(new SearchGoogle());

  public static void main(String[] args) throws IOException {
    // The last argument is the dictionary output and must contain a '.', since the export name is
    // built from the text before the last dot, e.g. "dict.smi" gives "dict-export.smi".
    String dictFile = args[args.length - 1], exportFile =
        dictFile.substring(0, dictFile.lastIndexOf('.')) + "-export.smi";
    for (int i = 0; i < args.length - 1; ++i) {
      String arg = args[i];
      // Defaults are reassigned for every input, so a setting made for one special file does not
      // carry over to the next.
      useGetName = arg.endsWith(".smi");
      setAbsStereo = true;
      overrideSystematic = false;
      if (arg.endsWith("drugcards.txt")) {
        useGetName = true;
        convertDrugBank(arg);
      } else if (arg.endsWith("traditional-names.smi")) {
        setAbsStereo = false;
        overrideSystematic = true;
        useGetName = true;
        convertOneLiners(arg);
      } else
        convertDictionary(arg);
    }
    writeDictionaries(dictFile, exportFile);
    writeAmbiguities(dictFile + "-ambiguities.smi");
  }

  private static void convertDictionary(String file) throws IOException, MolFormatException {
    MolImporter mi = new MolImporter(file);
    while (true) {
      Molecule mol;
      try {
        mol = mi.read();
      } catch (MolFormatException ex) {
        System.err.println("Error reading source dictionary " + file + " line " + mi.getLineCount()
            + ":");
        ex.printStackTrace(System.err);
        // A record that fails to parse is reported and skipped; reading goes on with the next
        // record, and only a null molecule ends the file.
        continue;
      }
      if (mol == null)
        break;
      convert(mol);
    }
  }

  private static void convertOneLiners(String file) throws IOException, MolFormatException {
    BufferedReader br = new BufferedReader(new FileReader(file));
    for (String line; (line = br.readLine()) != null;)
      if (line.length() != 0 && !line.startsWith("#")) {
        // Each non-comment line must be exactly "SMILES<TAB>name"; any other field count aborts
        // the run with an Error.
        String[] entry = line.split("\t");
        if (entry.length != 2)
          throw new Error("Invalid traditional-names.smi entry line: " + line);
        String smiles = entry[0], name = entry[1];
        Molecule mol = Dictionary.parseSmilesOrMrv(smiles);
        mol.setName(name);
        convert(mol);
      }
  }

  private static void convertDrugBank(String file) throws IOException, MolFormatException {
    BufferedReader br = new BufferedReader(new FileReader(file));
    String name = null, smiles = null;
    for (String line; (line = br.readLine()) != null;)
      if (line.startsWith("#BEGIN_DRUGCARD")) {
        name = null;
        smiles = null;
      } else if (line.equals("# Brand_Names:") || line.equals("# Generic_Name:")
          || line.equals("# Synonyms:")) {
        // Reads the lines after a names header up to the next empty line, joining them with ';' so
        // that `convert` later splits them into separate names.
        for (String s; (s = br.readLine()).length() > 0;)
          if (name == null)
            name = s;
          else
            name += ";" + s;
      } else if (line.equals("# Smiles_String_isomeric:"))
        smiles = br.readLine();
      else if (line.startsWith("#END_DRUGCARD")) {
        // A card produces a molecule only if both a name and an isomeric SMILES were seen since
        // "#BEGIN_DRUGCARD" and the SMILES is not the "Not Available" placeholder.
        if (name != null && smiles != null && !smiles.equalsIgnoreCase("Not Available")) {
          Molecule mol = MolImporter.importMol(smiles, "smiles");
          mol.setName(name);
          convert(mol);
        }
      }
  }

  /**
   * Priority is the "synonym" property, then "NAME", then the molecule name, but the last only
   * when `useGetName` is set; an empty string means no name.
   */
  static String getName(Molecule mol) {
    String synonym = mol.getProperty("synonym");
    if (synonym != null && synonym.length() > 0)
      return synonym;
    String name = mol.getProperty("NAME");
    if (name != null && name.length() > 0)
      return name;
    return useGetName ? mol.getName() : "";
  }

  /** Convert molecule to SMILES, add it plus any listed names to output dictionaries. */
  static void convert(Molecule mol) {
    nbStructures++;
    String smiles = null, nameField = getName(mol);
    if (nameField.equals("")) {
      return;
    }
    // A name field may hold several names separated by ';', each handled on its own.
    String[] names = nameField.split(";");
    for (int i = 0; i < names.length; ++i) {
      String name = Standardize.get(names[i]);
      if (blacklisted(name)) {
        continue;
      }
      ++nbNames;
      // Names longer than 20 characters count toward `nbNames` and `nbLong` but are never stored.
      if (name.length() > 20) {
        ++nbLong;
        continue;
      }
      // The SMILES key is computed once per molecule, only when the first name survives the
      // filters; an export failure or an empty key drops all remaining names of the molecule.
      if (smiles == null) {
        smiles = getSmiles(mol);
        if (smiles == null) {
          return;
        }
        if (smiles.equals("")) {
          System.err.println("Empty smiles exported for : " + name);
          return;
        }
      }
      // Every surviving name competes for the display name, even one that is then left out of the
      // dictionary because it imports systematically.
      addExportedNameCandidate(smiles, name);
      // Unless overridden, a name the systematic parser can turn into a structure is only counted
      // (agree or disagree) and not stored, since the dictionary is not needed for it.
      if (!overrideSystematic) {
        Molecule imported = computeMolecule(name);
        if (imported != null) {
          countImported(name, mol, imported);
          continue;
        }
      }
      // A repeated name with the same key changes nothing; a different key records both keys as an
      // ambiguity.
      String prevSmiles = nameToStructure.put(name, smiles);
      if (prevSmiles != null)
        if (prevSmiles.equals(smiles))
          continue;
        else {
          Set<String> amb = ambiguities.get(name);
          if (amb == null) {
            ambiguities.put(name, amb = new HashSet<String>());
            amb.add(prevSmiles);
          }
          amb.add(smiles);

          // The longer key wins: e.g. prev "CCO" vs new "C[C@H](O)C" moves the name to the new
          // structure and removes it from the old one's list; otherwise the earlier mapping is
          // restored.
          if (smiles.length() > prevSmiles.length())
            structureToNames.delete(prevSmiles, name);
          else {
            nameToStructure.put(name, prevSmiles);
            continue;
          }
        }
      structureToNames.put(smiles, name);
    }
    System.out.println(nbStructures + " structures\t" + nbSystematic + "/" + nbNames
        + " systematic\t" + nbDisagree + "/" + nbNames + " disagree\t" + nbLong + " long");
  }

  /**
   * Returns "" for an empty list, and the single element for a one-element list.
   */
  private static String join(List<String> list, String delim) {
    StringBuilder sb = null;
    for (String str : list)
      if (sb == null)
        sb = new StringBuilder(str);
      else
        sb.append(delim).append(str);
    return sb == null ? "" : sb.toString();
  }

  private static void addExportedNameCandidate(String smiles, String nameToExport) {
    // Optimistically stores the new name, then puts the old name back if the new one does not
    // score higher; with no old name, `betterName` returns true and the new name stays.
    String oldName = structureToExportedName.put(smiles, nameToExport);
    if (!betterName(nameToExport, oldName))
      structureToExportedName.put(smiles, oldName);
  }

  /**
   * Determine which name is the more common by a search engine,
   * and use that preferentially.
   */
  private static boolean betterName(String name1, String name2) {
    // Returns true when `name1` should replace `name2`; equal names and star names held by `name2`
    // keep the current choice.
    if (name2 == null)
      return true;
    if (name2.equals(name1))
      return false;
    if (starNames.contains(name2))
      return false;
    if (starNames.contains(name1))
      return true;
    // Hit counts are scaled down for short names so that abbreviations with many unrelated hits do
    // not win; ties keep `name2`.
    int hits1 = searchEngine.getHitCount(name1), hits2 = searchEngine.getHitCount(name2);
    long score1 = nameScore(hits1, letterCount(name1));
    long score2 = nameScore(hits2, letterCount(name2));
    System.out.println("hits: " + hits2 + "\tscore: " + score2 + "\tname: " + name2);
    System.out.println("hits: " + hits1 + "\tscore: " + score1 + "\tname: " + name1);

    return score1 > score2;
  }

  private static int letterCount(final String name1) {
    int n = 0;
    for (int i = name1.length(); --i >= 0;)
      if (Character.isLetter(name1.charAt(i)))
        ++n;
    return n;
  }

  /**
   * Only names with five or fewer letters are penalized, e.g. 32000 hits with 4 letters scores
   * 2000, and 5 letters scores 16000; six or more letters keep the raw hit count.
   */
  private static long nameScore(int hits, int letters) {
    long score = hits;

    switch (letters) {
    case 5:
      score /= 2;
      break;
    case 4:
      score /= 16;
      break;
    case 3:
      score /= 256;
      break;
    case 2:
    case 1:
      score /= 1024;
    }
    return score;
  }

  private static void writeDictionaries(String file, String exportFile) throws IOException {
    BufferedWriter br =
        new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
    // Each line is "SMILES<TAB>name1;name2;...", in the map's iteration order.
    for (Map.Entry<String, List<String>> e : structureToNames.entrySet()) {
      String smiles = e.getKey(), names = join(e.getValue(), ";");
      br.write(smiles + "\t" + names + "\n");
      br.flush();
    }
    br.close();

    br =
        new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportFile), "UTF-8"));
    for (Map.Entry<String, String> e : structureToExportedName.entrySet()) {
      String smiles = e.getKey(), name = e.getValue();
      try {
        Molecule mol2 = MolImporter.importMol(smiles);
        String systematicName = mol2.exportToFormat("name:t,-dict");
        // Writes "systematic<TAB>chosen" only where the generated name differs from the chosen
        // display name, so the file lists just the names that need a dictionary entry on export.
        if (!systematicName.equals(name)) {
          br.write(systematicName + "\t" + name + "\n");
          br.flush();
        }
      } catch (MolExportException ignore) {
        System.out.println("Cannot generate systematic name for " + smiles + " (" + name + ") : "
            + ignore);
      }
    }
    br.close();
  }

  private static boolean blacklisted(String name) {
    if (name.equalsIgnoreCase("not available"))
      return true;
    // Drops placeholders, names shorter than 3 characters, "can" and anything `NameCategorizer`
    // treats as a formula (contains "CH" or starts with '[').
    if (name.length() < 3 || name.equalsIgnoreCase("can"))
      return true;
    if (NameCategorizer.isChemicalFormula(name))
      return true;
    return false;
  }

  /**
   * Modifies the given molecule: atom maps are cleared, S-groups ungrouped and, when
   * `setAbsStereo` is set, stereo marked absolute. Returns a one-line SMILES, a one-line MRV
   * fallback, or null.
   */
  public static String getSmiles(Molecule mol) {
    removeExtraFeatures(mol);
    mol.ungroupSgroups();
    if (setAbsStereo)
      mol.setAbsStereo(true);
    try {
      try {
        // Round-trips through CXSMILES and keeps the reparsed molecule if both steps succeed, so
        // the final key comes from a freshly parsed structure; otherwise the original is used.
        Molecule mol2 = MolImporter.importMol(mol.exportToFormat("cxsmiles:u"), "cxsmiles");
        if (mol2 != null)
          mol = mol2;
      } catch (MolExportException ex2) {
      } catch (MolFormatException ex2) {
      }
      return mol.exportToFormat("cxsmiles:u-aH");
    } catch (MolExportException ex) {
      // If SMILES export fails, a 0D MRV without properties is flattened to one line by removing
      // newlines and spaces around tags, so it fits in a tab-separated line.
      try {
        /* Export as regular MRV without properties. */
        mol.clearProperties();
        mol.setDim(0);
        String mrv = mol.exportToFormat("mrv");
        mrv = mrv.replace("\n", "").replaceAll(" +", " ").replace("> ", ">").replace(" />", "/>")
            .replace(" ?>", "?>");
        return mrv;
      } catch (MolExportException ex1) {
        System.out.println("Error while exporting " + mol.getName() + ": " + ex1);
        return null;
      }
    }
  }

  private static void countImported(String name, Molecule mol0, Molecule mol1) {
    // `nbSystematic` counts names whose systematic import matches the source structure;
    // `nbDisagree` counts the rest.
    if (Util.equal(mol1, mol0)) {
      ++nbSystematic;
      System.out.println("Can import systematically: " + name);
    } else
      ++nbDisagree;
  }

  /**
   * Zeroing atom maps keeps map numbers out of the SMILES key, so otherwise equal structures get
   * the same key.
   */
  private static void removeExtraFeatures(Molecule mol) {
    for (int i = mol.getAtomCount(); --i >= 0;)
      mol.getAtom(i).setAtomMap(0);
  }

  static Molecule computeMolecule(final String name) {
    try {
      // Parses the name with the systematic name parser under the time limit of 5000 given to
      // `TimeLimitedTask`; a parse error inside the task and any exception around it both give
      // null.
      Molecule mol1 = new TimeLimitedTask<Molecule>(5000, new TimeLimitedTask.Function<Molecule>() {
        public Molecule run() {
          try {
            return MolImporter.importMol(name, "name:systematic");
          } catch (Exception e) {
            return null;
          }
        }
      }).getResult();
      return mol1;
    } catch (Exception ex) {
      System.out.println("Exception while importing: " + name);
      ex.printStackTrace();
      return null;
    }
  }

  private static void writeAmbiguities(String file) throws IOException {
    // No file is created when there are no ambiguities.
    if (ambiguities.size() == 0)
      return;
    BufferedWriter wr = new BufferedWriter(new FileWriter(file));
    for (String name : ambiguities.keySet()) {
      Set<String> set = ambiguities.get(name);
      // Names whose structures differ only in stereo are left out.
      if (allEqualIgnoringStereo(set))
        continue;
      for (String smi : set)
        wr.append(smi + '\t' + name + '\n');
    }
    wr.close();
  }

  private static boolean allEqualIgnoringStereo(Set<String> set) {
    String smi0 = null;
    for (String smi : set) {
      try {
        Molecule mol1 = Dictionary.parseSmilesOrMrv(smi);
        String avoidStereoKeyword = "u0-pH";
        // Each key is re-exported with stereo and hydrogen options removed, and all results must
        // be equal strings.
        smi = mol1.exportToFormat("cxsmiles:" + avoidStereoKeyword);
        if (smi0 == null)
          smi0 = smi;
        else if (!smi0.equals(smi))
          return false;
      } catch (MolFormatException ex) {
        // An unparsable key stops the run, while an export failure counts as a difference, so that
        // name is written out.
        throw new Error(ex);
      } catch (MolExportException ex) {
        return false;
      }
    }
    return true;
  }
}
