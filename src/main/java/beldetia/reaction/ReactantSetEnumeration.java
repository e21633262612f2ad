package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * Gives the reactant sets (one molecule for each reactant of a reaction) to react.
 */
interface ReactantSetEnumeration {
    /** Tells whether there is a next reactant set. */
    boolean hasNext();

    /** The next reactant set. */
    Molecule[] next();

    /** Progress of the enumeration, 0 to 1. */
    double getProgress();
}
