package beldetia.marvin.util.text;

/**
 * Converts names for display by the text renderer of the views, which reads
 * the small TeX subset of {@link SimpleTeX}.
 */
public interface NameConverter {

    /**
     * Makes a text that the view shows in superscript position: the whole
     * text in one "^{...}" group, with the characters that SimpleTeX treats
     * specially (_ ^ { } and backslash) escaped.
     *
     * @param s the plain text
     * @return the SimpleTeX text, "" for an empty text
     */
    static String convertToSuperscriptedString(String s) {
	// A null text comes back as null and an empty one unchanged, so no empty "^{}" group is ever
	// made.
	if (s == null || s.length() == 0) {
	    return s;
	}
	// The extra room covers the "^{" and "}" and a few escapes; the builder grows if more are
	// needed.
	StringBuilder sb = new StringBuilder(s.length() + 8);
	sb.append("^{");
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '_' || c == '^' || c == '{' || c == '}' || c == '\\') {
		sb.append('\\');
	    }
	    sb.append(c);
	}
	return sb.append('}').toString();
    }
}
