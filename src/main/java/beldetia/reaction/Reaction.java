package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.Serializable;

/**
 * A reaction schema with its identifier: reactants and products as queries, and the conversion
 * of their hits into {@link HitData} by atom map numbers.
 */
public class Reaction implements Serializable {
    private static final long serialVersionUID = 1L;

    private RxnMolecule rxn;
    private String id;

    /** A reaction without schema; its identifier is made when the schema is set. */
    public Reaction() {
        this(null, null);
    }

    /** A reaction without schema, with its identifier. */
    public Reaction(String id) {
        this(null, id);
    }

    Reaction(RxnMolecule rxn, String id) {
        this.rxn = rxn;
        this.id = id;
    }

    /**
     * Sets the reaction schema.
     * @param rxn  the reaction (reactants, products, atom maps)
     * @param fuse the reactants of the schema are fused into one reactant query, which then
     *             matches one fused reactant molecule (reactant atoms keep their order)
     * @throws ReactionException if it has no reactant or no product
     */
    public void setReaction(RxnMolecule rxn, boolean fuse) throws ReactionException {
        // A null schema, or one without a reactant or a product, is rejected before anything is
        // stored.
        if (rxn == null || rxn.getReactantCount() == 0 || rxn.getProductCount() == 0) {
            throw new ReactionException("The reaction must have reactants and products.");
        }
        // With a single reactant there is nothing to fuse, so the schema is kept as given.
        if (fuse && rxn.getReactantCount() > 1) {
            RxnMolecule f = new RxnMolecule();
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                // Reactants are added in schema order, which keeps their atom order in the fused
                // query.
                f.addComponent(rxn.getReactant(i).cloneMolecule(), RxnMolecule.REACTANTS, true);
            }
            for (int i = 0; i < rxn.getProductCount(); i++) {
                f.addComponent(rxn.getProduct(i).cloneMolecule(), RxnMolecule.PRODUCTS);
            }
            for (int i = 0; i < rxn.getAgentCount(); i++) {
                f.addComponent(rxn.getAgent(i).cloneMolecule(), RxnMolecule.AGENTS);
            }
            rxn = f;
        }
        this.rxn = rxn;
        // The identifier is made only once, and later calls keep it. It is the hex identity hash
        // of the stored schema (255 gives "ff") and need not be unique.
        if (id == null) {
            id = Integer.toHexString(System.identityHashCode(rxn));
        }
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
        // Example: query atom maps 0, 2, 5 with hit {7, 3, 9} give map {-1, -1, 3, -1, -1, 9}. The
        // index is the map number and the value is the target atom.
        Molecule q = reverse ? rxn.getProduct(i) : rxn.getReactant(i);
        int max = 0;
        for (int j = 0; j < q.getAtomCount(); j++) {
            max = Math.max(max, q.getAtom(j).getAtomMap());
        }
        int[] map = new int[max + 1];
        java.util.Arrays.fill(map, -1);
        // Query atoms past the end of a shorter hit leave their map numbers at -1.
        for (int j = 0; j < q.getAtomCount() && j < hit.length; j++) {
            int m = q.getAtom(j).getAtomMap();
            if (m > 0) {
                map[m] = hit[j];
            }
        }
        // The hit is copied, so later changes to the caller's array do not reach the HitData.
        return new HitData(i, hit.clone(), map);
    }
}
