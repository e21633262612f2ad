package beldetia.marvin.io.formats.name.nameexport;

/**
 * Seniority of acyclic parent chains (P-44.3, P-44.4.1.1): the longer chain, then the one
 * with more multiple bonds, then with more double bonds.
 */
class ChainComparator {

    private ChainComparator() {}

    /** Negative if c1 is the senior chain, positive if c2, 0 if they tie. */
    static int compare(Chain c1, Chain c2) {
        // Each criterion is c2 minus c1, so the senior c1 gives a negative value. For lengths 6
        // and 5 the result is 5 - 6 = -1.
        int c = c2.chain.length - c1.chain.length;
        if (c != 0) {
            return c;
        }
        c = c2.multipleBonds(0) - c1.multipleBonds(0);
        if (c != 0) {
            return c;
        }
        return c2.multipleBonds(2) - c1.multipleBonds(2);
    }
}
