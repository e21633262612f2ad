package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.struc.MolAtom;

/**
 * A nitrogen locant: "N" (the first nitrogen of the suffix groups, primes select later ones) or
 * "n-N" (the nitrogen standing at position n).
 */
public class AzaLocant extends AtomLocant {

    private int position = 0;

    public AzaLocant(String loc) {
        super();
        int i = loc.indexOf('-');
        // The test is i > 0, so a leading dash sets no position.
        if (i > 0) {
            position = stringToInt(loc.substring(0, i));
        }
        // The value counts nitrogens from 0; a given position is read by the parent as an alias.
        value = 0;
        // Primes are counted only after the first 'N'. With no 'N' the start index is 0, and the
        // loop never runs.
        for (int k = loc.indexOf('N') + 1; k > 0 && k < loc.length(); ++k) {
            char c = loc.charAt(k);
            if (c == '\'') {
                ++parent;
            } else if (c == '"') {
                parent += 2;
            }
        }
    }

    /** The position written before "-N", or 0. */
    public int getPosition() {
        return position;
    }

    public String getAtomSymbol() {
        return MolAtom.symbolOf(7);
    }

    public String toString() {
        String s = position > 0 ? position + "-N" : "N";
        for (int i = 0; i < parent; ++i) {
            s += "'";
        }
        return s;
    }
}
