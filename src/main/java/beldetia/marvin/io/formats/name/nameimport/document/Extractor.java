/*
 * Finds chemical names in running text. Text comes in line by line through extract, or word by
 * word through putChunk and putWord, where putWord can attach a position value to each word. Words
 * are split at ';', trimmed of trailing control characters and queued with their values. When the
 * queue fills the window, process tests growing word sequences with importName, which adds plural
 * handling, a size filter and OCR fallbacks on top of the name reader, optionally under a time
 * limit through ImportRawNameTask. Results collect in hits in text order, and callers must call
 * processAll after the last word to flush the queue.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.naming.NamePrefixException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Extracts chemical names from plain text.
 */
public class Extractor {
    /* Words are collected into a window. For the words at the start of the window,
     * the longest sequence which can be parsed as a chemical name is reported as a hit
     * and its words are removed from the window.
     * If no sequence starting at the first word matches, that word is reported as a
     * non-hit and the window continues with the next word.
     */

    boolean               dbg                   = false;
    /**
     * When set, importName retries a name that ends in 's' without that letter.
     */
    boolean               acceptPlurals         = true;
    /**
     * Incremented on every call into the name reader and shared by all instances.
     */
    static int            calls                 = 0;
    /**
     * Limit handed to TimeLimitedTask for each import; 0 makes imports run directly on the calling
     * thread.
     */
    int                   timeout;
    /**
     * When false, addNonHit discards unmatched words, so hits then holds only Hit objects.
     */
    boolean               wantNonHits;
    /**
     * True while putWord feeds the second and later pieces of a word split at ';'; the current
     * value is copied into each token created at that time.
     */
    boolean               nonSeparatedToken     = false;
    /**
     * Turns on both the OCR rewrites before import and the prefix guess in importName.
     */
    boolean               correctOCRerrors;
    int                   lineNumber            = 0;
    /**
     * Output in text order: a plain Token for each unmatched word and a Hit for each name.
     */
    public ArrayList<Token> hits                  = new ArrayList<Token>();
    /**
     * Sets the window size and the search strategy in process; overwritten on every import with
     * the value setDataMiningMode returns.
     */
    private boolean         optimizePrefixes      = true;
    /**
     * Words waiting to be matched; values holds each word's position value at the same index, and
     * both lists are always added to and removed from together.
     */
    private LinkedList<String> words              = new LinkedList<String>();
    private LinkedList values             = new LinkedList();

    private static final Molecule possiblePrefix = new Molecule(); //dummy, represents a name which is a prefix of a usable name
    private static final Molecule splitName; //dummy, represents a name which is the prefix of a usable name: like dichloro-

    /**
     * Matching is exact and case-sensitive, so "THE" is rejected but "the" still goes to the name
     * reader.
     */
    List<String> blackList = Arrays.asList("condition", "conditions",
                                              "control",
                                              "fraction", "lead",
                                              "leads", "result", "results", "THE");

    static { //three atoms so that the dummies pass the minimum size check in importName
        possiblePrefix.add(new MolAtom(0));
        possiblePrefix.add(new MolAtom(0));
        possiblePrefix.add(new MolAtom(0));
        // The clone gives splitName its own identity, because process tells the two dummies apart
        // with ==.
        splitName = possiblePrefix.cloneMolecule();
    }
    static long totalTime = 0;
    static boolean cold = true;

    public Extractor(final int timeout, final boolean wantNonHits, final boolean correctOCRerrors) {
        this.timeout = timeout;
        this.wantNonHits = wantNonHits;
        this.correctOCRerrors = correctOCRerrors;
    }

    /**
     * Ten words let a long multi-word name grow one word at a time; with the shorter window every
     * sequence in it is tried.
     */
    private int windowLength() {return optimizePrefixes ? 10 : 3;}

    /**
     * A word that did not match, together with a flag telling whether it came from inside a word
     * split at ';'.
     */
    public static class Token {
        public final String text;
        public final boolean nonSeparatedToken;

        Token(final String text, final boolean nonSeparatedToken) {
            this.text = text;
            this.nonSeparatedToken = nonSeparatedToken;
        }
    }

    /**
     * A matched name: text is the original words joined by spaces, name is the trimmed form given
     * to the reader, and value is the first word's position value.
     */
    public static class Hit extends Token {
        public final String name;
        public final Molecule molecule;
        public final Object value;

        Hit(final String text, final boolean nonSeparatedToken, final String trimmedName, final Molecule molecule, final Object value) {
            super (text, nonSeparatedToken);
            this.name = trimmedName;
            this.molecule = molecule;
            this.value = value;
        }

        public String toString() {
            return this.text + ": " + molecule.toFormat("cxsmiles:u");
        }
    }

    /**
     * Each line is split on whitespace; the final processAll flushes any words still waiting in
     * the window when input ends.
     */
    public void extract(final Reader in) throws IOException {
        final BufferedReader br = new BufferedReader(in);
        String s;
        while ((s = br.readLine()) != null) {
            lineNumber++;
            // Progress is printed to standard error every 100 lines.
            if (lineNumber % 100 == 0) {
                System.err.println(lineNumber + " lines processed");
            }
            putChunk(s);
        }

        processAll();
    }

    public void putChunk(final String s) {
        for (StringTokenizer st = new StringTokenizer(s); st.hasMoreElements(); ) {
            // Whitespace tokens carry -1 as their value, so no character offsets are tracked for
            // them.
            putWord(st.nextToken(), -1);
        }
    }

    public void putWord(final String originalWord, Object value) {
        //assume: called in word level
        {
            // Words holding '&' skip ';' splitting, so entity-like text such as "&amp;" is kept
            // whole.
            if (originalWord.indexOf('&') != -1) {
                putWordSplit(originalWord, value);
                return;
            }
        }
        boolean lastToken = false;
        String word = originalWord;
        if (word.endsWith(";")) {
            lastToken = true;
            // Appending '.' stops split from dropping the trailing empty piece, so the last ';' is
            // still emitted; the '.' piece itself is skipped below. For example, "a;" becomes
            // "a;." with pieces "a" and ".".
            word += '.';
        }
        String[] pieces = word.split(";");
        for (int i = 0; i < pieces.length; ++i) {
            if (i > 0) {
                nonSeparatedToken = true;
                if (value instanceof Integer) {
                    final int previousPieceLength = pieces[i - 1].length();
                    // An Integer value is treated as a character offset that moves along the
                    // pieces: for "a;b" at offset 10, "a" gets 10, ";" gets 11 and "b" gets 12.
                    value = ((Integer)value).intValue() + previousPieceLength;
                }
                putWordSplit(";", value);
                if (value instanceof Integer) {
                    value = ((Integer)value).intValue() + 1;
                }
            }
            if (i == pieces.length - 1 && lastToken) {
                continue;
            }
            putWordSplit(pieces[i], value);
        }
        // Reset so that later words are marked as separated again.
        nonSeparatedToken = false;
    }

    void putWordSplit(final String word, final Object value) {
        //assume: called in word level
        String word2 = trimControlChars(word);
        // Words that are empty after trimming are dropped without touching the window.
        if (word2.length() == 0) {
            return;
        }
        if (";".equals(word2)) {
            // Flushing both before and after queuing ';' makes it get processed on its own, so a
            // name is never built across a semicolon.
            processAll();
        }
        words.addLast(word2);
        values.addLast(value);
        // Testing for equality is enough, because process runs as soon as the size reaches the
        // limit and always removes at least one word.
        if (words.size() == windowLength()) {
            process();
        }
        if (";".equals(word2)) {
            processAll();
        }
    }

    private String trimControlChars(final String s) {
        // Only trailing control characters are removed; a word made entirely of them becomes empty
        // and is ignored by the caller.
        for (int i = s.length(); --i >= 0; ) {
            if (Character.getType(s.charAt(i)) != Character.CONTROL) {
                return s.substring(0, i + 1);
            }
        }
        return "";
    }

    public void processAll() {
        // Each process call removes at least one word, so the loop always ends.
        while (words.size() > 0) {
            process();
        }
    }

    void addNonHit(final String s) {
        if (!wantNonHits) {
            return;
        }
        if (dbg) {
            System.err.println("Not a hit: " + s);
        }
        {
            hits.add(new Token(s, nonSeparatedToken));
        }
    }

    void addHit(final String s, final String trimmedName, final Molecule parsedName, final Object value) {
        if (dbg) {
            System.err.println("Hit: " + s + " @@ " + trimmedName + " -> " + parsedName.toFormat("cxsmiles:u"));
        }
        {
            hits.add(new Hit(s, nonSeparatedToken, trimmedName, parsedName, value));
        }
    }

    /**
     * Builds candidates from the first word onward and keeps the last one that imported as a real
     * molecule. That hit is then emitted and its words dropped; if there is none, the first word
     * is emitted as a non-hit.
     */
    void process() {
        String hit = null;
        int hitIdx = -1;
        Molecule hitAtom = null;
        String catName = null;
        String original = null;
        boolean longerNameFollows = false;
        for (int ni = 0; ni < words.size(); ++ni) {
            if (catName == null) {
                catName = original = words.get(ni);
            }
            else {
                // After a split name, the next word is joined directly to the chopped text:
                // "dichloro-" followed by "methane" gives "dichloromethane" for import, while
                // original keeps "dichloro- methane".
                catName += (longerNameFollows ? "" : " ") + words.get(ni);
                original += " " + words.get(ni);
            }
            longerNameFollows = false;
            final Molecule r;
            String trimmedName = trimWord(catName);
            r = importName(trimmedName);
            // The sequence so far is only a prefix of a possible name, so the sequence keeps
            // growing and no hit is recorded.
            if (r == possiblePrefix) {
                continue;
            }
            else if (r == splitName) {
                if (dbg) {
                    System.out.println("Split name: " + catName);
                }
                catName = catName.substring(0, catName.length() - 1); //chop off "-"
                longerNameFollows = true;
                continue;
            }
            else if (r != null) {
                hit = original;
                hitIdx = ni;
                hitAtom = r;
                // trimWord removes only one trailing ';', so this branch runs when more than one
                // was present; the search ends at this word and the hit text loses one ';'.
                if (trimmedName.endsWith(";")) {
                    if (hit.endsWith(";"))
                    {
                        hit = hit.substring(0, hit.length() - 1);
                    }
                    break; //stop adding tokens to the record
                }
                // With optimized prefixes a longer sequence may still match, so the loop continues
                // and any later hit replaces this one.
                if (optimizePrefixes) {
                    continue;
                }
            }
            else if (optimizePrefixes) {
                // The first sequence that is neither a name nor a prefix ends the search; for
                // "2-methyl", "propane", "is", if "2-methyl propane is" fails, the last recorded
                // hit stands.
                break;
            }
        }
        if (hit == null) {
            // Without a hit only the first word is dropped, so the next call starts one word
            // later.
            addNonHit(words.removeFirst());
            values.removeFirst();
            return;
        }
        // The hit carries its first word's value; trimWord runs again because hit is the
        // space-joined original text, not catName.
        addHit(hit, trimWord(hit), hitAtom, values.get(0));

        // hitIdx is zero-based, so hitIdx + 1 words are consumed.
        for (int i = 0; i <= hitIdx; ++i) {
            words.removeFirst();
            values.removeFirst();
        }
    }

    Molecule importName(final String name) {
        Molecule mol = importRawName(name);
        // If "benzenes" fails to import, "benzene" is tried.
        if(acceptPlurals && mol == null && name.length() > 0 && name.charAt(name.length() - 1) == 's') {
            mol = importRawName(name.substring(0, name.length() - 1));
        }
        // Rejects results with fewer than two atoms when implicit hydrogens are counted, such as a
        // lone atom without hydrogens.
        if (mol != null && mol.getAtomCount() + mol.getImplicitHcount() < 2) {
            return null;
        }
        // With OCR correction on, a failed name that looks unfinished is kept open as a prefix, so
        // the window can grow.
        if (mol == null && correctOCRerrors && possibleOCRprefix(name)) {
            return possiblePrefix;
        }
        return mol;
    }

    private boolean possibleOCRprefix(final String name) {
        if (name.endsWith("-")) {
            return true;
        }
        if (name.length() >= 2) {
            final char c = name.charAt(name.length() - 2);
            if (c == '-' || c == ',')
            {
                return true;
            }
        }
        // Matches names whose third- and second-last characters are "-(", such as one ending in
        // "-(x".
        if (name.length() >= 3 && name.substring(name.length() - 3).startsWith("-(")) {
            return true;
        }
        if (name.endsWith("ethy") || name.endsWith("pheny") || name.endsWith("propy")) {
            return true;
        }
        if (name.endsWith("l") || name.endsWith("y")) {
            return true;
        }
        // A trailing digit, as in a locant separated from the rest of its name.
        if (name.length() > 0 && Character.isDigit(name.charAt(name.length() - 1))) {
            return true;
        }
        if (looksLikeAName(name)) { //a more general version of the previous 3 rules
            return true;
        }
        return false;
    }

    private boolean looksLikeAName(final String name) {
        try {
            // Any Throwable from the lexer, including an Error, counts as "not a name".
            NameLexer.parse(name, false);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    final Molecule importRawNameNoTimeout(final String slice) {
        // Blacklisted words are rejected before any correction or import.
        if (blackList.contains(slice)) {
            return null;
        }
        String nameToImport = correctOCRerrors ? correctOCRerrors(slice) : slice;
        final Molecule mol = importRawNameNoTimeoutNoCorrect(nameToImport);
        // The stage-two rewrites run only after the stage-one name has failed, and their result is
        // imported with no further fallback.
        if(mol == null && correctOCRerrors) {
            final String s2 = correctOCRerrorsStage2(nameToImport);
            if (s2 != nameToImport) {
                return importRawNameNoTimeoutNoCorrect(s2);
            }
        }
        return mol;
    }

    private Molecule importRawNameNoTimeoutNoCorrect(final String slice) {
        try {
            calls++;
            // The reader's mode is switched on for every call, and its return value replaces
            // optimizePrefixes, which in turn changes windowLength.
            optimizePrefixes = IUPACNameReader.setDataMiningMode(true);
            return IUPACNameReader.importName(slice);
        } catch (NamePrefixException npe) {
            // The name is unfinished; this dummy tells process to keep adding words.
            return possiblePrefix;
        } catch (UnknownTokenException ute) {
            // An unknown token right before a trailing hyphen, as in a word broken at a line end,
            // marks a split name; process then removes the hyphen.
            if (slice.endsWith(ute.token + "-"))
            {
                return splitName;
            }
            else
            {
                return null;
            }
        } catch (MolFormatException se) {
            return null;
        }
    }

    /**
     * Each rewrite replaces every occurrence, and the rewrites run in the listed order; for
     * example, "lH-indole" becomes "1H-indole".
     */
    static String correctOCRerrors(final String slice) {
        String result = slice.replace("lH-", "1H-");
        result = result.replace("l H", "1H");
        result = result.replace("lS", "1S");
        result = result.replace("lR", "1R");
        result = result.replace("(l-", "(1-");
        result = result.replace("(l,", "(1,");
        result = result.replace("(l ,", "(1,");
        result = result.replace("(l -", "(1-");
        result = result.replace("( l -", "(1-");
        result = result.replace("(-l", "(1-");
        result = result.replace("-l-", "-1-");
        result = result.replace("-l -", "-1-");
        result = result.replace("-l ,", "-1,");
        result = result.replace("- l -", "-1-");
        result = result.replace("-l,", "-1,");
        result = result.replace("-l(", "-1(");
        result = result.replace(",l-", ",1-");
        result = result.replace(",l ", ",1");
        result = result.replace("I H", "1H");
        result = result.replace("IH-", "1H-");
        result = result.replace("(I ", "(1 ");
        result = result.replace("lE", "1E"); //2-ethenyl-1E,3a-diethyl
        result = result.replace("lZ", "1Z"); //2-ethenyl-1Z,3a-diethyl
        result = result.replace("yI", "yl"); //ethyI => ethyl
        result = result.replace("y I)", "yl)"); //ethy I) => ethyl)
        result = result.replace("y l", "yl"); //ethy l => ethyl
        result = result.replace("y\\", "yl"); //ethy\ => ethyl
        result = result.replace("fIuor", "fluor"); //3,3,4,4,5,5-hexachloro-2-fIuoropent-1-ene
        if(result.startsWith("l-") || result.startsWith("l -")) {
            // For "l -propanol" the text after the first '-' is kept, giving "1-propanol".
            result = "1-" + result.substring(result.indexOf('-') + 1);
        }
        return result;
    }

    /**
     * Used only after the stage-one name failed to import; for example, replacing "rn" with "m"
     * turns "dirnethyl" into "dimethyl".
     */
    static String correctOCRerrorsStage2(final String s) {
        String result = s.replace("-y)", "-yl");
        result = result.replace("-y]", "-yl");
        result = result.replace("ethy)", "ethyl");
        result = result.replace("ethy]", "ethyl");
        result = result.replace("rn", "m");
        result = result.replace("hn", "im");
        result = result.replace(" 1 ", "1");//h 1 ylidene-succimidocarbohydrazide
        result = result.replace("d1Hydro", "dihydro");
        return result;
    }

    /**
     * Wraps importRawName and logs each call's duration and the running total, which is shared by
     * all instances, to standard error.
     */
    Molecule importRawNameTimed(final String name) {
        final long time1 = System.currentTimeMillis();
        final Molecule result = importRawName(name);
        final long time2 = System.currentTimeMillis()-time1;
        totalTime += time2;
        System.err.println(time2 + "ms\t importing: " + name + "\t total: " + totalTime + "ms");
        return result;
    }

    private Molecule importRawName(final String name) {
        if (timeout != 0) {
            // The one-element array lets the task, which may run on another thread, hand back
            // whatever it threw.
            final Throwable[] thrown = new Throwable[1];
            final Object mol;
            try {
                mol = new TimeLimitedTask<Object>(timeout, new ImportRawNameTask(this, name, thrown)).getResult();
            } catch (Exception e) {
                // Any failure of getResult, including reaching the time limit, is treated as a
                // name that cannot be imported.
                return null; // not imported within the time limit
            }
            // Throwables caught inside the task are rethrown here, so an error from the reader is
            // not mistaken for a timeout.
            if (thrown[0] instanceof Error) {
                throw (Error) thrown[0];
            }
            if (thrown[0] != null) {
                throw (RuntimeException) thrown[0];
            }
            return (Molecule) mol;
        }
        return importRawNameNoTimeout(name);

    }

    static String trimWord(final String word) {
        String replacement = word;
        // Trailing , . ? ! : and newline characters are stripped first; for example, "(benzene),"
        // loses its comma and then its parentheses, giving "benzene".
        for (; replacement.length() > 0; replacement = replacement.substring(0, replacement.length() - 1)) {
            final char c = replacement.charAt(replacement.length() - 1);
            if (c != ',' && c != '.' && c != '?' && c != '!' && c != ':'&& c != '\n')
            {
                break;
            }
        }
        // Requiring a length above 2 keeps at least one character between the pair; the inner text
        // is also trimmed of spaces.
        if(replacement.length() > 2 && pair(replacement.charAt(0), replacement.charAt(replacement.length() - 1))) {
            replacement = replacement.substring(1, replacement.length() - 1).trim();
        }
        if (replacement.endsWith(";"))
            replacement = replacement.substring(0, replacement.length() - 1);
        return replacement;
    }

    /**
     * Only round brackets and matching single or double quotes count as enclosing pairs.
     */
    static boolean pair(final char first, final char last) {
        if(first == '(' && last == ')') {
            return true;
        }
        if(first == last && (first == '\'' || first == '"')) {
            return true;
        }
        return false;
    }

}
