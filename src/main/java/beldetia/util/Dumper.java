package beldetia.util;

/**
 * Text dumps of arrays for log messages.
 */
public final class Dumper {

    /**
     * Private, so the class is only used through its static methods.
     */
    private Dumper() {
    }

    /**
     * Dumps a two-dimensional int array as "{{1,2},{3}}"; rows that are
     * <code>null</code> are shown as "null".
     *
     * @param a the array, may be <code>null</code>
     * @return the text
     */
    public static String dumpIntIntArray(int[][] a) {
	if (a == null) {
	    return "null";
	}
	StringBuilder sb = new StringBuilder("{");
	for (int i = 0; i < a.length; i++) {
	    // A separator is written before every element except the first, so an empty array gives
	    // "{}" and an empty row also gives "{}".
	    if (i > 0) {
		sb.append(',');
	    }
	    if (a[i] == null) {
		sb.append("null");
		continue;
	    }
	    sb.append('{');
	    for (int j = 0; j < a[i].length; j++) {
		if (j > 0) {
		    sb.append(',');
		}
		sb.append(a[i][j]);
	    }
	    sb.append('}');
	}
	return sb.append('}').toString();
    }
}
