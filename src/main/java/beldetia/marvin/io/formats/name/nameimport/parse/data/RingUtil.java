package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Ring helpers of the parser.
 */
public class RingUtil {

    /**
     * Static helpers only. No instances.
     */
    private RingUtil() {}

    /**
     * Turns a dictionary structure value into CXSMILES. Dictionary values are CXSMILES already,
     * optionally followed by flags in braces and a trailing "." (ending) or "*" (multiplier) mark,
     * and preceded by bond marks ("=", "#", "|", "&"); those are removed. Atom locants stay in the
     * "|$l1;l2,l3;...$|" extension.
     */
    public static String dictFormatToSmiles(String value) {
        // For example, "=CC{x}." becomes "=CC" at the brace and then "CC". Marks written after the
        // brace go with the flags.
        String s = value;
        int brace = s.indexOf('{');
        if (brace >= 0) {
            s = s.substring(0, brace);
        }
        s = s.trim();
        // Several trailing marks are removed in turn, e.g. "CC.*" gives "CC".
        while (s.endsWith(".") || s.endsWith("*")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        // Leading whitespace left after a removed mark is not trimmed again.
        while (s.startsWith("|") || s.startsWith("=") || s.startsWith("#") || s.startsWith("&")) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Makes the two atoms one: every bond of the second atom moves to the first, and the second
     * atom is removed. A bond between the two is dropped.
     */
    public static void createSpiroConnection(Molecule mol, MolAtom atom, MolAtom other) {
        // Merging an atom with itself would remove it, so this case is skipped.
        if (atom == other) {
            return;
        }
        int charge = other.getCharge();
        for (int i = other.getBondCount() - 1; i >= 0; --i) {
            MolBond b = other.getBond(i);
            MolAtom n = b.getOtherAtom(other);
            // A bond between the two atoms is not copied, which avoids a bond from the atom to
            // itself.
            if (n == atom) {
                continue;
            }
            // Only the bond type carries over to the new bond.
            MolBond nb = new MolBond(atom, n, b.getType());
            mol.add(nb);
        }
        mol.removeAtom(other);
        // The second atom's charge is kept only when the first is neutral. If both are charged,
        // the first atom's charge wins.
        if (atom.getCharge() == 0 && charge != 0) {
            atom.setCharge(charge);
        }
    }
}
