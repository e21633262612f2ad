package beldetia.enumeration.bracket;

import beldetia.struc.Sgroup;

/**
 * Tells polymer brackets from Markush repeating units.
 */
public class PolymerUtil {
    /**
     * Holds only static methods.
     */
    private PolymerUtil() {
    }

    /**
     * Tells whether an S-group is a polymer: a copolymer, crosslink, graft, modification, mer or
     * monomer bracket, or a repeating unit whose subscript gives no number of repetitions (like
     * "n"). A repeating unit with a numeric subscript ("1-3") is a Markush feature instead.
     */
    public static boolean isPolymerSgroup(Sgroup sg) {
        switch (sg.getType()) {
        case Sgroup.ST_COPOLYMER:
        case Sgroup.ST_CROSSLINK:
        case Sgroup.ST_GRAFT:
        case Sgroup.ST_MODIFICATION:
        case Sgroup.ST_MER:
        case Sgroup.ST_MONOMER:
            return true;
        case Sgroup.ST_SRU:
        case Sgroup.ST_ANY:
            String s = sg.getSubscript();
            // A repeating unit without a subscript counts as a polymer.
            if (s == null) {
                return true;
            }
            for (int i = 0; i < s.length(); i++) {
                // One digit anywhere is enough, so "n1" is a Markush feature, while an empty
                // subscript gives true.
                if (Character.isDigit(s.charAt(i))) {
                    return false;
                }
            }
            return true;
        default:
            return false;
        }
    }
}
