/*
 * Tests a reaction container that groups its components into reactants, products and agents. mol()
 * builds each component as an unbranched chain from atomic numbers. The tests check counts and
 * atom indexing across components, and lookup from a component or atom to its component id. They
 * also cover layout by clean(), deep cloning, flattening to one molecule, and splitting a
 * disconnected component in place.
 */
package beldetia.struc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RxnMoleculeTest {

    /**
     * Each atom is bonded to the previous one, so n atoms give n - 1 bonds; mol(6, 6, 8) has 3
     * atoms and 2 bonds.
     */
    private static Molecule mol(int... atnos) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int z : atnos) {
            MolAtom a = new MolAtom(z);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a));
            }
            prev = a;
        }
        return m;
    }

    @Test
    void componentsAndTheirIds() {
        RxnMolecule r = new RxnMolecule();
        Molecule ethanol = mol(6, 6, 8);
        Molecule acid = mol(6, 6, 8);
        Molecule water = mol(8);
        Molecule ester = mol(6, 6, 8, 6, 6);
        Molecule catalyst = mol(16);
        r.addComponent(ethanol, RxnMolecule.REACTANTS);
        r.addComponent(acid, RxnMolecule.REACTANTS);
        r.addComponent(ester, RxnMolecule.PRODUCTS);
        r.addComponent(water, RxnMolecule.PRODUCTS);
        r.addComponent(catalyst, RxnMolecule.AGENTS);

        assertEquals(2, r.getReactantCount());
        assertEquals(2, r.getProductCount());
        assertEquals(1, r.getAgentCount());
        assertSame(water, r.getProducts()[1]);
        // Atoms: 3 + 3 + 5 + 1 + 1 = 13; bonds: 2 + 2 + 4 + 0 + 0 = 8.
        assertEquals(13, r.getAtomCount());
        assertEquals(8, r.getBondCount());
        // Reactant atoms take indexes 0 to 5, so the first product's first atom is index 6.
        assertSame(ester.getAtom(0), r.getAtom(6));
        assertEquals(6, r.indexOf(ester.getAtom(0)));
        assertSame(acid, r.getComponent(r.getComponentID(acid)));
        assertSame(water, r.getComponent(r.getComponentID(water.getAtom(0))));
        // getReaction finds the owning reaction from a component; a molecule never added gives
        // null.
        assertSame(r, RxnMolecule.getReaction(catalyst));
        assertNull(RxnMolecule.getReaction(mol(6)));
    }

    @Test
    void cleanPlacesReactantsLeftOfProductsAndCopiesAreDeep() {
        RxnMolecule r = new RxnMolecule();
        r.addComponent(mol(6, 6, 8), RxnMolecule.REACTANTS);
        r.addComponent(mol(6, 8), RxnMolecule.PRODUCTS);
        r.clean(2, null);
        // Corner 1 of the enclosing cube is the maximum and corner 0 the minimum, so the
        // reactant's right edge must lie left of the product's left edge.
        double reactantMax = r.getReactant(0).getEnclosingCube()[1].x;
        double productMin = r.getProduct(0).getEnclosingCube()[0].x;
        assertTrue(reactantMax < productMin);
        assertNotNull(r.getReactionArrow());

        RxnMolecule c = (RxnMolecule) r.cloneMolecule();
        assertEquals(1, c.getReactantCount());
        assertNotSame(r.getReactant(0), c.getReactant(0));
        assertEquals(r.getAtomCount(), c.getAtomCount());

        // Flattening yields one non-reaction molecule holding all 3 + 2 atoms.
        Molecule all = r.simplifyToMolecule();
        assertEquals(5, all.getAtomCount());
        assertFalse(all.isReaction());
    }

    @Test
    void splitDisconnectedComponentKeepsTheType() {
        RxnMolecule r = new RxnMolecule();
        Molecule two = mol(6, 8);
        // The lone N is merged into the same molecule without a bond, giving two disconnected
        // pieces in one product.
        two.fuse(mol(7));
        r.addComponent(two, RxnMolecule.PRODUCTS);
        // The product is split into two products, with the lone N becoming the second; both keep
        // the product type.
        r.splitDisconnectedComponent(r.getComponentID(two));
        assertEquals(2, r.getProductCount());
        assertEquals(1, r.getProduct(1).getAtomCount());
        r.getProduct(1).removeAtom(0);
        // Emptying that product and then removing empty components brings the count back to one.
        r.removeEmptyComponents();
        assertEquals(1, r.getProductCount());
    }
}
