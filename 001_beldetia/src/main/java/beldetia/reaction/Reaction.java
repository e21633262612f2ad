package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.Serializable;

/**
 * A reaction schema with its identifier: reactants and products as queries, and the conversion
 * of their hits into {@link HitData} by atom map numbers.
 */
class Reaction implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RxnMolecule rxn;
    private final String id;

    Reaction(RxnMolecule rxn, String id) {
        this.rxn = rxn;
        this.id = id;
    }

    String getID() {
        return id;
    }

    RxnMolecule getRxnMolecule() {
        return rxn;
    }

    int getReactantCount() {
        return rxn.getReactantCount();
    }

    int getProductCount() {
        return rxn.getProductCount();
    }

    Molecule[] getReactants() {
        Molecule[] m = new Molecule[getReactantCount()];
        for (int i = 0; i < m.length; i++) {
            m[i] = rxn.getReactant(i);
        }
        return m;
    }

    Molecule[] getProducts() {
        Molecule[] m = new Molecule[getProductCount()];
        for (int i = 0; i < m.length; i++) {
            m[i] = rxn.getProduct(i);
        }
        return m;
    }

    /**
     * Converts the hit of a reactant (or, reversed, a product) in its target.
     * @param hit     target atom index of each query atom
     * @param i       index of the reactant (product)
     * @param reverse the query is a product
     */
    HitData convert(int[] hit, int i, boolean reverse) {
        Molecule q = reverse ? rxn.getProduct(i) : rxn.getReactant(i);
        int max = 0;
        for (int j = 0; j < q.getAtomCount(); j++) {
            max = Math.max(max, q.getAtom(j).getAtomMap());
        }
        int[] map = new int[max + 1];
        java.util.Arrays.fill(map, -1);
        for (int j = 0; j < q.getAtomCount() && j < hit.length; j++) {
            int m = q.getAtom(j).getAtomMap();
            if (m > 0) {
                map[m] = hit[j];
            }
        }
        return new HitData(i, hit.clone(), map);
    }
}
