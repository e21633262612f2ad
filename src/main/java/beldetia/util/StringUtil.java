package beldetia.util;

/**
 * String helpers. Replacements are literal, not regular expressions.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Replaces every occurrence of a literal text, scanning from left to
     * right; replaced text is not scanned again.
     *
     * @param s    the source string
     * @param what the text to replace; if empty, <code>s</code> is returned
     * @param with the replacement
     * @return the new string
     */
    public static String replaceAll(String s, String what, String with) {
	// A null source or search text returns s as it is. An empty search text would otherwise match
	// at every index.
	if (s == null || what == null || what.length() == 0) {
	    return s;
	}
	int i = s.indexOf(what);
	if (i < 0) {
	    return s;
	}
	StringBuilder sb = new StringBuilder(s.length() + 16);
	int from = 0;
	// The search goes on after the replaced text, so replaceAll("aaa", "aa", "b") gives "ba", not
	// "bb".
	while (i >= 0) {
	    sb.append(s, from, i).append(with);
	    from = i + what.length();
	    i = s.indexOf(what, from);
	}
	return sb.append(s, from, s.length()).toString();
    }

    /**
     * Same as {@link #replaceAll(String, String, String)}.
     */
    public static String replaceString(String s, String what, String with) {
	return replaceAll(s, what, with);
    }

    /**
     * Joins int values with a separator, e.g. {1,2,3} and "," give "1,2,3".
     *
     * @param a   the values
     * @param sep the separator
     * @return the joined text, "" for an empty array
     */
    public static String arrayToString(int[] a, String sep) {
	if (a == null) {
	    // A null array gives the text "null", not an exception.
	    return "null";
	}
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < a.length; i++) {
	    if (i > 0) {
		sb.append(sep);
	    }
	    sb.append(a[i]);
	}
	return sb.toString();
    }

    /**
     * Reads all integers of a text in order, skipping any other characters,
     * e.g. "F1,3" gives {1,3}. A minus sign directly before a number makes it
     * negative unless it follows a digit ("2-5" gives {2,5}).
     *
     * @param s the text
     * @return the integers found
     */
    public static int[] parseInts(String s) {
	IntVector v = new IntVector();
	int n = s.length();
	int i = 0;
	while (i < n) {
	    char c = s.charAt(i);
	    if (Character.isDigit(c)) {
		int start = i;
		while (i < n && Character.isDigit(s.charAt(i))) {
		    ++i;
		}
		// In "a-3" the 3 becomes -3. In "2-5" the 5 stays positive because a digit comes before
		// the minus sign.
		boolean neg = start > 0 && s.charAt(start - 1) == '-'
		    && (start < 2 || !Character.isDigit(s.charAt(start - 2)));
		// A run of digits too large for an int makes parseInt throw NumberFormatException.
		int val = Integer.parseInt(s.substring(start, i));
		v.add(neg ? -val : val);
	    } else {
		++i;
	    }
	}
	return v.toArray();
    }
}
