/*
 * Parses a small TeX-like markup (subscript "_", superscript "^", brace groups, "\italic{",
 * "\small{", backslash escapes and newlines) into a list of text runs, each with a bit set of
 * attributes. The constructor walks the input once, flushing the pending run through add whenever
 * the attributes change, and uses a depth stack to restore attributes at each closing brace.
 * convertToShort writes the runs in a compact notation where "\s", "\S" and "\n" switch to
 * subscript, superscript and normal, and digits after letters and charges such as "2+" are left
 * for the reader to detect. convertShort2TeX reads that notation back into brace markup, applying
 * the same digit and charge rules. The F_MDL flag turns off the automatic charge handling in both
 * directions.
 */
package beldetia.marvin.util.text;

public final class SimpleTeX {
    /**
     * Bit flags that are OR-ed together, so one run can be, for example, SUPERSCRIPT | SMALL | NL.
     */
    public static final int SUBSCRIPT = 1;
    public static final int SUPERSCRIPT = 2;
    public static final int SMALL = 4;
    public static final int ITALIC = 8;
    public static final int NL = 16;
    public static final int NL2 = 32;

    /**
     * Flag for both converters: when set, charges are not detected automatically and a digit at
     * the very start still gets a marker or a subscript.
     */
    public static final int F_MDL = 1;

    public static final int NLMASK = NL | NL2;

    /**
     * data and attrs are parallel arrays of which only the first length entries are used; add
     * grows them and trim cuts them to size.
     */
    private String data[] = new String[1];
    private int attrs[] = new int[1];
    private int length = 0;
    /**
     * Both stay 0 unless the character at alignPos is copied into a run.
     */
    private int alignStringIndex;
    private int alignCharIndex;

    /**
     * Characters that may end a charge. Index 0 stands for end of string, and callers check that a
     * character is below 256 before looking it up.
     */
    private static boolean CHAR_AFTER_SUP_CHARGE[] = new boolean[256];
    static {
        CHAR_AFTER_SUP_CHARGE[(char)0] = true;
        CHAR_AFTER_SUP_CHARGE['}'] = true;
        CHAR_AFTER_SUP_CHARGE['\t'] = true;
        CHAR_AFTER_SUP_CHARGE[' '] = true;
        CHAR_AFTER_SUP_CHARGE['\r'] = true;
        CHAR_AFTER_SUP_CHARGE['\n'] = true;
    }

    public SimpleTeX(String s) {
        this(s, -1);
    }

    /**
     * @param s the string to parse
     * @param alignPos the position of the character for alignment
     */
    public SimpleTeX(String s, int alignPos) {
        char temp[] = new char[s.length()];
        int attr = 0;
        int len = 0;
        int depth = 0;
        int alignBit = 0;
        // Entry d holds the attributes inside the d-th open brace. Entry 0 stays 0, the top-level
        // attributes. More than 255 nested openings throw ArrayIndexOutOfBoundsException.
        int depthAttrs[] = new int[256];
        for (int i = 0; i < s.length(); i++) {
            char pch = i > 0 ? s.charAt(i-1) : 0;
            char ch = s.charAt(i);

            // A newline ends the current run even when it is empty; a second newline directly
            // after it is consumed and adds NL2, so "a\n\nb" gives "a" (NL|NL2) and "b".
            if (ch == '\n') {
                int bits = NL;
                if (i < s.length() - 1 && s.charAt(i+1) == '\n') {
                    i++;
                    bits |= NL2;
                }
                add(new String(temp, 0, len), attr | bits);
                len = 0;
                continue;
            }
            if (ch == '_' || ch == '^') {
                if (len > 0) {
                    add(new String(temp, 0, len), attr);
                    len = 0;
                }
                int newattr = ch == '_' ? SUBSCRIPT : SUPERSCRIPT;
                // A trailing "_" or "^" is dropped, and the pending text was already flushed
                // above.
                if (i + 1 == s.length()) {
                    break;
                }
                if (s.charAt(i+1) == '{') {
                    depth++;
                    depthAttrs[depth] = attr | newattr;
                    attr |= newattr;
                    i++;
                }
                else {
                    // addScript reads from i+1 and returns n characters, so i += n lands on the
                    // last script character and the loop increment moves past it.
                    int n = addScript(i+1, s, temp, alignPos);
                    i += n;
                    add(new String(temp, 0, n), attr | newattr);
                    len = 0;
                }
                continue;
            }
            if (ch == '\\') {
                // "\italic{" is 8 characters; i += 7 stops on the brace and the loop increment
                // skips it.
                if (s.substring(i).startsWith("\\italic{")) {
                    if (len > 0) {
                        add(new String(temp, 0, len), attr);
                        len = 0;
                    }
                    attr |= ITALIC;
                    i += 7;
                    depth++;
                    depthAttrs[depth] = attr;
                    continue;
                }
                if (s.substring(i).startsWith("\\small{")) {
                    if (len > 0) {
                        add(new String(temp, 0, len), attr);
                        len = 0;
                    }
                    attr |= SMALL;
                    i += 6;
                    depth++;
                    depthAttrs[depth] = attr;
                    continue;
                }
                // Only _, ^, { and } can be escaped; a backslash before anything else is kept as a
                // literal character.
                if (i < s.length() - 1 && isEscapable(s.charAt(i + 1))) {
                    ch = s.charAt(i + 1);
                    i++;
                }
            }
            else if (ch == '}') {
                if (depth == 0) {
                    throw new IllegalArgumentException("Closing brace ('}') without opening");
                }
                if (len > 0) {
                    add(new String(temp, 0, len), attr);
                    len = 0;
                }
                depth--;
                // Restores the attributes that were active outside the brace group just closed.
                attr = depthAttrs[depth];
                continue;
            }
            // Records the index the pending run will get in data and the offset within it; markup
            // characters never match alignPos because they are not copied.
            if (i == alignPos) {
                alignStringIndex = length;
                alignCharIndex = len;
            }
            temp[len++] = ch;
        }
        if (len > 0) {
            add(new String(temp, 0, len), attr);
        }

        trim();
    }

    /**
     * Copies a script substring of <code>s</code>, which starts at the index
     * <code>start</code> (the character after a '_' or a '^'), into
     * <code>temp</code>.
     * The substring is either a charge or a run of digits or non-digits.
     *
     * (this method also invoked with alignPos = -1, no index number in the substring)
     *
     * @param temp the destination character buffer
     * @return the count of the used characters in <code>temp</code>
     */
    private int addScript(int start, String s, char temp[], int alignPos) {
        char ch = s.charAt(start);
        boolean inNumber = ch >= '0' && ch <= '9';
        temp[0] = ch;
        int len = 1;

        if (start == alignPos) {
            alignStringIndex = length;
            alignCharIndex = 0;
        }
        // TODO: what if alignPos in inside a bracketed text?
        if (isCharge(s, start)) {
            int chargeEndIndex = indexOfChargeEnd(s, start);
            for (int i = start + 1; i < chargeEndIndex; i++) {
                ch = s.charAt(i);
                if (i == alignPos) {
                    alignStringIndex = length;
                    alignCharIndex = len;
                }
                temp[len++] = ch;
            }
            return len;
        }
        for (int i = start + 1; i < s.length(); i++) {
            ch = s.charAt(i);
            boolean isNumber = ch >= '0' && ch <= '9';
            if (inNumber && !isNumber) {
                return len;
            }
            if (!inNumber && isNumber) {
                return len;
            }
            if (i == alignPos) {
                alignStringIndex = length;
                alignCharIndex = len;
            }

            temp[len++] = ch;
        }
        return len;
    }

    public int getStringCount() {
        return length;
    }

    public String getString(int i) {
        return data[i];
    }

    public int getAttributes(int i) {
        return attrs[i];
    }

    public int getAlignStringIndex() {
        return alignStringIndex;
    }

    public int getAlignCharIndex() {
        return alignCharIndex;
    }

    /**
     * Example: the runs of "H_2O" give "H2O": the subscript "2" follows the non-digit "H", so the
     * reader will subscript it without "\s", and "O" follows the digit "2", which closes that
     * subscript, so it needs no "\n".
     */
    public String convertToShort(int flags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            String s = getString(i);
            if (s.length() == 0) {
                continue;
            }
            char ch = s.charAt(0);
            boolean isDigit = ch >= '0' && ch <= '9';

            int attr = getAttributes(i);
            String prevs = i > 0 ? getString(i - 1) : null;
            int prevattr = i > 0 ? getAttributes(i-1) : 0;
            char lastch = prevs != null && prevs.length() > 0 ? prevs.charAt(prevs.length() - 1) : 0;
            boolean lastIsDigit = lastch >= '0' && lastch <= '9';

            if ((attr & SUBSCRIPT) != 0) {
                // The marker is left out when the subscript continues one, or when it starts with
                // a digit after a non-digit, because the reader subscripts such digits by itself.
                if ((prevattr & SUBSCRIPT) == 0 && (!isDigit || lastIsDigit)) {
                    sb.append("\\s");
                }
                // The reader closes the subscript where its digits end, so a non-digit after a
                // digit gets the marker again, e.g. "X_{2ab}" becomes "X2\sab".
                for (int j = 0; j < s.length(); j++) {
                    ch = s.charAt(j);
                    if (j > 0 && !(ch >= '0' && ch <= '9') && isDigit) {
                        sb.append("\\s");
                    }
                    isDigit = ch >= '0' && ch <= '9';
                    sb.append(ch);
                }
            }
            else if ((attr & SUPERSCRIPT) != 0) {
                boolean cancelSup = false;
                if ((flags & F_MDL) == 0) {
                    // Without F_MDL, a charge the reader will recognise on its own is written
                    // without "\S".
                    cancelSup = isAutoSuperscriptedCharge(i);
                }
                if ((prevattr & SUPERSCRIPT) == 0 && !cancelSup) {
                    sb.append("\\S");
                }
                sb.append(s);
            }
            else if ((flags & F_MDL) == 0 && isAutoSuperscriptedCharge(i - 1)) {
                sb.append(s);
            }
            else {
                // "\n" marks a digit-led normal run, or a return from a script that ended in a
                // non-digit. For the first run without F_MDL it is left out, since the reader
                // keeps a digit at index 0 normal.
                if (isDigit || (!lastIsDigit && (prevattr & (SUBSCRIPT | SUPERSCRIPT)) != 0)) {
                    if ((flags & F_MDL) != 0 || i > 0) {
                        sb.append("\\n");
                    }
                }
                sb.append(s.charAt(0));
                for (int j = 1; j < s.length(); j++) {
                    char pch = s.charAt(j - 1);
                    ch = s.charAt(j);
                    isDigit = ch >= '0' && ch <= '9';
                    lastIsDigit = pch >= '0' && pch <= '9';
                    // A digit after a non-digit inside a normal run gets "\n" so the reader does
                    // not subscript it: a plain run "H2O" becomes "H\n2O".
                    if (isDigit && !lastIsDigit) {
                        sb.append("\\n");
                    }
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * True only for a superscripted charge run that does not follow a digit and is followed by a
     * charge terminator (or nothing), or, for a charge ending in '+', by an uppercase letter.
     */
    private boolean isAutoSuperscriptedCharge(int i) {
        if (i == -1) {
            return false;
        }
        String s = getString(i);

        if (!isCharge(s) || (getAttributes(i) & SUPERSCRIPT) == 0) {
            return false;
        }
        String prevs = i > 0 ? getString(i - 1) : null;
        char lastch = prevs != null && prevs.length() > 0 ? prevs.charAt(prevs.length() - 1) : 0;
        char ch = s.charAt(s.length() - 1);
        boolean lastIsDigit = lastch >= '0' && lastch <= '9';
        String nexts = i < length - 1 ? getString(i+1) : null;
        char nextch = nexts != null && nexts.length() > 0 ? nexts.charAt(0) : 0;
        // cancel superscript when there is no number before
        if (!lastIsDigit && ((nextch >= 0 && nextch < 256 && CHAR_AFTER_SUP_CHARGE[nextch]) || (ch == '+' && inRange('A','Z',nextch)))) {
            return true;
        }
        return false;
    }

    public static String convertTeX2Short(String tex, int flags) {
        if (tex == null) {
            return null;
        }
        SimpleTeX stex = new SimpleTeX(tex);
        return stex.convertToShort(flags);
    }

    /**
     * Example without F_MDL: "Fe2+" becomes "Fe^{2+}", because a charge starts at "2", opens "^{"
     * and closes after "+"; "H2O" becomes "H_{2}O" through the digit rules.
     */
    public static String convertShort2TeX(String s, int flags) {
        if (s == null) {
            return null;
        }
        boolean prevNumber = false;
        // newOp values 0, 1 and 2 equal normal, SUBSCRIPT and SUPERSCRIPT, so they compare
        // directly with currentOp. prevOp is -1 when the previous character was not a marker,
        // which the charge and digit rules require.
        int prevOp = -1;
        int currentOp = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean number = ch >= '0' && ch <= '9';
            int newOp = -1;
            // A backslash at the very end, or before a character that is not a marker or
            // escapable, stays as a literal character.
            if (ch == '\\' && i < s.length() - 1) {
                char next = s.charAt(i + 1);
                if (next == 'n') {
                    newOp = 0;
                    i++;
                }
                else if (next == 's') {
                    newOp = 1;
                    i++;
                }
                else if (next == 'S') {
                    newOp = 2;
                    i++;
                }
                else if (isEscapable(next)) {
                    ch = next;
                    i++;
                }
            }
            if (newOp != -1) {
                if (newOp == 0) {
                    if (currentOp != 0) {
                        sb.append("}");
                        currentOp = 0;
                    }
                }
                else if (newOp == 1) {
                    if (currentOp != SUBSCRIPT) {
                        if (currentOp == 0) {
                            sb.append("_{");
                        }
                        else if (currentOp == SUPERSCRIPT) {
                            sb.append("}_{");
                        }
                        currentOp = SUBSCRIPT;
                    }
                }
                else if (newOp == 2) {
                    if (currentOp != SUPERSCRIPT) {
                        if (currentOp == 0) {
                            sb.append("^{");
                        }
                        else if (currentOp == SUBSCRIPT) {
                            sb.append("}^{");
                        }
                        currentOp = SUPERSCRIPT;
                    }
                }
            }
            else if ((flags & F_MDL) == 0 && isCharge(s, i) && prevOp == -1) {
                if ((currentOp & SUPERSCRIPT) == 0) {
                    sb.append("^{");
                    currentOp = SUPERSCRIPT;
                }

                addChar(sb, ch);
                if (indexOfChargeEnd(s, i) == i+1) {
                    sb.append("}");
                    currentOp = 0;
                }
                number = false;
            } else if (number && !prevNumber && prevOp == -1) {
                // Parsed as (no F_MDL and index 0) or inside a group: such digits are written
                // plainly; any other first digit of a run opens a subscript.
                if ((flags & F_MDL) == 0 && i == 0 || currentOp != 0) {
                    addChar(sb, ch);
                } else {
                    sb.append("_{");
                    addChar(sb, ch);
                    currentOp = SUBSCRIPT;
                }
            }
            else if (prevNumber && !number && newOp == -1) {
                if (currentOp != 0) {
                    sb.append("}");
                    currentOp = 0;
                }
                addChar(sb, ch);
            }
            else {
                addChar(sb, ch);
            }
            prevNumber = number;
            prevOp = newOp;
        }
        // Closes a group left open at the end of input.
        if (currentOp != 0) {
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * Whole-run test: "++", "--", or only digits followed by one '+' or '-'; a lone "+" or "-"
     * also counts.
     */
    private static boolean isCharge(String s) {
        if (s.equals("++") || s.equals("--")) {
            return true;
        }
        if (s.endsWith("-") || s.endsWith("+")) {
            for (int i = 0; i < s.length() - 1; i++) {
                char ch = s.charAt(i);
                if (!(ch >= '0' && ch <= '9')) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Decides wether there is a charge at the given position in the string
     *
     * @param s the string containing the short text
     * @param i the starting index of the 'charge' expression
     * @return <code>true</code> if there is a charge expression at the given
     * index in the string
     */
    private static boolean isCharge(String s, int i) {
        return indexOfChargeEnd(s, i) > i;
    }

    /**
     * Determines if there is a charge expression at the given index in the
     * given string. It is suposed that a charge is not a part of a larger
     * expression.<br>
     *
     * Examples of charges are [2+] [5+AB].
     * Not chagres are [+3] [+4-] [-2+] [x34-] [3-H].
     *
     * @param s the string containing the short text
     * @param i the starting index of the 'charge' expression
     * @return the index after the end of the charge expression;
     * <code>-1</code> if there is no charge expression at the given
     * index in the string.
     *
     * @see #isCharge(java.lang.String)
     */
    private static int indexOfChargeEnd(String s, int i) {
        // Example: "5+AB" at index 0 skips the digit to '+', at index 1; 'A' is not a terminator,
        // but '+' before an uppercase letter still ends a charge, so the result is 2.
        char ch1, ch2;
        ch1 = s.charAt(i);
        // test for double + or -
        if (!(ch1 == '-' || ch1 == '+') || (i >= s.length()-1 || s.charAt(i+1) != ch1)) {
            // skip the leading digits
            while (ch1 >= '0' && ch1 <= '9' && i < s.length() - 1) {
                i++;
                ch1 = s.charAt(i);
            }
        } else {
            i++;
            ch1 = s.charAt(i);
        }

        // Past the end ch2 is 0, which the table accepts, so a charge may end the string. This
        // also means the charAt on the uppercase test is reached only when i+1 is in range.
        ch2 = i+1 < s.length() ? s.charAt(i+1) : 0;

        if ( ((ch1 == '-' || ch1 == '+') && ch2 >= 0 && ch2 < 256 && CHAR_AFTER_SUP_CHARGE[ch2])
                || (ch1 == '+' && inRange('A','Z',s.charAt(i+1))) ) {
            return i+1;
        }

        return -1;
    }

    private static boolean inRange(char from, char to, char ch) {
        return ch >= from && ch <= to;
    }

    private static boolean isEscapable(char ch) {
        return ch == '_' || ch == '^' || ch == '{' || ch == '}';
    }

    /**
     * Re-escapes _, ^, { and } so they stay literal in the TeX output.
     */
    private static void addChar(StringBuffer sb, char ch) {
        if (isEscapable(ch)) {
            sb.append('\\');
        }
        sb.append(ch);
    }

    /**
     * Capacity grows by about half each time it fills: 1, then 2, 4 and 7.
     */
    private void add(String s, int attr) {
        if (length >= data.length) {
            int newsize = (3 * length + 2) / 2;
            String newdata[] = new String[newsize];
            int newattrs[] = new int[newsize];
            System.arraycopy(data, 0, newdata, 0, length);
            System.arraycopy(attrs, 0, newattrs, 0, length);
            data = newdata;
            attrs = newattrs;
        }
        data[length] = s;
        attrs[length] = attr;
        length++;
    }

    /**
     * Drops unused capacity so the array lengths match the run count.
     */
    private void trim() {
        if (length < data.length) {
            String newdata[] = new String[length];
            int newattrs[] = new int[length];
            System.arraycopy(data, 0, newdata, 0, length);
            System.arraycopy(attrs, 0, newattrs, 0, length);
            data = newdata;
            attrs = newattrs;
        }
    }
}
