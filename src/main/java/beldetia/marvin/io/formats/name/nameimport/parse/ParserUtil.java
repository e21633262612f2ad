package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

/**
 * Helpers of the parser.
 */
public class ParserUtil {

    private ParserUtil() {}

    /**
     * Tells whether the structure is an amide: it has an amide suffix (or, with anySuffix, any
     * suffix whose name is an amide ending), or its name ends in "amide".
     */
    public static boolean isAmide(Structure structure, boolean anySuffix) {
        // Suffixes are checked in order and the first match returns true. A suffix name ending in
        // "amide" or "amid" counts even when its type is not AMIDE.
        for (int i = 0; i < structure.suffixCount(); ++i) {
            Suffix s = structure.getSuffix(i);
            if (s.getType() == Suffix.AMIDE) {
                return true;
            }
            String n = s.getName();
            if (n != null && (n.endsWith("amide") || n.endsWith("amid"))) {
                return true;
            }
            if (anySuffix && n != null && n.contains("amid")) {
                return true;
            }
        }
        // If no suffix matches, the structure's own name decides, and a null name gives false.
        String name = structure.getName();
        return name != null && (name.endsWith("amide") || name.endsWith("amid"));
    }
}
