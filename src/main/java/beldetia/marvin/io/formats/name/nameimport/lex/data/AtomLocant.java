package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.struc.MolAtom;

/**
 * atomic locants specify which atoms (typically H) are affected by a particular
 * operation (e.g. substitution, stereo modification, del/ins)
 *
 */
public class AtomLocant extends Locant {

    private int locantIndex = 0;
    private boolean possibleStereo = false;

    /**
     * The part before the first '-' is read by stringToInt into locantIndex, and the rest names
     * the element; "S" alone also marks a possible S stereo descriptor.
     */
    public AtomLocant(String loc) {
        parseLocant(loc);
        possibleStereo = "S".equals(loc);
    }

    protected AtomLocant() {
    }

    public int getLocantIndex() {
        return locantIndex;
    }

    private void parseLocant(String loc) {
        value = 0;
        locantIndex = 0;

        int i;
        if ((i = loc.indexOf('-')) > -1) {
            locantIndex = stringToInt(loc.substring(0, i));
            loc = loc.substring(i + 1);
        }

        String rad = "";

        // the first non-letter character is left for the prime count
        int ind = 0;
        char c;
        // The loop stops at the first non-letter, so ind points at it;
        // the following substring(ind) starts there when counting primes.
        while (ind < loc.length() && (Character.isLetter(c = loc.charAt(ind)))) {
            rad += c;
            ++ind;
        }
        // The leading letters are read as an element symbol, so value holds an atomic number, not
        // a position.
        value = MolAtom.numOf(rad);
        if (ind >= loc.length())  // no primes specified
            return;
        String dashes = loc.substring(ind);

        for (int dind = 0; dind < dashes.length(); ++dind) {
            if (dashes.charAt(dind) == '\'')
                ++parent;
            else if (dashes.charAt(dind) == '"')
                parent += 2;
        }
    }

    /**
     * The locant index is printed only when positive, and primes are always written as single
     * quotes whatever form they were read in.
     */
    public String toString() {
        String v = MolAtom.symbolOf(value);
        if (locantIndex > 0) {
            v += Integer.toString(locantIndex);
        }
        for (int i = 0; i < parent; ++i)
            v += "'";
        return v;
    }

    public String getAtomSymbol() {
        return MolAtom.symbolOf(value);
    }

    /**
     * {@inheritDoc }
     *
     * @param obj
     * @return true if all properties (including locantIndex) are the same
     */
    public boolean equals(Object obj) {
        //check for null
        if (obj == null) {
            return false;
        }

        //check for same class
        if (!(obj instanceof AtomLocant)) {
            return false;
        }

        AtomLocant l = (AtomLocant) obj;

        // Value and parent are compared by the superclass, which also requires exactly the same
        // class.
        return super.equals(obj) && locantIndex == l.locantIndex;
    }

    boolean isPossibleStereo() {
        return possibleStereo;
    }

    /**
     * Returns null unless the text was exactly "S".
     */
    public StereoNumber toStereoNumber() {
        if (!possibleStereo)
            return null;
        return new StereoNumber(StereoNumber.STEREO_S);
    }
}
