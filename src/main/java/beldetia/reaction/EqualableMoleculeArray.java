/*
 * Wraps a molecule array as a hash key for Reactor's set of product sets it has already met. Each
 * molecule gets an EqualableMolecule at construction. Equality and hash are then taken element by
 * element in order, so the same molecules in another order count as different.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * An array of molecules that equals another one when their molecules are the same structures
 * in the same order (see {@link EqualableMolecule}).
 */
class EqualableMoleculeArray {
    private final Molecule[] mols;
    private final EqualableMolecule[] eq;
    /**
     * Hash cache, filled by the first hashCode call; 0 means it has not been computed yet.
     */
    private int hashcode = 0;

    EqualableMoleculeArray(Molecule[] mols) {
        this.mols = mols;
        eq = new EqualableMolecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            eq[i] = new EqualableMolecule(mols[i]);
        }
    }

    /** The molecules, as given. */
    Molecule[] getMoleculeArray() {
        return mols;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EqualableMoleculeArray)) {
            return false;
        }
        EqualableMoleculeArray other = (EqualableMoleculeArray) o;
        // Different lengths or different cached hashes rule out equality before any molecule is
        // compared.
        if (other.eq.length != eq.length || other.hashCode() != hashCode()) {
            return false;
        }
        for (int i = 0; i < eq.length; i++) {
            if (!eq[i].equals(other.eq[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (hashcode == 0) {
            int h = 17;
            for (EqualableMolecule m : eq) {
                h = 31 * h + m.hashCode();
            }
            hashcode = h;
        }
        return hashcode;
    }
}
