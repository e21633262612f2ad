/*
 * Scans a structure file and ranks the names in it by search-engine hit count. Names come from the
 * "DTP_NAMES" or "NAME" property, one per line, each on its own copy of the molecule, or else from
 * the molecule's own name. A name is sent to the cached Google search only after it passes four
 * filters: at least five letters, not a common word, not already ranked, and not parseable by the
 * systematic name importer. The `top` list is kept sorted by descending hits and capped at
 * `maxCount`. Progress is shown every ten seconds, and `main` finally writes
 * "SMILES<TAB>Name<TAB>Hits" lines to "<input>-frequent.smi".
 */
package beldetia.marvin.io.formats.name.nameimport.dictionaries;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.marvin.io.formats.name.nameimport.Standardize;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * <ul>
 * <li>Builds a top list of the most popular chemical name by Google hit count.
 * </ul>
 */
public class FindFrequentNames {
  SearchEngine search;
  int maxCount;
  int minSearchHits;
  List<Molecule> top;

  /**
   * Statistics shown by `printProgress`; each named molecule raises `namesRead` and at most one of
   * the other four counters.
   */
  private int namesRead, namesIgnored, namesDuplicates, namesSystematic, namesQueried;

  long startTime;

  /**
   * Checked in this order; the first property present wins, even if empty.
   */
  private final String[] namePropertyKeywords = new String[] {"DTP_NAMES", "NAME"};

  private HashSet<String> commonLanguageWords = new HashSet<String>();

  FindFrequentNames(int maxNameCount, int minSearchHits) {
    this.search = new SearchCache(new SearchGoogle());
    String filename = "common-words.txt";
    String stopwordResource =
        "/beldetia/marvin/io/formats/name/nameimport/dictionaries/" + filename;
    InputStream is = FindFrequentNames.class.getResourceAsStream(stopwordResource);
    if (is == null)
      throw new Error("Common language word list not found: " + stopwordResource);
    loadWords(is, commonLanguageWords);
    // Zero makes the first `printProgress` call print at once.
    lastPrintTime = 0;
    this.maxCount = maxNameCount;
    this.minSearchHits = minSearchHits;
    this.top = new LinkedList<Molecule>();
  }

  void process(MolImporter mi) {
    startTime = System.currentTimeMillis();
    Molecule mol;
    try {
      while ((mol = mi.read()) != null) {
        printProgress(mi);
        String names = getNames(mol);
        if (names != null)
          processNames(mol, names);
        else
          processMolecule(mol);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private String getNames(Molecule mol) {
    for (String key : namePropertyKeywords) {
      String v = mol.getProperty(key);
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  private void processNames(Molecule mol, String names) {
    for (String name : names.split("\n")) {
      Molecule mol2 = mol.cloneMolecule();
      mol2.setName(name);
      processMolecule(mol2);
    }
  }

  private boolean ignore(String name) {
    // Only Unicode upper- and lowercase letters count, so "H2O" (one letter) or "LSD" is ignored.
    if (alphaChars(name) < 5)
      return true;
    String standardized = Standardize.get(name);
    if (commonLanguageWords.contains(standardized))
      return true;
    return false;
  }

  private static void loadWords(InputStream is, HashSet<String> set) {
    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
    try {
      try {
        for (String word; (word = rd.readLine()) != null;) {
          if (word.startsWith("#")) {
            continue;
          }
          set.add(Standardize.get(word));
        }
      } finally {
        rd.close();
      }
    } catch (IOException e) {
      throw new Error(e);
    }
  }

  private static int alphaChars(String name) {
    int n = 0, len = name.length();
    for (int i = 0; i < len; ++i) {
      int type = Character.getType(name.charAt(i));
      if (type == Character.UPPERCASE_LETTER || type == Character.LOWERCASE_LETTER)
        ++n;
    }
    return n;
  }

  private void processMolecule(Molecule mol) {
    String name = mol.getName();
    if (name == null || name.equals("")) {
      return;// Never mind the molecules without names.
    }
    ++namesRead;
    if (ignore(name)) {
      ++namesIgnored;
      return;
    }
    // Duplicates are checked only against names currently in `top`, case-insensitively; a name
    // rejected for too few hits is queried again when met again.
    if (alreadyFound(name)) {
      ++namesDuplicates;
      return;
    }
    // Systematic parsing is tried before the search because a parseable name is not wanted and a
    // query is costlier.
    if (isImportedSystematically(name)) // quicker than querying hit count
    {
      ++namesSystematic;
      return;
    }
    ++namesQueried;
    add(mol, search.getHitCount(name));
  }

  private boolean alreadyFound(String name) {
    for (Molecule mol : top)
      if (mol.getName().equalsIgnoreCase(name))
        return true;
    return false;
  }

  private void add(Molecule mol, int hits) {
    if (hits < minSearchHits)
      return;
    mol.setPropertyObject("hits", hits);
    // `binarySearch` with the descending comparator gives the insertion point, decoded from a
    // negative return. E.g. hits [9000, 5000, 2000] and a new 3000 give index 2.
    int index = Collections.binarySearch(top, mol, hitComparator); // with a sorted List, get the insertion index.
    if (index < 0)
      index = -index - 1;
    // Skips insertion past the cap; if an insertion pushes the size over `maxCount`, the lowest
    // entry is dropped.
    if (index >= maxCount)
      return;
    top.add(index, mol);
    if (top.size() > maxCount)
      top.remove(top.size() - 1);
  }

  long lastPrintTime;
  static final long refreshDelayMS = 10000;

  void printProgress(MolImporter mi) {
    long now = System.currentTimeMillis();
    // Prints at most once per 10000 ms.
    if (now - lastPrintTime <= refreshDelayMS)
      return;
    lastPrintTime = now;
    int recordIndex = mi.getRecordCount(), recordCount = mi.estimateNumRecords();
    System.out.println();
    int percentage = 100 * recordIndex / recordCount;
    // Remaining time is the average ms per record times the records left, in minutes. E.g. 600000
    // ms for 1000 of 5000 records gives 600 × 4000 / 60000 = 40.
    int estimatedMins =
        (int) ((now - startTime) / recordIndex * (recordCount - recordIndex) / 1000L / 60L);
    System.out.println("Top names: (structures: " + percentage + "%, " + recordIndex + " / ~"
        + recordCount + ") " + "(names read: " + namesRead + ", queried: " + namesQueried
        + ", systematic: " + namesSystematic + ", ignored: " + namesIgnored + ", duplicates: "
        + namesDuplicates + ") " + "remaining time: " + estimatedMins + " minutes");
    // Up to 44 entries are printed in full; beyond that, the first 42, an ellipsis and the last
    // entry.
    if (top.size() <= display)
      print(display);
    else {
      print(display - 2);
      System.out.println("...");
      print(top.get(top.size() - 1));
    }
  }

  /** Quicker than counting search hits at Google for hopeless molecules. */
  private boolean isImportedSystematically(final String name) {
    try {
      // Any throwable in parsing, or a timeout from `TimeLimitedTask` at the 5000 limit, counts as
      // not systematic.
      Molecule mol = new TimeLimitedTask<Molecule>(5000, new TimeLimitedTask.Function<Molecule>() {
        public Molecule run() {
          try {
            return MolImporter.importMol(name, "name:systematic");
          } catch (Throwable e) {
            return null;
          }
        }
      }).getResult();
      return mol != null;
    } catch (Throwable ex) {
    }
    return false;
  }

  /** in descending order */
  static Comparator<Molecule> hitComparator = new Comparator<Molecule>() {
    public int compare(Molecule arg0, Molecule arg1) {
      int a = (Integer) arg0.getPropertyObject("hits"), b =
          (Integer) arg1.getPropertyObject("hits");
      // Larger hit counts sort first; it relies on every compared molecule having the "hits"
      // property set by `add`.
      return b - a;
    }
  };

  final static int display = 44;

  void print(int n) {
    int i = 0;
    for (Molecule mol : top) {
      print(mol);
      // Stops after n entries; with n at zero or below the check never matches, so every entry is
      // printed.
      if (++i == n)
        return;
    }
  }

  void print(Writer out) throws IOException {
    out.append("#SMILES\tName\tHits\n");
    for (Molecule mol : top) {
      // `getSmiles` modifies the ranked molecule, and entries whose structure cannot be exported
      // are left out of the file.
      String smiles = DictionaryConverter.getSmiles(mol);
      if (smiles == null)
        continue;
      out.append(smiles + '\t' + mol.getName() + '\t' + mol.getPropertyObject("hits") + '\n');
    }
  }

  void print(Molecule mol) {
    System.out.println(mol.getPropertyObject("hits") + "\t" + mol.getName());
  }

  public static void main(String[] args) throws Exception {
    String molfile = args[0];
    // Defaults are no cap on list size and at least 1000 hits; the first argument is the input
    // file and the rest are option pairs.
    int max = Integer.MAX_VALUE, minSearchHits = 1000;
    for (int i = 1; i < args.length; ++i) {
      String arg = args[i];
      if (arg.equals("-max"))
        max = Integer.parseInt(args[++i]);
      else if (arg.equals("-minHits"))
        minSearchHits = Integer.parseInt(args[++i]);
      else {
        System.err.println("Unknown argument: " + arg);
        System.exit(1);
      }
    }
    FindFrequentNames p = new FindFrequentNames(max, minSearchHits);
    p.process(new MolImporter(molfile));
    FileWriter out = new FileWriter(molfile + "-frequent.smi");
    try {
      p.print(out);
    } finally {
      out.close();
    }
  }
}
