/*
 * Reads two molecules from SMILES and checks the ring, rotatable-bond, aromatic-atom and
 * stereo-centre results of TopologyAnalyser.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class TopologyAnalyserTest {

    @Test
    void ringsAndRotatableBondsOfPhenylcyclohexylEthanol() throws Exception {
        Molecule m = new Molecule();
        // atoms: O0 C1 C2 c3..c8 (benzene) ; then cyclohexyl C9..C14 on C2
        new SmilesImport().readMol("OCC(c1ccccc1)C1CCCCC1", m);
        // Aromatization runs before setMolecule, so the benzene ring is counted as aromatic.
        m.aromatize();
        TopologyAnalyser ta = new TopologyAnalyser();
        ta.setMolecule(m);
        assertEquals(1, ta.aromaticRings().length);
        assertEquals(6, ta.aromaticRings()[0].length);
        assertEquals(1, ta.aliphaticRings().length);
        // Bond indices are looked up from atom pairs rather than assumed from the SMILES order.
        int cc = m.indexOf(m.getAtom(1).getBondTo(m.getAtom(2)));
        int oc = m.indexOf(m.getAtom(0).getBondTo(m.getAtom(1)));
        int ring = m.indexOf(m.getAtom(3).getBondTo(m.getAtom(4)));
        assertTrue(ta.isRotatableBond(cc));
        assertFalse(ta.isRotatableBond(oc), "terminal heavy atom");
        // A benzene ring bond is not rotatable, although both of its atoms have other heavy
        // neighbours.
        assertFalse(ta.isRotatableBond(ring));
        assertTrue(ta.isRingBond(ring));
        assertTrue(ta.isAromaticAtom(3) && ta.isBarredAtom(3));
        assertFalse(ta.isAromaticAtom(9) || ta.isBarredAtom(9));
    }

    @Test
    void stereoCentreWithExplicitHydrogenIsFound() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("[H]C(F)(Cl)Br", m);
        TopologyAnalyser ta = new TopologyAnalyser();
        ta.setMolecule(m);
        // Atom 1 is the carbon; with the hydrogen written at index 0, its four neighbours H, F, Cl
        // and Br all differ.
        assertArrayEquals(new int[] {1}, ta.chiralCenters());
    }
}
