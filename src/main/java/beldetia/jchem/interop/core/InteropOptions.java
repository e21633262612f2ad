package beldetia.jchem.interop.core;

import java.util.Locale;

/**
 * Option values shared by the database integrations: the structure table types by name.
 * A table type is the index of the type-dependent defaults of the structure-table layer
 * (UpdateHandler's fingerprint arrays). The names below are those the integrations use;
 * a type may also be given by its number.
 */
public final class InteropOptions {

    /** Table type names by number; type 3 holds compressed Markush structures. */
    private static final String[] TABLE_TYPE_NAMES = {
        "anyStructures", "molecules", "reactions", "markush", "queryStructures",
        "type5", "type6", "type7",
    };

    /** The table type used when none is given. */
    public static final int DEFAULT_TABLE_TYPE = 0;

    private InteropOptions() {
    }

    /**
     * @return the name of a table type, or its number as text when it has no name
     */
    public static String tableTypeToString(int tableType) {
        if (tableType >= 0 && tableType < TABLE_TYPE_NAMES.length) {
            return TABLE_TYPE_NAMES[tableType];
        }
        // Numbers out of range come back as digits, which tableTypeStringToInt then refuses.
        return String.valueOf(tableType);
    }

    /**
     * @param s a table type name (any case) or number; null or empty gives the default type
     * @throws IllegalArgumentException for an unknown type
     */
    public static int tableTypeStringToInt(String s) {
        if (s == null || s.trim().length() == 0) {
            return DEFAULT_TABLE_TYPE;
        }
        // Trimmed, so " molecules " matches too.
        String t = s.trim();
        for (int i = 0; i < TABLE_TYPE_NAMES.length; i++) {
            // Names match in any case. Locale.ENGLISH keeps lower-casing the same whatever the
            // default locale.
            if (TABLE_TYPE_NAMES[i].toLowerCase(Locale.ENGLISH).equals(t.toLowerCase(Locale.ENGLISH))) {
                return i;
            }
        }
        try {
            int i = Integer.parseInt(t);
            // Numbers are accepted only within the name table, 0 to 7.
            if (i >= 0 && i < TABLE_TYPE_NAMES.length) {
                return i;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("Unknown table type: " + s);
    }
}
