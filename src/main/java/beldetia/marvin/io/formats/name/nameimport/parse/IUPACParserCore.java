package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.IonNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RatioToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import java.util.ArrayList;

/**
 * The grammar of substitutive names: turns the lexer's tokens into a {@link Structure} tree.
 * <p>
 * A word is read from left to right as prefixes, one parent hydride and endings:
 * <ul>
 * <li>a locant list and a multiplier ("2,3-di") apply to the next prefix or ending;</li>
 * <li>a prefix is a dictionary fragment followed by the radical ending "yl" (methyl, propan-2-yl),
 * a fragment whose value ends in '|' (chloro, hydroxy, oxo), a replacement atom ("a" prefixes
 * such as oxa, aza) or a bracketed compound substituent ("(2-chloroethyl)");</li>
 * <li>the parent is the last fragment that is not a prefix; "cyclo" closes a chain into a
 * ring;</li>
 * <li>endings after the parent give unsaturation (en, yn, with locants), characteristic groups
 * (ol, one, oic acid, amine, ...), radicals (yl) and charges.</li>
 * </ul>
 * Space separated words after the first are space separated ligands of it (salt and ester
 * names). The finished tree is passed through the refactoring checkers.
 */
public class IUPACParserCore {

    /**
     * The class has only static members and no instances.
     */
    private IUPACParserCore() {}

    /** The checkers run on every parsed tree, in this order. */
    private static Refactoring<Structure>[] checkers() {
        // Each call makes new checkers, so none keeps state from one parse to the next. Each
        // checker sees the changes of those before it.
        @SuppressWarnings("unchecked")
        Refactoring<Structure>[] c = new Refactoring[] {
            new HydrogenChecker(false), new HydrogenChecker(true), new AmineChecker(),
            new HydrazideChecker(), new DLConfigChecker(), new HantzschWidmanChecker(),
            new DisulfideChecker(), new CarbanilideChecker(), new AlcoholAcetateChecker()
        };
        return c;
    }

    /**
     * Parses the tokens of a name.
     *
     * @throws MolNameFormatException if the tokens do not form a name
     */
    public static Structure parseTokens(ArrayList<Token> tokens) {
        ArrayList<ArrayList<Token>> words = splitWords(tokens);
        // Also reached when the tokens hold only spaces, since splitWords drops empty words.
        if (words.isEmpty()) {
            throw new MolNameFormatException("Empty name");
        }
        Structure root = null;
        ArrayList<Structure> others = new ArrayList<Structure>();
        for (ArrayList<Token> word : words) {
            // The first word is always parsed as the root; a first word of endings only throws in
            // readBeforeParent.
            if (root == null) {
                root = new IUPACParserCore.Word(word, false).parse();
            } else if (isEndingWord(word)) {
                // "acid", "ion" and other endings written as separate words belong to the first
                // word.
                new IUPACParserCore.Word(word, false).applyEndings(root);
            } else {
                Structure s = new IUPACParserCore.Word(word, false).parse();
                s.setSpaceSeparated(true);
                others.add(s);
            }
        }
        // Space separated words are attached after all words are read, in name order, so an ending
        // word after them still goes to the root.
        for (Structure s : others) {
            root.addSubstituent(s);
        }
        for (Refactoring<Structure> c : checkers()) {
            // The result is ignored; any change is made in place on root.
            c.checkTree(root);
        }
        return root;
    }

    /** Splits the tokens at the spaces. */
    private static ArrayList<ArrayList<Token>> splitWords(ArrayList<Token> tokens) {
        ArrayList<ArrayList<Token>> words = new ArrayList<ArrayList<Token>>();
        ArrayList<Token> cur = new ArrayList<Token>();
        for (Token t : tokens) {
            if (t instanceof Separator && ((Separator)t).isSpace()) {
                if (!cur.isEmpty()) {
                    words.add(cur);
                }
                // Runs of spaces give no empty words.
                cur = new ArrayList<Token>();
            } else {
                cur.add(t);
            }
        }
        if (!cur.isEmpty()) {
            words.add(cur);
        }
        return words;
    }

    private static boolean isEndingWord(ArrayList<Token> word) {
        for (Token t : word) {
            // Any fragment or bracket makes a word a structure word.
            if (t instanceof StructureToken || t instanceof BracketToken) {
                return false;
            }
        }
        return true;
    }

    /** Reads one word (or the inside of a bracket). */
    private static class Word {

        private final ArrayList<Token> tokens;
        /** True when the word is a compound substituent: its parent ends in a radical. */
        private final boolean substituent;
        /**
         * Index of the next token; readFragment looks ahead from it and may rewind it.
         */
        private int pos = 0;

        /**
         * Pending locants, used up by the next prefix or ending.
         */
        private LocantList locants = null;
        private int multiplier = 1;
        private boolean multiplierGiven = false;
        private boolean cyclo = false;
        /**
         * Stereo lists from the whole word, added to the parent at the end.
         */
        private LocantList stereo = null;
        /** The last multiplier read and the prefix count at that time. */
        private Number lastNumber = null;
        private int prefixesTaken = 0;

        private final ArrayList<Structure> prefixes = new ArrayList<Structure>();
        private final ArrayList<Hydro> hydros = new ArrayList<Hydro>();
        private SimpleStructure parent = null;

        Word(ArrayList<Token> tokens, boolean substituent) {
            this.tokens = tokens;
            this.substituent = substituent;
        }

        Structure parse() {
            while (pos < tokens.size()) {
                // pos moves past t first, so lookahead in readFragment starts at the token after
                // it.
                Token t = tokens.get(pos++);
                if (t instanceof Separator) {
                    continue;
                }
                if (parent == null) {
                    readBeforeParent(t);
                } else {
                    readAfterParent(t, parent);
                }
            }
            // Only a last prefix without its own locant qualifies. So "2-chloroethyl" takes ethyl
            // as parent, but a locanted last prefix still throws.
            if (parent == null && substituent && !prefixes.isEmpty()
                    && !prefixes.get(prefixes.size() - 1).hasLocant()
                    && prefixes.get(prefixes.size() - 1) instanceof SimpleStructure) {
                // In a compound substituent the last radical ("ethyl" of "2-chloroethyl") is the
                // parent of the prefixes before it.
                parent = (SimpleStructure)prefixes.remove(prefixes.size() - 1);
            }
            if (parent == null) {
                throw new MolNameFormatException("No parent structure in the name");
            }
            finish();
            return parent;
        }

        /** Applies a word that holds only endings to an already parsed structure. */
        void applyEndings(Structure target) {
            while (pos < tokens.size()) {
                Token t = tokens.get(pos++);
                if (t instanceof Separator) {
                    continue;
                }
                readAfterParent(t, target);
            }
        }

        private void readBeforeParent(Token t) {
            if (t instanceof LocantList) {
                takeLocants((LocantList)t);
            } else if (t instanceof Number) {
                takeMultiplier((Number)t);
            } else if (t instanceof SpecialGroup) {
                if (((SpecialGroup)t).isCyclo()) {
                    cyclo = true;
                } else {
                    throw new MolNameFormatException("Unsupported name part: " + t.getName());
                }
            } else if (t instanceof Hydro) {
                hydros.add((Hydro)t);
            } else if (t instanceof BracketToken) {
                BracketToken b = (BracketToken)t;
                // A bracket holding only a locant list, such as a charge, becomes pending locants,
                // not a substituent.
                LocantList inner = b.toNumbering();
                if (inner != null) {
                    takeLocants(inner);
                    return;
                }
                // Read as a compound substituent so its last radical can become its parent.
                Structure s = new Word(b.getInside(), true).parse();
                addPrefix(s);
            } else if (t instanceof StructureToken) {
                readFragment((StructureToken)t);
            } else if (t instanceof RatioToken) {
                // Ratios of the components do not change the structure.
            } else if (t instanceof EndingToken) {
                throw new MolNameFormatException("Ending without a parent: " + t.getName());
            } else {
                throw new MolNameFormatException("Unexpected name part: " + t);
            }
        }

        private void takeLocants(LocantList l) {
            // Only the first entry decides. Stereo lists gather separately and never become
            // pending locants.
            if (l.size() > 0 && l.getLocant(0) instanceof StereoNumber) {
                if (stereo == null) {
                    stereo = new LocantList();
                }
                stereo.tryAddLocant(l);
                return;
            }
            // A second list while one is still pending throws; an empty pending list is simply
            // replaced.
            if (locants != null && locants.size() > 0) {
                throw new MolNameFormatException("Unused locants: " + locants);
            }
            locants = l;
        }

        private void takeMultiplier(Number n) {
            // For example, "hexa" sets multiplier 6. When "di" follows with no prefix between,
            // "hexa" becomes the parent "CCCCCC" and "di" the multiplier.
            if (multiplierGiven && parent == null && lastNumber != null
                    && lastNumber.getType() == Number.CHAIN_OR_MULTIPLIER && prefixesTaken == prefixes.size()) {
                // "hexa-1,3-diene": a numerical term in front of a multiplied ending is the chain
                // stem itself, with the euphonic "a".
                String chain = "";
                for (int i = 0; i < lastNumber.getNumber(); ++i) {
                    chain += "C";
                }
                String name = lastNumber.getName();
                if (cyclo) {
                    // For example, "cyclohexa-1,3-diene" gives the ring "C1CCCCC1".
                    chain = closeRing(chain);
                    name = "cyclo" + name;
                    cyclo = false;
                }
                parent = new SimpleStructure(chain, name);
                // Cleared so the check below passes and the new number is taken as the multiplier.
                multiplierGiven = false;
            }
            if (multiplierGiven) {
                throw new MolNameFormatException("Two multipliers in a row: " + n.getName());
            }
            multiplier = n.getNumber();
            multiplierGiven = true;
            lastNumber = n;
            // Recorded so the chain rule applies only when no prefix was added since this number.
            prefixesTaken = prefixes.size();
        }

        /** A dictionary fragment: a prefix, or the parent when no radical follows it. */
        private void readFragment(StructureToken t) {
            String value = t.getValue();
            String name = t.getName();
            // cyclo applies to this one fragment and is then cleared.
            if (cyclo) {
                value = closeRing(value);
                name = "cyclo" + name;
                cyclo = false;
            }
            // A replacement prefix (oxa, aza, thia...) replaces skeleton atoms.
            if (isReplacement(name, value)) {
                // The brackets are stripped, so "[O]" gives "O".
                addPrefix(new HeteroAtom(value.substring(1, value.length() - 1)));
                return;
            }
            // A fragment followed by a radical ending ("meth" + "yl") is a substituent.
            int save = pos;
            LocantList radLocants = null;
            skipHyphens();
            if (pos < tokens.size() && tokens.get(pos) instanceof LocantList) {
                // For example, the "2" of "propan-2-yl".
                radLocants = (LocantList)tokens.get(pos++);
                skipHyphens();
            }
            if (pos < tokens.size() && tokens.get(pos) instanceof EndingToken
                    && isRadical((EndingToken)tokens.get(pos))) {
                EndingToken yl = (EndingToken)tokens.get(pos++);
                SimpleStructure s = new SimpleStructure(value, name + yl.getName());
                // A suffix is added only for radical locants or radical data longer than one
                // character.
                if (radLocants != null || yl.getData().length() > 1) {
                    s.addSuffix(SuffixFactory.createSuffix(yl.getData(), yl.getName(),
                            radLocants, 1, Suffix.RADICAL));
                }
                addPrefix(s);
                return;
            }
            pos = save;
            // A prefix value at the end of the word is the parent, e.g. a word that is only
            // "chloro".
            if (isPrefixValue(value) && pos < tokens.size()) {
                // A prefix such as chloro or hydroxy.
                addPrefix(new SimpleStructure(value, name));
                return;
            }
            // A later fragment may still turn this parent into a prefix through readAfterParent.
            parent = new SimpleStructure(value, name);
        }

        private void skipHyphens() {
            // Stops at a space so lookahead never crosses into the next word.
            while (pos < tokens.size() && tokens.get(pos) instanceof Separator
                    && !((Separator)tokens.get(pos)).isSpace()) {
                ++pos;
            }
        }

        /** Adds a prefix as many times as the multiplier says, one locant each. */
        private void addPrefix(Structure s) {
            int n = multiplier;
            LocantList l = locants;
            if (l != null && l.size() > 0) {
                // "2,3-dichloro" gives two copies at 2 and 3, and "1,2-trichloro" throws. Locants
                // with no multiplier set the count themselves.
                if (multiplierGiven && l.size() != n) {
                    throw new MolNameFormatException("Locant count does not match the multiplier: "
                            + l + " " + n);
                }
                n = l.size();
            }
            for (int i = 0; i < n; ++i) {
                // The first copy is s itself; the others come from cloneStructure.
                Structure copy = i == 0 ? s : s.cloneStructure();
                if (l != null && l.size() > 0) {
                    Locant loc = l.getLocant(i);
                    if (loc instanceof NonStdValenceLocant) {
                        // The position counts here; the valence belongs to the parent's atom.
                        loc = new SimpleLocant(loc.getValue(), loc.getParent());
                    }
                    copy.setLocantInParent(loc);
                }
                prefixes.add(copy);
            }
            // Clears the pending locants and multiplier but not lastNumber, so the chain rule then
            // sees prefixesTaken differ from the prefix count.
            resetCounters();
        }

        private void resetCounters() {
            locants = null;
            multiplier = 1;
            multiplierGiven = false;
        }

        private void readAfterParent(Token t, Structure target) {
            if (t instanceof LocantList) {
                LocantList l = (LocantList)t;
                // Charge lists are skipped here.
                if (l.size() > 0 && l.getLocant(0) instanceof IonNumber) {
                    return;
                }
                takeLocants(l);
            } else if (t instanceof Number) {
                takeMultiplier((Number)t);
            } else if (t instanceof Hydro) {
                target.addHydro((Hydro)t);
            } else if (t instanceof EndingToken) {
                applyEnding((EndingToken)t, target);
            } else if (t instanceof BracketToken && ((BracketToken)t).toNumbering() != null) {
                takeLocants(((BracketToken)t).toNumbering());
            } else if (t instanceof StructureToken && target == parent && parent != null
                    && canRestartParent()) {
                // Another parent after a complete one: the earlier parent was a prefix written
                // without "yl" (e.g. a fused name part); read it again as a prefix.
                SimpleStructure old = parent;
                // Cleared first so readFragment can set the new parent. Pending locants and
                // multiplier go to the old parent as a prefix.
                parent = null;
                addPrefix(old);
                readFragment((StructureToken)t);
            } else {
                throw new MolNameFormatException("Unexpected name part after the parent: " + t.getName());
            }
        }

        private boolean canRestartParent() {
            // Only a parent without endings can be read again as a prefix.
            return parent.suffixCount() == 0;
        }

        private void applyEnding(EndingToken e, Structure target) {
            String data = e.getData();
            if (e.getType() == EndingToken.RADICAL_ENDING) {
                // Empty data becomes "|". Multiplicity is the larger of the multiplier and the
                // locant count, e.g. "diyl" without locants gives 2.
                target.addSuffix(SuffixFactory.createSuffix(data.length() == 0 ? "|" : data, "yl", locants,
                        Math.max(multiplier, locants == null ? 1 : locants.size()), Suffix.RADICAL));
                resetCounters();
                return;
            }
            if (data.length() == 0) {
                // "an", "ane": a saturated parent.
                if (locants != null && locants.size() > 0) {
                    throw new MolNameFormatException("Locants before a saturated ending: " + locants);
                }
                resetCounters();
                return;
            }
            // For example, "1,3-diol" and "diol" give 2, and "2-ol" gives 1.
            int mult = multiplierGiven ? multiplier : (locants != null && locants.size() > 0 ? locants.size() : 1);
            if (multiplierGiven && locants != null && locants.size() > 0 && locants.size() != mult) {
                throw new MolNameFormatException("Locant count does not match the multiplier: " + locants);
            }
            int type = Suffix.NOT_SET;
            switch (e.getType()) {
                case EndingToken.ACID_ENDING:
                    type = Suffix.ACID;
                    break;
                case EndingToken.SALT_ENDING:
                    type = Suffix.SALT;
                    break;
                case EndingToken.ION_ENDING:
                    type = Suffix.ION;
                    break;
                case EndingToken.AMINE_ENDING:
                    type = Suffix.AMINE;
                    break;
                default:
                    // Any other ending starting with "amid" is an amide; the rest stay NOT_SET.
                    if (e.getName().startsWith("amid")) {
                        type = Suffix.AMIDE;
                    }
            }
            ArrayList<Suffix> list = new ArrayList<Suffix>();
            list.add(SuffixFactory.createSuffix(data, e.getName(), locants, mult, type));
            // Suffixes keep name order.
            target.addSuffix(list);
            resetCounters();
        }

        private void finish() {
            // Locants left pending at the end of a word have nothing to apply to.
            if (locants != null && locants.size() > 0) {
                throw new MolNameFormatException("Locants without a following part: " + locants);
            }
            // Prefixes are attached in name order.
            for (Structure p : prefixes) {
                parent.addSubstituent(p);
            }
            for (Hydro h : hydros) {
                parent.addHydro(h);
            }
            if (stereo != null) {
                parent.addStereoLocant(stereo);
            }
        }
    }

    /**
     * Prefix values end in '|' (a CXSMILES extension also ends in '|' but follows a space, as in
     * SimpleStructure).
     */
    private static boolean isPrefixValue(String value) {
        int brace = value.indexOf('{');
        String v = brace < 0 ? value : value.substring(0, brace).trim();
        // A space before the end means an extension, not a prefix value.
        return v.endsWith("|") && v.indexOf(' ') < 0;
    }

    private static boolean isRadical(EndingToken e) {
        return e.getType() == EndingToken.RADICAL_ENDING;
    }

    /** Replacement prefixes have a bracketed one-atom value such as "[O]" and end in "a". */
    private static boolean isReplacement(String name, String value) {
        // For example, name "oxa" with value "[O]"; the value must be one bracketed element
        // symbol.
        return name.endsWith("a") && value.matches("\\[[A-Z][a-z]?\\]");
    }

    /** Closes an unbranched chain value ("CCCCCC") into a ring, keeping its atom locants. */
    private static String closeRing(String value) {
        int sp = value.indexOf(' ');
        String smi = sp < 0 ? value : value.substring(0, sp);
        String ext = sp < 0 ? "" : value.substring(sp);
        // Only three or more plain C atoms are accepted; "CC" or a branched value throws.
        if (!smi.matches("C{3,}")) {
            throw new MolNameFormatException("cyclo needs a chain: " + value);
        }
        // For example, "CCC" gives "C1CC1"; text from the first space on is kept after the ring.
        return "C1" + smi.substring(1, smi.length() - 1) + "C1" + ext;
    }
}
