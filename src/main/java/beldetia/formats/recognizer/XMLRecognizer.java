package beldetia.formats.recognizer;

/**
 * Recognizes the XML molecule formats from their first elements: {@code mrv} (a root
 * {@code MDocument}, or a {@code cml} root whose first child is {@code MDocument}, {@code MHead}
 * or {@code propertyList}), {@code cml} (a {@code cml} root with molecules or reactions, or a
 * {@code molecule} or {@code reaction} root) and {@code cdxml} (a {@code CDXML} root). The XML
 * declaration, comments and DOCTYPE are skipped.
 */
public class XMLRecognizer extends Recognizer {
    /** Lines read at most before giving up. */
    private static final int MAX_LINES = 100;

    private final String format;
    private final StringBuilder text = new StringBuilder();
    private boolean needsMore = true;

    /**
     * @param format the format this recognizer decides on: "mrv", "cml" or "cdxml"
     */
    public XMLRecognizer(String format) {
        this.format = format;
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Once a decision is made, later lines are ignored and the list is never touched again by this
     * recognizer.
     */
    public void tryToRecognize(String line, int lineNum, RecognizerList l) {
        if (!needsMore) {
            return;
        }
        // The whole text so far is scanned again on each line, up to MAX_LINES lines.
        text.append(line).append('\n');
        String kind = kind(text);
        if (kind == null && (isLastLine() || lineNum >= MAX_LINES)) {
            kind = "";
        }
        if (kind == null) {
            return;
        }
        needsMore = false;
        if (kind.equals(format)) {
            // On a match, only this name is kept. On a miss, only this format is removed and the
            // others stay in the list.
            l.removeAllExcept(format);
        } else {
            l.remove(format);
        }
    }

    /**
     * Finds the XML format of a text beginning.
     * @return "mrv", "cml", "cdxml", "" if it is none of them, or null if more text is needed
     */
    static String kind(CharSequence s) {
        String first = null;
        int i = 0;
        int n = s.length();
        while (true) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i == n) {
                return null;
            }
            // Any text other than whitespace before the first tag means the input is none of these
            // formats.
            if (s.charAt(i) != '<') {
                return "";
            }
            String rest = s.subSequence(i, n).toString();
            int end;
            if (rest.startsWith("<?")) {
                end = rest.indexOf("?>");
                // end is moved onto the closing '>'. Example: in "<?xml?>", indexOf gives 5, end
                // becomes 6, and i moves to 7.
                end = end < 0 ? end : end + 1;
            } else if (rest.startsWith("<!--")) {
                end = rest.indexOf("-->");
                end = end < 0 ? end : end + 2;
            } else if (rest.startsWith("<!")) {
                end = rest.indexOf('>');
            } else {
                int j = 1;
                // A name ends at whitespace, '>' or '/'. Running off the text means the tag is cut
                // off, so more text is needed.
                while (j < rest.length() && !Character.isWhitespace(rest.charAt(j))
                        && rest.charAt(j) != '>' && rest.charAt(j) != '/') {
                    j++;
                }
                if (j == rest.length()) {
                    return null;
                }
                String name = rest.substring(1, j);
                int c = name.indexOf(':');
                // A namespace prefix is dropped, so "c:cml" counts as "cml".
                if (c >= 0) {
                    name = name.substring(c + 1);
                }
                if (first == null) {
                    if (name.equals("MDocument")) {
                        return "mrv";
                    } else if (name.equals("molecule") || name.equals("reaction")) {
                        return "cml";
                    } else if (name.equalsIgnoreCase("CDXML")) {
                        return "cdxml";
                    } else if (!name.equals("cml")) {
                        return "";
                    }
                    first = name;
                } else {
                    // A cml root is decided by its first child element. Any child other than these
                    // three means cml.
                    return name.equals("MDocument") || name.equals("MHead")
                            || name.equals("propertyList") ? "mrv" : "cml";
                }
                end = rest.indexOf('>');
            }
            if (end < 0) {
                return null;
            }
            i += end + 1; // after the closing '>'

        }
    }
}
