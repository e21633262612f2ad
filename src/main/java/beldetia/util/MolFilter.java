package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Decides which molecules are kept (e.g. while reading or enumerating).
 */
public interface MolFilter {

    /**
     * @param mol a molecule
     * @return <code>true</code> if the molecule is kept
     */
    boolean accept(Molecule mol);
}
