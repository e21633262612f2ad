/*
 * Turns a chemical name into a flat token list: the text is preprocessed by PreLexer, scanned left
 * to right by a recursive descent over brackets, then tidied and checked by PostLexer. At each
 * position parseName tries fused locants, locant lists, ratios, brackets, separators and lambda
 * markers, and finally alphabetic text, which StructureLexer maps to structure tokens. Locant
 * scanning shares state through the fields num, primes, locant, dropBracket and ringNumbering,
 * which parseOneLocant fills and makeLocantObject turns into a Locant, so those calls must run in
 * that order. The "rel-" prefix writes to static reader options rather than to the token list.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.FusedLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.IonNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RatioToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;

import java.util.ArrayList;

public class NameLexer extends Lexer {

    /**
     * dataMining is passed to preprocessing and also decides whether a name ending in a locant or
     * number throws NamePrefixException instead of being reported invalid.
     */
    public static ArrayList<Token> parse(String name, boolean dataMining) throws NameFormatException {
        return new NameLexer(name, dataMining).parseName();
    }

    /**
     * Skips preprocessing; LocantLexer uses this to lex bare locant strings.
     */
    NameLexer(String name) {
        super(name);
        this.dataMining = false;
    }

    private NameLexer(String name, boolean dataMining) {
        super(preParse(name, dataMining));
        this.dataMining = dataMining;
    }

    private static String preParse(String name, boolean dataMining) {
        return PreLexer.preParseName(name, dataMining);
    }

    private ArrayList<Token> parseName() throws NameFormatException {
        // The top-level call passes (char)0 as terminator, so scanning runs to the end of the text
        // rather than stopping at a closing bracket.
        final ArrayList<Token> tokens = PostLexer.fix(parseName((char)0));
        if (!PostLexer.canBeValidName(tokens, dataMining)) {
            throw new MolNameFormatException("Invalid name: " + name);
        }
        return tokens;
    }

    private ArrayList<Token> parseName(char bracket) throws NameFormatException {
        final ArrayList<Token> tokens = new ArrayList<Token>();

        while (true) {
            if (!hasMore()) break;
            // Reading the expected closing bracket ends this nested level; the bracket itself
            // produces no token.
            if (read(bracket)) break;

            // Order matters: a fusion letter such as [a] is tried before '[' opens a bracket, and
            // locants before text, so forms like "2-" or "o-" are not read as words.
            if (peek() == '[' && parseFusedLocants(tokens)) {
                // do nothing
            } else if (parseLocants(tokens, bracket)) {
                // do nothing
            } else if (parseRatio(tokens)) {
                // do nothing
            } else if (read('{')) {
                parseBracket(tokens, '{', '}');
            } else if (read('(')) {
                parseBracket(tokens, '(', ')');
            } else if (read('[')) {
                parseBracket(tokens, '[', ']');
            } else if (read('-') || read(' ')) {
                // prev() is the separator just consumed, '-' or ' '.
                tokens.add(new Separator(prev()));
            } else if (read("rel-")) {
                IUPACNameReader.options.rel = true;
            } else if (read("$l")) {
                // non-standard valence locants
                int lambda = parseLambda();
                LocantList list = new LocantList();
                // A lambda marker with no number before it is attached to locant 1.
                list.tryAddLocant(new NonStdValenceLocant(1, 0, lambda));
                tokens.add(list);
            } else if (read("λ") || read("lambda")) {
                int lambda = readInt();
                LocantList list = new LocantList();
                list.tryAddLocant(new NonStdValenceLocant(1, 0, lambda));
                tokens.add(list);
            } else if (Character.isLetter(peek())) {
                parseText(tokens);
            } else if (read('\u200b')) {
                // Zero-width spaces are skipped without producing a token.
                continue;
            } else {
                throw new MolNameFormatException("Unrecognized name format: " + remainder());
            }
        }

        return tokens;
    }

    private void parseBracket(ArrayList<Token> tokens, char start, char end) throws NameFormatException {
        // The recursive call returns once the end character is read; if the text runs out first,
        // the children gathered so far are used without an error.
        final ArrayList<Token> children = parseName(end);
        if (avoidBrackets(children, tokens, start)) {
            tokens.addAll(children);
        } else {
            tokens.add(new BracketToken(start, end, children));
        }
    }

    /**
     * Decides whether bracketed content is flattened into the parent list instead of being wrapped
     * in a BracketToken, and only a single child can qualify. Type 5 and Hydro children are always
     * unwrapped, and type 2 unless the bracket is square; a type 0 child is unwrapped only when
     * the preceding token is neither an EndingToken nor a Separator.
     */
    private boolean avoidBrackets(ArrayList<Token> children, ArrayList<Token> tokens, char bracket) {
        if (children.size() != 1) return false;
        Token child = children.get(0);
        if (child.getType() == 5) return true;
        if (child.getType() == 2 && bracket != '[') return true;

        if (child instanceof Hydro) {
            // e.g. (9H)-anthracene
            return true;
        }

        if (tokens.size() != 0) {
            Token last = tokens.get(tokens.size() - 1);
            // e.g. ...oxy-(phenylmethyl)amino...
            if (last instanceof EndingToken || last instanceof Separator) return false;
        }

        return child.getType() == 0;
    }

    /**
     * Parses positional locants or bond numbers.
     */
    private boolean parseLocants(ArrayList<Token> tokens, char bracket) {
        // Word descriptors such as cis- or ortho- become a one-locant list directly; otherwise
        // numeric or lettered locants are tried.
        Locant loc = parseSingleLocant();
        if (loc == null) {
            return parseLocantList(tokens, bracket);
        } else {
            LocantList list = new LocantList();
            list.tryAddLocant(loc);
            tokens.add(list);
            // Hands the '-' of forms such as "o-" back so that parseName emits it as a Separator;
            // bracketed forms like "(endo)" end in ')' and are left as read.
            if (prev() == '-') move(-1);
            return true;
        }
    }

    /**
     * Reads a run of locants separated by ',' (or by '.' during ring numbering, or ':' for complex
     * pairs) into one LocantList, while Hydro tokens go straight into tokens. It stops at the
     * first character that starts no locant; e.g. "1,2-" yields the list [1,2] and leaves index on
     * the '-'.
     */
    boolean parseLocantList(ArrayList<Token> tokens, char bracket) {
        boolean locantList = false;
        boolean complexNumbering = false; // 1,2:3,4,5
        this.dropBracket = false;
        this.ringNumbering = false;
        LocantList list = new LocantList();
        this.locant = null;
        while (hasMore()) {
            boolean isRingNum = parseOneLocant(tokens, bracket);
            if (isRingNum) {
                locantList = true;
                continue;
            }
            // Nothing numeric or lettered was read here, so either a separator is consumed and
            // scanning continues, or the list ends.
            if (num == -1 && this.locant == null) {
                if (read(',') || (this.ringNumbering && read("."))) {
                    continue;
                }
                //Complex locant? 1,2:3,4,5
                final int len = list.getLocantsList().size();
                // A ':' is accepted only after an even, non-zero number of locants, so in
                // "1,2:3,4" the locants end up paired; makeComplexLocant later checks that the
                // total is even.
                if (len > 0 && len % 2 == 0) {
                    if (read(":")) {
                        complexNumbering = true;
                        continue;
                    }
                }
                break;
            }
            makeLocantObject();

            // A number in parentheses right after a locant, e.g. 2(3), is a bond number; the two
            // bare read() calls skip the '(' and ')' around the second locant.
            if (remainder().matches("\\(\\d+'*\\).*")) {
                // bond number, e.g. 2(3)
                final SimpleLocant first = (SimpleLocant)this.locant;
                this.locant = null;
                read();
                parseOneLocant(tokens, bracket);
                makeLocantObject();
                this.locant = new BondNumber(first, (SimpleLocant)this.locant);
                read();
            } else if (peek() == '-' && list.getLocantsList().size() == 1 && Character.isLowerCase(next())) {
                //check for fused locants e.g. [1,2-a]
                if (peek(2) == bracket) {
                    // For "1,2-a" just before the closing bracket, the list holding 1 and the
                    // current locant 2 are replaced by FusedLocant(1, 2, 'a'); the bracket is left
                    // for parseName to consume as its terminator.
                    read();
                    char letter = read();
                    int num1 = list.getLocant(0).getValue();
                    int num2 = this.locant.getValue();
                    list = new LocantList();
                    this.locant = new FusedLocant(num1, num2, letter);
                }
            }

            addLocant(list, this.locant);

            // Only the '(' is consumed and dropBracket is set, so the next pass reads "2H" or "S"
            // and parseOneLocant swallows the matching ')'; e.g. "1(2H)" gives locant 1 and then a
            // Hydro token for 2.
            if (peek() == '(') {
                // indicated hydrogen or stereo descriptor after a locant, e.g. 1(2H) or 2(S)
                if (remainder().matches("\\(\\d+H(\\)|,).*")) {
                    dropBracket = true;
                    move(1);
                } else if (remainder().matches("\\([RS](\\)|,).*")) {
                    dropBracket = true;
                    move(1);
                }
            }
        }

        if (complexNumbering) {
            list = makeComplexLocant(list);
        }

        if (list.hasLocant()) {
            //add current list
            tokens.add(list);
            return true;
        } else {
            // With no locants collected, the result still reports whether hydro locants were
            // consumed, so parseName does not try other rules on input already read.
            return locantList;
        }
    }

    private void addLocant(LocantList list, Locant loc) {
        // When a stereo locant follows an ATOM_LOCANT list, the earlier atom locants are converted to
        // stereo numbers and nested, so "(S,S)" stays grouped.
        if (list.size() > 0 && loc instanceof StereoNumber && list.getType() == LocantList.ATOM_LOCANT) {
            //merges parallel stereo locants e.g. (S,S)-2,3-dimethylsuccinic acid
            LocantList newList = new LocantList();
            int sz = list.size();
            for (int i = 0; i < sz; i++) {
                // Removing index 0 on each pass drains the list front to back, so the nested list
                // keeps the original order; an atom locant with no stereo form stops parsing with
                // an error.
                StereoNumber num = ((AtomLocant)list.removeLocant(0)).toStereoNumber();
                if (num == null) {
                    throw new MolNameFormatException("Numbering cannot be parsed.");
                }
                newList.addLocant(num);
            }
            list.tryAddLocant(newList);
        }
        list.addLocant(loc);
    }

    /**
     * Scratch state for the locant being scanned, written by parseOneLocant and read by
     * makeLocantObject and parseLocantList; num is -1 when no number was read.
     */
    int num;
    int primes;
    Locant locant;
    boolean dropBracket;
    boolean ringNumbering;

    /**
     * A locant already built by parseOneLocant only receives the prime count through setParent;
     * otherwise num and primes become a RingNumber while ring numbering is active, or a
     * SimpleLocant.
     */
    private void makeLocantObject() {
        if (locant != null) { // e.g. 2β
            locant.setParent(primes);
        } else {
            if (ringNumbering) { // ^
                locant = new RingNumber(num);
            } else { // e.g. 10'
                locant = new SimpleLocant(num, primes);
            }
        }
    }

    /**
     * Parses exactly one locant at the cursor with no terminating bracket; LocantLexer calls this.
     */
    Locant parseLocant() {
        parseOneLocant(null, (char)0);
        makeLocantObject();
        return this.locant;
    }

    /**
     * Reads one locant at the cursor into the shared fields and returns true only for indicated
     * hydrogen, whose Hydro token is added straight to tokens. Greek α, β and ω become
     * SimpleLocants with values at the very top of the int range, so they never collide with ring
     * positions.
     */
    private boolean parseOneLocant(ArrayList<Token> tokens, char bracket) {
        this.locant = null;
        // α or β or ω locants
        if (read("α") || peek(1) == '-' && (read("a") || read("A"))) {
            locant = new SimpleLocant(Integer.MAX_VALUE);
            return false;
        } else if (read("β") || peek(1) == '-' && (read("b") || read("B"))) {
            locant = new SimpleLocant(2147483646);
            return false;
        } else if (read("ω")) {
            locant = new SimpleLocant(2147483645);
            return false;
        }

        // ion numbering, e.g. (+1) or (-1)
        if (prev() == '(' && read("+")) {
            int num = readInt();
            locant = new IonNumber(num);
            return false;
        } else if (prev() == '(' && read("-")) {
            int num = readInt();
            locant = new IonNumber(-num);
            return false;
        }

        num = readOptionalInt();

        // An O, N, P or S followed by a prime, quote, '-', ',', E or Z is an element locant, and N
        // becomes an AzaLocant instead of an AtomLocant.
        if (num == -1 && isAtomLocant(peek(), 1)) { // e.g. N'
            if (read('N')) {
                locant = new AzaLocant("N");
            } else {
                locant = new AtomLocant(read() + "");
            }
        }

        // One lowercase letter after a number, with no lowercase letter after it, folds into the
        // value: "2a" gives 2*100+1 = 201 and "3b" gives 302.
        if (num != -1 && isLatinLowerCase(peek()) && !isLatinLowerCase(peek(1))) { // single lower case letter, e.g. 2a
            num *= 100;
            num += read() - 'a' + 1;
        }

        this.primes = 0;

        // A double quote adds two primes and quotes are counted before apostrophes, so 10'' and
        // 10" both give 2.
        if (num != -1 || locant != null) {
            while (read('"')) {
                this.primes += 2;
            }
            while (read('\'')) {
                this.primes++;
            }
        }

        // hydro nodes, e.g. 9H-fluorene
        if (read('H')) {
            tokens.add(new Hydro(num, primes));
            // e.g. (5H)
            if (dropBracket && read(')')) {
                dropBracket = false;
            }
            return true;
        }

        // ring numbering
        if (read('^')) {
            // Superscript ring numbering such as 1^(2,3) needs a preceding number, and setting
            // ringNumbering lets '.' also separate locants.
            ringNumbering = true;
            if (num == -1) {
                throw new MolNameFormatException("Unexpected superscript");
            }
            locant = parseRingNumbering(num);
        } else if ("EZRS".indexOf(peek()) != -1) {
            char ch = read();
            if (this.locant != null) {
                this.locant = new StereoNumber(this.locant, ch);
            } else {
                if (num == -1) {
                    num = 1;
                }
                locant = new StereoNumber(num, ch);
            }
            // Closes the parenthesis left open by parseLocantList's handling of forms like 2(S).
            if (dropBracket && read(')')) {
                dropBracket = false;
            }
        }

        // Suffixes that refine a plain number: "-N" gives AzaLocant "2-N", and cis, trans, exo or
        // endo after '-' become stereo numbers on that position.
        if (locant == null && num != -1) {
            // The sign counts as a charge only when ')' follows, as in 2(+); otherwise a '-' stays
            // available as a separator.
            if (peek(1) == ')' && read('+')) {
                locant = new IonNumber(num); // e.g. 2(+)-pyridinyl
            } else if (peek(1) == ')' && read('-')) {
                locant = new IonNumber(-num);
            } else if (read("-N")) { // nitrogen locant
                locant = new AzaLocant(num + "-N");
            } else if (read("$l")) {
                // non-standard valence locants
                int lambda = parseLambda();
                locant = new NonStdValenceLocant(num, 0, lambda);
            } else if (read("λ") || read("lambda") || read("-lambda")) {
                int lambda = readInt();
                locant = new NonStdValenceLocant(num, 0, lambda);
            } else if (read("α") || read("-α")) {
                locant = new SimpleLocant(num, 'a');
            } else if (read("β") || read("-β")) {
                locant = new SimpleLocant(num, 'b');
            } else if (read("-cis")) {
                locant = new StereoNumber(num, "cis");
            } else if (read("-trans")) {
                locant = new StereoNumber(num, "trans");
            } else if (read("-exo")) {
                locant = new StereoNumber(num, "exo");
            } else if (read("-endo")) {
                locant = new StereoNumber(num, "endo");
            } else if (peek() == '.' && bracket != (char)0 && this.locant == null) {
                locant = new RingNumber(num);
                ringNumbering = true;
            }
        }
        return false;
    }

    private static boolean isLatinLowerCase(char ch) {
        return ch >= 'a' && ch <= 'z';
    }

    /**
     * Descriptors are matched as exact strings at the cursor, so "DL-" is not caught by the "D-"
     * test; o-, m- and p- map to positions 2, 3 and 4 with the boolean flag set.
     */
    private Locant parseSingleLocant() {
        if (read("cis-")) {
            return StereoNumber.cis;
        }

        if (read("trans-")) {
            return StereoNumber.trans;
        }

        if (read("endo-") || read("(endo)")) {
            return StereoNumber.endo;
        }

        if (read("exo-") || read("(exo)")) {
            return StereoNumber.exo;
        }

        if (read("D-") || read("(D)")) {
            return new StereoNumber(StereoNumber.STEREO_D);
        }

        if (read("L-") || read("(L)")) {
            return new StereoNumber(StereoNumber.STEREO_L);
        }

        if (read("DL-") || read("(DL)")) {
            return new StereoNumber(StereoNumber.STEREO_DL);
        }

        if (read("ortho-") || read("o-")) {
            return new SimpleLocant(2, true);
        }

        if (read("meta-") || read("m-")) {
            return new SimpleLocant(3, true);
        }

        if (read("para-") || read("p-")) {
            return new SimpleLocant(4, true);
        }

        return null;
    }

    /**
     * Reads the bracket, a first number, then either the closing bracket or ',' and a second
     * number: "(2)" gives RingNumber(num, 2) and "(2,3)" gives RingNumber(num, 2, 3); any other
     * shape throws.
     */
    private Locant parseRingNumbering(int num) {
        char bracket = read();
        int n1 = readInt();
        char ch = read();
        if (ch == closingBracket(bracket)) {
            return new RingNumber(num, n1);
        }
        if (ch != ',') {
            throw new MolNameFormatException("Comma or bracket expected in ring number");
        }
        int n2 = readInt();
        ch = read();
        if (ch != closingBracket(bracket)) {
            throw new MolNameFormatException(closingBracket(bracket) + " expected, " + ch + " found");
        }
        return new RingNumber(num, n1, n2);
    }

    /**
     * Pairs consecutive simple locants, so [1,2,3,4] becomes ComplexLocant(1,2) and
     * ComplexLocant(3,4); an odd count throws.
     */
    private static LocantList makeComplexLocant(LocantList list) {
        ArrayList<Locant> locants = list.getLocantsList();
        if (locants.size() % 2 == 0) {
            LocantList tmp = new LocantList();
            for (int i = 0; i < locants.size();) {
                SimpleLocant loc1 = (SimpleLocant)locants.get(i++);
                SimpleLocant loc2 = (SimpleLocant)locants.get(i++);
                tmp.tryAddLocant(new ComplexLocant(loc1, loc2));
            }
            return tmp;
        } else {
            throw new MolNameFormatException("Invalid locant format");
        }
    }

    private static boolean isAtomLocantStart(char type) {
        return "ONPS".indexOf((int)type) != -1;
    }

    /**
     * startLen is the offset of the character that must follow the element letter.
     */
    private boolean isAtomLocant(char type, int startLen) {
        if (!isAtomLocantStart(type)) {
            return false;
        }
        char c = peek(startLen);
        return "'\"-,EZ".indexOf((int)c) != -1; //N4,N5,N6
    }

    /**
     * Handles a one-letter fusion descriptor such as "[a]" with no numbers, giving FusedLocant(1,
     * 2, 'a') and consuming all three characters.
     */
    private boolean parseFusedLocants(ArrayList<Token> tokens) {
        if (Character.isLowerCase(peek(1)) && peek(2) == ']') {
            read();
            char letter = read();
            read();
            LocantList list = new LocantList();
            list.tryAddLocant(new FusedLocant(1, 2, letter));
            tokens.add(list);
            return true;
        }
        return false;
    }

    /**
     * Expects '^', then an opening bracket or '~', and parses the text up to the matching close,
     * e.g. "^(4)" or "^~4~" give 4, with index moved past the close; non-numeric content makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int parseLambda() {
        mustRead('^');
        char type = read();
        char end = closingBracket(type);
        if (end == 0) {
            throw new MolNameFormatException("Bracket expected");
        }
        int pos = this.name.indexOf(end, index);
        if (pos == -1) {
            throw new MolNameFormatException("Missing closing bracket");
        }
        String tmp = this.name.substring(index, pos);
        index = pos + 1;
        return Integer.parseInt(tmp);
    }

    /**
     * Matches exactly five characters of the form "(d:d)", such as (1:1) or (1:?), where '?' gives
     * -1; non-digit content makes parseInt throw, which is caught so that nothing is consumed and
     * other rules are tried.
     */
    private boolean parseRatio(ArrayList<Token> tokens) {
        if (peek(0) == '(' && peek(2) == ':' && peek(4) == ')') {
            char c1 = peek(1);
            char c2 = peek(3);
            try {
                int n1 = Integer.parseInt(c1 + "");
                int n2 = (c2 == '?') ? -1 : Integer.parseInt(c2 + "");
                String name = remainder().substring(0, 5);
                move(5);
                Token token = new RatioToken(n1, n2);
                token.setName(name);
                tokens.add(token);
                return true;
            } catch (NumberFormatException ignore) {
            }
        }
        return false;
    }

    /**
     * Collects letters and spaces, plus the '.' of "compd.", into one word and lets StructureLexer
     * split it into tokens.
     */
    private void parseText(ArrayList<Token> tokens) throws NameFormatException {
        final StringBuffer text = new StringBuffer();
        while (true) {
            final char ch = peek();
            if (Character.isLetter(ch) || ch == ' ' || ch == '.' && text.toString().equals("compd")) {
                text.append(read());
                continue;
            } else if (isOpenBracket(ch) && prev() == 'o') {
                if (Character.isDigit(peek(1)) || Character.isLetter(peek(1)) && peek(2) == closingBracket(ch)) {
                    String currentPart = this.name.substring(0, index);
                    if (!(currentPart.endsWith("spiro") || currentPart.endsWith("cyclo"))) { // keep the 'o' of spiro and cyclo
                        text.deleteCharAt(text.length() - 1);
                    }
                }
            }
            break;
        }
        String s = text.toString();
        // drop the trailing 'a' of a cyclo name followed by a bracket
        if (s.contains("cyclo") && s.endsWith("a") && peek() == '[') {
            s = s.substring(0, s.length() - 1);
        }

        try {
            parseText(s, tokens);
        } catch (UnknownTokenException e) {
            // The exception is rebuilt around the unknown part that StructureLexer finds inside
            // the failing token.
            throw new UnknownTokenException(StructureLexer.findUnknownToken(e.token));
        }
    }

    /**
     * When a word is unknown, this retries with the text up to its last space and moves index back
     * to match, so the dropped words are lexed again by parseName; e.g. "methyl foo" is retried as
     * "methyl" with index moved back by 4 onto the space. If the shorter text fails with
     * NamePrefixException, the original error is rethrown.
     */
    private void parseText(String s, ArrayList<Token> tokens) throws NameFormatException {
        try {
            StructureLexer.addStructures(s, tokens);
        } catch (UnknownTokenException e) {
            int p = s.lastIndexOf(' ');
            if (p == -1) throw e; // to avoid stack overflow
            String shorter = s.substring(0, p);
            // position must be set before the recursion
            index = index - s.length() + shorter.length();
            try {
                parseText(shorter, tokens);
            } catch (NamePrefixException e2) {
                throw e;
            }
        }
    }

    /**
     * '~' closes itself, and any other unlisted character maps to 0, which parseLambda treats as a
     * missing bracket.
     */
    private char closingBracket(char type) {
        switch (type) {
            case '[':
                return ']';
            case '(':
                return ')';
            case '{':
                return '}';
            case '~': // valence locants
                return '~';
        }
        return 0;
    }

    private boolean isOpenBracket(char ch) {
        return ch == '[' || ch == '(' || ch == '{';
    }

    private final boolean dataMining;
}
