package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Extra atom condition of a structure search. The searcher calls
 * {@link #compareAtoms(int, int)} for each query - target atom pair that
 * passed its own checks; the pair is accepted only if it returns true.
 */
public abstract class MolComparator {
    /** The target atoms. */
    protected MolAtom[] atoms = null;
    /** The query side. */
    protected QueryStructure sub = new QueryStructure();
    /** The query molecule. */
    protected Molecule query = null;
    /** The target molecule. */
    protected Molecule target = null;

    /**
     * @param queryAtom index of the query atom in the search
     * @param targetAtom index of the target atom in the search
     * @return whether the atoms may match
     */
    public abstract boolean compareAtoms(int queryAtom, int targetAtom);

    public void setQuery(Molecule q) {
        query = q;
        // The QueryStructure is built from the query, so subclasses can read query atoms through
        // sub.atoms.
        sub.setMolecule(q);
    }

    public void setTarget(Molecule t) {
        target = t;
        // atoms is null while no target is set, so compareAtoms must not run then.
        atoms = t == null ? null : t.getAtomArray();
    }

    /**
     * @param i query atom index in the search
     * @return the index of the atom in the query molecule given to the
     * search (the searcher keeps the query atom order)
     */
    protected int getOrigQueryAtom(int i) {
        // This is the identity mapping. It holds only while the searcher keeps the query order,
        // which MarkushPerfectSearch switches on.
        return i;
    }

    /**
     * @param i target atom index in the search
     * @return the index of the atom in the target molecule given to the
     * search (the searcher keeps the target atom order)
     */
    protected int getOrigTargetAtom(int i) {
        // This is the identity mapping, which relies on the searcher keeping the target atom
        // order.
        return i;
    }
}
