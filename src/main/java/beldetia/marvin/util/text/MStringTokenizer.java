/*
 * Splits a string into tokens at a separator character, where an optional escape character lets a
 * separator, the escape itself or an "n" (which can become a newline) appear inside a token. The
 * one-argument constructor and convertToArray read a self-describing form: the leading characters
 * name the separator, and optionally the escape, and the rest is the text. nextToken scans forward
 * from positionInString and caches each token it returns, so back() can step back and replay
 * earlier results. countTokens rescans the whole text from the start on every call, whatever the
 * current position.
 */
package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class MStringTokenizer {
    private String theString;
    private char separatorChar;
    private char escapeChar;
    /**
     * Index in theString where the next unread token starts; it moves past theString.length() once
     * the last field has been read.
     */
    private int positionInString;
    /**
     * Number of header characters stripped from the self-describing form (1, 3 or 0), added back
     * by getPosition to give an index into the string the caller passed in.
     */
    private int offset;
    private int tokenIndex;
    /**
     * Every token produced so far, including a null once input ran out; tokenIndex points at the
     * next entry to hand out.
     */
    private List tokens;
    /**
     * True only if the text has no CR or LF; then an escaped "n" decodes to a newline, otherwise
     * the pair is dropped from the token.
     */
    private boolean nocr;

    /**
     * Example: "E#;a#;b;c" gives escape '#', separator ';' and text "a#;b;c", which yields the
     * tokens "a;b" and "c"; ",x,y" gives separator ',', no escape, and offset 1.
     */
    public MStringTokenizer(String s) {
        this(getStringToTokenize(s), getSeparatorChar(s), getEscapeChar(s),
                isEscapeSpecified(s) ? 3 : 1);
    }

    public MStringTokenizer(String s, char separatorChar, char escapeChar) {
        this(s, separatorChar, escapeChar, 0);
    }

    private MStringTokenizer(String theString, char separatorChar, char escapeChar, int offset) {
        this.theString = theString;
        this.separatorChar = separatorChar;
        this.escapeChar = escapeChar;
        positionInString = 0;
        this.offset = offset;
        tokenIndex = 0;
        tokens = new ArrayList();
        nocr = theString.indexOf('\r') == -1 && theString.indexOf('\n') == -1;
    }

    public char getSeparatorChar() {
        return separatorChar;
    }

    public char getEscapeChar() {
        return escapeChar;
    }

    public void setEscapeChar(char escapeChar) {
        this.escapeChar = escapeChar;
    }

    private static boolean isEscapeSpecified(String s) {
        return s.startsWith("E") && s.length() >= 3;
    }

    private static char getEscapeChar(String s) {
        return isEscapeSpecified(s) ? s.charAt(1) : '\0';
    }

    private static char getSeparatorChar(String s) {
        return s.length() == 0 ? '\0' : s.charAt(isEscapeSpecified(s) ? 2 : 0);
    }

    private static String getStringToTokenize(String s) {
        return s.length() == 0 ? "" : s.substring(isEscapeSpecified(s) ? 3 : 1);
    }

    /**
     * A trailing separator makes the last element null rather than "", because nextToken finds no
     * text left after it.
     */
    public static String[] convertToArray(String s) {
        return convertToArray(getStringToTokenize(s), getSeparatorChar(s), getEscapeChar(s));
    }

    public static String[] convertToArray(String s, char separatorChar, char escapeChar) {
        MStringTokenizer st = new MStringTokenizer(s, separatorChar, escapeChar);
        String array[] = new String[st.countTokens()];
        for (int i = 0; i < array.length; i++) {
            array[i] = st.nextToken();
        }
        return array;
    }

    public final boolean hasMoreTokens() {
        return positionInString < theString.length();
    }

    /**
     * Returns 1 plus the number of unescaped separators, so an empty text still counts 1 even
     * though nextToken then returns null.
     */
    public final int countTokens() {
        String s = theString;
        int n = 1;
        for (int p = 0; p < s.length(); p++) {
            char ch = s.charAt(p);
            if (p < s.length() - 1 && escapeChar != '\0' && ch == escapeChar &&
                    (s.charAt(p + 1) == separatorChar || s.charAt(p + 1) == escapeChar)) {
                p++;
            }
            else if (ch == separatorChar) {
                n++;
            }
        }
        return n;
    }

    public final int getPosition() {
        return offset + positionInString;
    }

    public final String nextToken() {
        return nextToken(0);
    }

    /**
     * The scan walks skipcount+1 fields but the token starts at positionInString, so skipped
     * fields are joined with their separators: "a,b,c" with skipcount 1 gives "a,b". Replayed
     * tokens ignore skipcount.
     */
    public final String nextToken(int skipcount) {
        if (tokenIndex < tokens.size()) {
            return (String)tokens.get(tokenIndex++);
        }
        // Null is cached like a token so back() followed by nextToken replays the end of input in
        // step.
        if (!hasMoreTokens()) {
            tokens.add(null);
            tokenIndex++;
            return null;
        }

        String s = theString;
        int p = positionInString;
        int end = positionInString;
        for (int i = 0; i <= skipcount; i++) {
            for (end=p; ; end++) {
                if (escapeChar != '\0') {
                    if (end >= s.length())
                        break;
                    char ch = s.charAt(end);
                    // An escape before an escape, a separator or 'n' is skipped as a pair. Any other escaped
                    // char is scanned normally.
                    if (ch == escapeChar && end < s.length() - 1) {
                        ch = s.charAt(end + 1);
                        if (ch == escapeChar || ch == separatorChar || ch == 'n') {
                            end++;
                            continue;
                        }
                    }
                    else if (ch == separatorChar) {
                        break;
                    }
                }
                else {
                    end = s.indexOf(separatorChar, p);
                    if (end == -1) {
                        end = s.length();
                    }
                    break;
                }
            }
            // Moves the next field's scan past the separator that ended this one.
            p = end + 1;
        }

        String token;
        int escIndex = s.indexOf(escapeChar, positionInString);
        // Escapes are decoded only if an escape character occurs before end; otherwise the token
        // is a plain substring.
        if (escapeChar != '\0' && escIndex >= 0 && escIndex < end) {
            StringBuffer sb = new StringBuffer();
            for (p = positionInString; p < end; p++) {
                char ch = s.charAt(p);
                if (ch == escapeChar && p < end - 1) {
                    ch = s.charAt(p + 1);
                    if (ch == escapeChar || ch == separatorChar) {
                        sb.append(ch);
                        p++;
                    }
                    else if (ch == 'n') {
                        if (nocr) {
                            sb.append('\n');
                        }
                        p++;
                    }
                    else {
                        sb.append(s.charAt(p));
                    }
                }
                else {
                    sb.append(ch);
                }
            }
            token = sb.toString();
        }
        else {
            token = s.substring(positionInString, end);
        }
        // Skips the separator; after the last field this exceeds the length, which ends
        // hasMoreTokens.
        positionInString = end + 1;
        tokens.add(token);
        tokenIndex++;
        return token;
    }

    public final void back() {
        if (tokenIndex > 0) {
            tokenIndex--;
        }
    }

    /**
     * A null, empty or non-numeric token makes Integer.parseInt throw NumberFormatException.
     */
    public final int nextInt() {
        return Integer.parseInt(trimNextToken());
    }

    public final int nextIntDefault(int defval) {
        String s = trimNextToken();
        return (s == null || s.length() == 0) ? defval : Integer.parseInt(s);
    }

    public final String trimNextToken() {
        String token = nextToken();
        return token != null ? token.trim() : null;
    }

    public final String trimNextToken(String def) {
        String s = trimNextToken();
        return s == null || s.length() == 0 ? def : s;
    }

    /**
     * Splits the target string based on the separator without quoting.
     * @param target the string to split
     * @param separator the split character e.g. ','
     * @return an array of strings
     */
    public static String[] split(String target, char separator) {
        // An escape of '\0' turns off all escape handling, so every separator splits.
        MStringTokenizer st = new MStringTokenizer(target, separator, '\0');
        String rv[] = new String[st.countTokens()];

        for (int i=0; i<rv.length; i++) {
            rv[i] = st.nextToken();
        }

        return rv;
    }

    public static String[] getStringArrayRC(String key, ResourceBundle rb) {
        // The value is read in the self-describing form; ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        String s = rb.getString(key);
        MStringTokenizer st = new MStringTokenizer(s);
        String array[] = new String[st.countTokens()];
        for (int i=0; i<array.length; i++) {
            array[i] = st.nextToken();
        }
        return array;
    }
}
