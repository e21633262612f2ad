package beldetia.jchem.interop.core;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers of the database integrations.
 */
public final class InteropUtil {

    private InteropUtil() {
    }

    /**
     * The elements joined by ", " ("null" for a null array).
     */
    public static String flattenStringArray(String[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // A null element is appended as "null".
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Parses integers separated by any of the delimiter characters; "1,3" gives {1, 3}.
     * @return null for a null list
     * @throws NumberFormatException for a part that is not an integer
     */
    public static int[] parseIntList(String list, String delimiters) {
        if (list == null) {
            return null;
        }
        ArrayList<Integer> values = new ArrayList<Integer>();
        // StringTokenizer gives no empty tokens, so "1,,3" also gives {1, 3}, and an empty list
        // gives an empty array.
        StringTokenizer st = new StringTokenizer(list, delimiters);
        while (st.hasMoreTokens()) {
            // The trim lets "1, 3" pass when space is not a delimiter; Integer.valueOf refuses
            // surrounding blanks.
            values.add(Integer.valueOf(st.nextToken().trim()));
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * The table name without schema and quotes.
     */
    public static String getTableBaseName(String qname) {
        // Takes what follows the last dot, or the whole string without one; "S"."T" gives "T",
        // then T after unquoting.
        String s = qname.substring(qname.lastIndexOf('.') + 1).trim();
        // length > 1 so that a lone quote character is kept rather than cut to an empty string.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** Option naming the index subtype (see {@link #getIdxSubType}). */
    public static final String IDX_SUBTYPE_OPTNAME = "idxSubType";
    /** Option naming the structure (table) type (see {@link #getStructureType}). */
    public static final String STRUCTURE_TYPE_OPTNAME = "tableType";

    /**
     * The index subtype given in the options (0, the default, holds fingerprints in the
     * index table; 1 compares the original structures).
     * @throws NumberFormatException if the value is no integer
     */
    public static int getIdxSubType(beldetia.util.CxOptions options) {
        String v = options == null ? null : options.getStringValue(IDX_SUBTYPE_OPTNAME);
        // A missing option, or null options, gives subtype 0.
        return v == null ? 0 : Integer.parseInt(v.trim());
    }

    /**
     * The structure type given in the options, by name or number (see
     * {@link InteropOptions#tableTypeStringToInt}).
     * @param required whether a missing option is an error (else the default type is returned)
     * @throws IllegalArgumentException if the type is unknown, or missing but required
     */
    public static int getStructureType(beldetia.util.CxOptions options, boolean required) {
        String v = options == null ? null : options.getStringValue(STRUCTURE_TYPE_OPTNAME);
        // When not required, a missing value goes on as null, and tableTypeStringToInt gives
        // DEFAULT_TABLE_TYPE for it.
        if (v == null && required) {
            throw new IllegalArgumentException("Option " + STRUCTURE_TYPE_OPTNAME + " is missing");
        }
        return InteropOptions.tableTypeStringToInt(v);
    }
}
