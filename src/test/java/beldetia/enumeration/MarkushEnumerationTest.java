/*
 * Builds small Markush structures in code: an R-group query, link-node chains, a reaction of
 * link-node chains and a position-variation group. It checks what the enumerators from
 * EnumeratorFactory produce, and what ExpansionCounter, Supergraph and MarkushEnumerationPlugin
 * report. Each enumerator and the plugin must be given the ENV licence environment first; without
 * it they throw LicenseException.
 */
package beldetia.enumeration;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

class MarkushEnumerationTest {
    /** The grant the search and the SMILES export use for their enumerations. */
    private static final String ENV = "FreeMarkushEnumerationForInternalUseLicenseEnvironment";

    /**
     * Adds atoms by atomic number and bonds each to the one before; a single atom gives no bonds.
     */
    private static Molecule chain(int... atnos) {
        Molecule m = new Molecule();
        for (int z : atnos) {
            m.add(new MolAtom(z));
        }
        for (int i = 1; i < atnos.length; i++) {
            m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i)));
        }
        return m;
    }

    /**
     * A one-atom R-group member whose atom is set as attachment point 1.
     */
    private static Molecule member(int atno) {
        Molecule m = chain(atno);
        m.getAtom(0).setAttach(1);
        return m;
    }

    /** R1-C-C-R2 with R1 = O or N, R2 = Cl or Br. */
    private static RgMolecule markush() {
        Molecule root = chain(6, 6);
        // The loop adds R1 to atom 0 and R2 to atom 1, giving a 4-atom root.
        for (int id = 1; id <= 2; id++) {
            MolAtom r = new MolAtom(MolAtom.RGROUP);
            r.setRgroup(id);
            root.add(r);
            root.add(new MolBond(root.getAtom(id - 1), r));
        }
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        // Two members per R-group give 2 x 2 = 4 products.
        rg.addRgroup(1, member(8));
        rg.addRgroup(1, member(7));
        rg.addRgroup(2, member(17));
        rg.addRgroup(2, member(35));
        return rg;
    }

    private static String elements(Molecule m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            int z = m.getAtom(i).getAtno();
            // Any atomic number at or above MolAtom.LIST is a generic atom that enumeration should
            // have replaced.
            assertTrue(z < MolAtom.LIST, "generic atom left: " + z);
            // Carbons are left out, so a product reads as its substituents only, for example "8
            // 17" for O and Cl.
            sb.append(z == 6 ? "" : z + " ");
        }
        return sb.toString().trim();
    }

    @Test
    void rgroupQueryEnumeratesAllFourProducts() throws Exception {
        RgMolecule rg = markush();
        assertTrue(EnumeratorFactory.isEnumerable(rg, EnumeratorFactory.RGROUPS));
        assertFalse(EnumeratorFactory.isEnumerable(rg, EnumeratorFactory.ATOM_LISTS));
        MolEnumerator e = EnumeratorFactory.createEnumerator(EnumeratorFactory.RGROUPS, rg);
        e.setLicenseEnvironment(ENV);
        Set<String> products = new HashSet<String>();
        int n = 0;
        while (e.hasMoreElements()) {
            Molecule m = (Molecule) e.nextElement();
            // Each product has 2 carbons and 2 substituents (4 atoms), joined by 3 bonds.
            assertEquals(4, m.getAtomCount());
            assertEquals(3, m.getBondCount());
            products.add(elements(m));
            n++;
        }
        assertEquals(4, n);
        assertEquals(4, products.size());
        assertTrue(products.contains("8 17") && products.contains("7 35"), products.toString());
        // The root keeps 4 atoms and 2 R-groups (4 + 2 - 1 = 5), so enumeration did not change the
        // input.
        assertEquals(5, rg.getAtomCount() + rg.getRgroupCount() - 1, "the input is kept");

        assertTrue(Supergraph.isMarkushMolecule(rg));
        Supergraph sg = new Supergraph(rg);
        assertEquals(4, sg.getAtomCount());
        // The supergraph has the 4 atoms of a product, and expand with null arguments yields the O
        // and Cl combination.
        assertEquals("8 17", elements(sg.expand(null, null, false)));
    }

    @Test
    void enumerationNeedsTheLicenceAndCanBeRandom() {
        MolEnumerator e = EnumeratorFactory.createEnumerator(EnumeratorFactory.RGROUPS, markush());
        assertTrue(e.hasMoreElements());
        // hasMoreElements works without a licence; only nextElement is refused.
        assertThrows(LicenseException.class, e::nextElement);

        EnumeratorFactory f = new EnumeratorFactory(EnumeratorFactory.RGROUPS);
        f.setRandom(true);
        MolEnumerator r = f.createEnumerator(markush());
        r.setLicenseEnvironment(ENV);
        r.setNumberOfRandomEnumeratesToGenerate(3);
        int n = 0;
        // The cap of 10 iterations ends the loop even if the random enumerator keeps reporting
        // more elements. Null results are not counted.
        while (r.hasMoreElements() && n < 10) {
            Molecule m = (Molecule) r.nextElement();
            if (m != null) {
                assertEquals(4, m.getAtomCount());
                n++;
            }
        }
        assertTrue(n >= 1 && n <= 3, "random enumerates: " + n);
    }

    /** C-[C]{1-2}-O */
    private static Molecule linkNodeChain() {
        // C-C-O whose middle carbon is a link node repeated once or twice.
        Molecule ln = chain(6, 6, 8);
        MolAtom a = ln.getAtom(1);
        a.setMinRepetitions(1);
        a.setMaxRepetitions(2);
        a.setLinkNodeOuterAtom(0, 0);
        a.setLinkNodeOuterAtom(1, 1);
        return ln;
    }

    @Test
    void reactionComponentsAreEnumeratedTogether() {
        RxnMolecule r = new RxnMolecule();
        // Two link-node reactants with two choices each and one plain carbon product give 2 x 2 =
        // 4 reactions. The second reactant varies fastest: 33 34 43 44.
        r.addComponent(linkNodeChain(), 0);
        r.addComponent(linkNodeChain(), 0);
        r.addComponent(chain(6), 1);
        MolEnumerator e = EnumeratorFactory.createEnumerator(EnumeratorFactory.LINK_NODES, r);
        e.setLicenseEnvironment(ENV);
        StringBuilder sizes = new StringBuilder();
        while (e.hasMoreElements()) {
            RxnMolecule m = (RxnMolecule) e.nextElement();
            sizes.append(m.getReactant(0).getAtomCount()).append(m.getReactant(1).getAtomCount()).append(' ');
        }
        assertEquals("33 34 43 44 ", sizes.toString());
    }

    @Test
    void countingAndLinkNodes() throws ExpansionException {
        ExpansionCounter c = new ExpansionCounter();
        c.setMolecule(markush());
        assertEquals(BigInteger.valueOf(4), c.countExpansionsLarge());
        // Each member of R-group 2 is a single atom without variation, so each counts 1.
        BigInteger[] perMember = c.countExpansionsInRgroupMemberNodesLarge(2);
        assertArrayEquals(new BigInteger[] {BigInteger.ONE, BigInteger.ONE}, perMember);
        // R-group 0 does not exist, so counting its members throws.
        assertThrows(ExpansionException.class, () -> c.countExpansionsInRgroupMemberNodesLarge(0));

        // C-[C]{1-3}-O: the link node repeated one to three times
        Molecule ln = chain(6, 6, 8);
        MolAtom a = ln.getAtom(1);
        a.setMinRepetitions(1);
        a.setMaxRepetitions(3);
        a.setLinkNodeOuterAtom(0, 0);
        a.setLinkNodeOuterAtom(1, 1);
        c.setMolecule(ln);
        // Repetitions 1, 2 and 3 give 3 expansions.
        assertEquals(BigInteger.valueOf(3), c.countExpansionsLarge());
        MolEnumerator e = EnumeratorFactory.createEnumerator(EnumeratorFactory.LINK_NODES, ln);
        e.setLicenseEnvironment(ENV);
        StringBuilder sizes = new StringBuilder();
        while (e.hasMoreElements()) {
            Molecule m = (Molecule) e.nextElement();
            sizes.append(m.getAtomCount());
            // Every product stays an unbranched chain, with one bond fewer than atoms; the sizes
            // are 3, 4 and 5.
            assertEquals(m.getAtomCount() - 1, m.getBondCount());
        }
        assertEquals("345", sizes.toString());

        // Cl on any of the three carbons of propane (position variation), as the SMILES export asks
        Molecule pv = chain(6, 6, 6);
        MulticenterSgroup sg = new MulticenterSgroup(pv);
        for (int i = 0; i < 3; i++) {
            sg.add(pv.getAtom(i));
        }
        pv.addSgroup(sg, true);
        // The central atom is added after the sgroup is registered, and the chlorine is then
        // bonded to that central atom.
        sg.addCentralAtom();
        MolAtom cl = new MolAtom(17);
        pv.add(cl);
        pv.add(new MolBond(sg.getCentralAtom(), cl));
        c.setMolecule(pv);
        assertEquals(BigInteger.valueOf(3), c.countExpansionsLarge());
        MolEnumerator p = new EnumeratorFactory(2049).createEnumerator(pv);
        p.setLicenseEnvironment(ENV);
        StringBuilder at = new StringBuilder();
        while (p.hasMoreElements()) {
            Molecule m = (Molecule) p.nextElement();
            assertEquals(4, m.getAtomCount());
            // Products keep 3 carbons and the chlorine, with the central atom and the sgroup gone.
            assertEquals(0, m.getSgroupCount());
            // Records which atom index 3 is bonded to; the three products give 0, 1 and 2 in turn.
            at.append(m.indexOf(m.getAtom(3).getBond(0).getOtherAtom(m.getAtom(3))));
        }
        assertEquals("012", at.toString());
        // the Markush code names the substituent by its index in the input (Cl, atom 5)
        p = new EnumeratorFactory(2049).createEnumerator(pv);
        p.setLicenseEnvironment(ENV);
        p.setEnumCodeNeeded(true);
        assertEquals("P5:1", ((Molecule) p.nextElement()).getProperty("Markush code"));
    }

    @Test
    void markushEnumerationPluginGivesTheStructures() throws Exception {
        MarkushEnumerationPlugin p = new MarkushEnumerationPlugin();
        // setMolecule itself checks the licence, so setLicenseEnvironment has to come before it.
        assertThrows(LicenseException.class, () -> p.setMolecule(markush()));
        p.setLicenseEnvironment(ENV);
        p.setMolecule(markush());
        // The cap of 3 stops the plugin below the 4 possible products, and getResult returns the
        // same 3 structures.
        p.setMaxStructureCount(3);
        p.run();
        int n = 0;
        while (p.getNextStructure() != null) {
            n++;
        }
        assertEquals(3, n);
        assertEquals(3, ((Molecule[]) p.getResult("markush", 0)).length);
    }
}
