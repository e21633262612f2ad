package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Makes the screening fingerprint of a molecule; match functions use it to
 * skip a structure search when the query's bits are not all in the target's.
 */
public interface FingerprintGenerator {

    /**
     * @param mol the molecule
     * @return the fingerprint as an int array
     */
    int[] getFingerprint(Molecule mol);
}
