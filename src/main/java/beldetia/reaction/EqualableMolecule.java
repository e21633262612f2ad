/*
 * Gives a molecule structural equality so it can be kept in hash-based sets, as ReactFusedIterator
 * does with LinkedHashSet. A reaction molecule is both hashed and compared through an
 * EqualableMoleculeArray built from its products. Any other molecule is hashed with HashCode and
 * compared by a duplicate-type MolSearch, with this molecule as target and the other as query.
 */
package beldetia.reaction;

import beldetia.sss.SearchConstants;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Wraps a molecule so that it can be compared to others by perfect structure search.
 * Reactions are compared by their products.
 */
class EqualableMolecule extends Molecule {
    
    /**
     * Depth passed to HashCode for non-reaction molecules.
     */
    private static final int HASHCODE_RECURSION_LEVEL = 15;
    private Molecule mol = null;
    /**
     * Cached hash. 0 means not yet computed, so a molecule whose real hash is 0 is rehashed on
     * every call.
     */
    private int hashcode = 0;
    
    public EqualableMolecule(Molecule mol) {
        this.mol = mol;        
    }
    
    public Molecule getMolecule() {
        return mol;
    }

    private MolSearch initPerfectSearcher() {
        // A fresh searcher is built for each comparison. It runs a duplicate search and keeps the
        // query order.
        MolSearch perfectSearcher = new MolSearch();
        perfectSearcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        perfectSearcher.setStandardizer(null, true, true);
        perfectSearcher.setSearchType(SearchConstants.DUPLICATE);
        
        MolSearchOptions mso = perfectSearcher.getSearchOptions();
        mso.setKeepQueryOrder(true);
        perfectSearcher.setSearchOptions(mso);
        
        return perfectSearcher;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof EqualableMolecule)) {
            return false;
        }

        EqualableMolecule other = (EqualableMolecule) o;
        
        // The products path needs both sides to be reactions. If only one side is a reaction, both
        // molecules go through the perfect search instead.
        if (mol instanceof RxnMolecule && other.mol instanceof RxnMolecule) {
            EqualableMoleculeArray molArray = new EqualableMoleculeArray(((RxnMolecule) mol).getProducts());
            EqualableMoleculeArray otherMolArray = new EqualableMoleculeArray(((RxnMolecule) other.mol).getProducts());
            return molArray.equals(otherMolArray);
        } else {
            try {
                MolSearch perfectSearcher = initPerfectSearcher();
                // The smallest set of smallest rings is computed on both molecules before they are
                // handed to the searcher.
                mol.getSSSR();
                perfectSearcher.setTarget(mol);
                other.mol.getSSSR();
                perfectSearcher.setQuery(other.mol);
    
                return perfectSearcher.isMatching();
            } catch (SearchException e) {
                // A failed search counts as not equal.
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        if (hashcode == 0) {
            regenHashCode();
        }
        return hashcode;
    }
    
    private void regenHashCode() {
        if (mol instanceof RxnMolecule) {
            hashcode = new EqualableMoleculeArray(((RxnMolecule) mol).getProducts()).hashCode();
        } else {
            hashcode = new HashCode().getHashCode(mol, HASHCODE_RECURSION_LEVEL);
        }
    }
}
