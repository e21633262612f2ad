package beldetia.sss.search;

import static beldetia.sss.search.TestMols.mol;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.jupiter.api.Test;

class ReactionSearchTest {

    /**
     * Target hit indices run over the reactant atoms first, then the product atoms, as the hit {1,
     * 2, 4, 5} shows.
     */
    private static RxnMolecule rxn(Molecule r, Molecule p) {
        RxnMolecule x = new RxnMolecule();
        x.addComponent(r, RxnMolecule.REACTANTS);
        x.addComponent(p, RxnMolecule.PRODUCTS);
        return x;
    }

    /**
     * Sets maps in atom order. Atoms beyond maps.length keep the map they had.
     */
    private static Molecule mapped(Molecule m, int... maps) {
        for (int i = 0; i < maps.length; i++) {
            m.getAtom(i).setAtomMap(maps[i]);
        }
        return m;
    }

    @Test
    void reactantsAndProductsMatchSideBySideWithAgreeingMaps() throws SearchException {
        // query: alcohol carbon 1 becomes carbonyl carbon 1
        RxnMolecule q = rxn(mapped(mol("C O", "0-1"), 1), mapped(mol("C O", "0=1"), 1));
        // ethanol to acetaldehyde, C2 mapped to C2
        RxnMolecule t = rxn(mapped(mol("C C O", "0-1 1-2"), 1, 2, 3),
                            mapped(mol("C C O", "0-1 1=2"), 1, 2, 3));
        ReactionSearch s = new ReactionSearch();
        s.setQuery(q);
        s.setTarget(t);
        // query atoms 0,1 (reactant) and 2,3 (product) hit target atoms 1,2 and 4,5
        assertArrayEquals(new int[] {1, 2, 4, 5}, s.findFirst());
        // There is only one hit, because the query carbon's map must pair the same target atom on
        // both sides.
        assertNull(s.findNext());
        // the same reaction with the carbonyl carbon mapped to another atom does not match
        RxnMolecule bad = rxn(mapped(mol("C C O", "0-1 1-2"), 1, 2, 3),
                              mapped(mol("C C O", "0-1 1=2"), 2, 1, 3));
        s.setTarget(bad);
        assertFalse(s.isMatching());
        // a molecule is not a reaction target
        s.setTarget(mol("C O", "0-1"));
        // A plain molecule target gives null rather than an exception.
        assertNull(s.findFirst());
    }
}
