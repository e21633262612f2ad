/*
 * Tests a structure standardizer that is configured by a task string or an XML document, and a
 * reaction performer. Each test builds molecules from SMILES, runs standardize, and then checks
 * atom counts, charges, bond types and the IDs of the tasks that were applied. In a task string,
 * tasks are separated by "..", and an "@group" suffix ties a task to a group. setActiveGroup and
 * setInactiveTasks then decide which tasks run. Unknown task names, unknown XML elements and a
 * transform without ">>" must throw StandardizerException when the standardizer is constructed.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.jupiter.api.Test;

class StandardizerTest {

    /**
     * readMol fills the Molecule passed to it instead of returning a new one, so an empty molecule
     * is created first.
     */
    static Molecule smiles(String s) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    @Test
    void standardizerAppliesItsTasksInOrder() throws Exception {
        // In sodium benzoate the Na+ fragment is the smaller part. keeplargest should leave only
        // the benzoate's 9 atoms (7 C, 2 O), and neutralize should then remove its -1 charge.
        Molecule m = smiles("[Na+].[O-]C(=O)C1=CC=CC=C1");
        Standardizer st = new Standardizer("keeplargest..neutralize..aromatize");
        st.setAtomIndexQuery(true);
        // standardize works on the molecule in place and returns the same object.
        assertSame(m, st.standardize(m));
        assertEquals(9, m.getAtomCount());
        assertEquals(0, m.getFormalCharge());
        int aromatic = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            aromatic += m.getBond(i).getType() == MolBond.AROMATIC ? 1 : 0;
        }
        // Only the six ring bonds should become aromatic; the two carboxyl C-O bonds stay as they
        // are.
        assertEquals(6, aromatic);
        assertArrayEquals(new String[] {"keeplargest", "neutralize", "aromatize"}, st.getAppliedTaskIDs());
        // The sodium atom was old index 0 and was removed, so each new index i maps to old index
        // i+1. This gives 1..9 for the 9 remaining atoms.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, st.getNewToOld());
    }

    @Test
    void groupsAndInactiveTasksSelectTheTasks() throws Exception {
        // clearisotopes belongs to group "target" only. With "query" active and aromatize made
        // inactive, no task should run, and the 13C label survives.
        Standardizer st = new Standardizer("aromatize..clearisotopes@target");
        st.setActiveGroup("query");
        st.setInactiveTasks("aromatize");
        Molecule m = smiles("[13CH3]C1=CC=CC=C1");
        st.standardize(m);
        assertEquals(0, st.getAppliedTaskIDs().length);
        assertEquals(13, m.getAtom(0).getMassno());
        // The second standardizer is built from st. After it switches to "target" and clears the
        // inactive set, both tasks run and the mass number drops to 0.
        Standardizer other = Standardizer.newInstance(st);
        other.setActiveGroup("target");
        other.clearInactiveTasks();
        other.standardize(m);
        assertEquals(0, m.getAtom(0).getMassno());
        assertEquals(2, other.getAppliedTaskIDs().length);
        // An unknown task name in the string fails at construction, not at standardize.
        assertThrows(StandardizerException.class, () -> new Standardizer("aromatize..frobnicate"));
    }

    @Test
    void xmlConfigurationGivesTheTasks() throws Exception {
        // Each child of Actions is one task. A generic Action names its operation in Act, while an
        // element such as RemoveExplicitH is a task by itself, limited here to group "target".
        Standardizer st = new Standardizer("<StandardizerConfiguration><Actions>"
            + "<Action ID=\"aromatize\" Act=\"aromatize\"/>"
            + "<RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>"
            + "</Actions></StandardizerConfiguration>");
        // The explicit [H] makes 7 atoms. RemoveExplicitH only runs because "target" is active,
        // and it leaves the 6 ring carbons.
        Molecule m = smiles("[H]C1=CC=CC=C1");
        st.setActiveGroup("target");
        st.standardize(m);
        assertEquals(6, m.getAtomCount());
        assertArrayEquals(new String[] {"aromatize", "RemoveExplicitH"}, st.getAppliedTaskIDs());
        assertEquals(MolBond.AROMATIC, m.getBond(0).getType());
        assertThrows(StandardizerException.class, () -> new Standardizer("<Actions><Frob/></Actions>"));
    }

    @Test
    void transformTaskPerformsItsReactionAtEachHit() throws Exception {
        Standardizer st = new Standardizer(
            "transform:[N+:1](=[O:3])[O-:2]>>[N:1](=[O:3])=[O:2]..aromatize");
        Molecule m = smiles("[O-][N+](=O)C1=CC([N+]([O-])=O)=CC=C1");
        st.standardize(m);
        assertEquals(0, m.getFormalCharge());
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertEquals(0, m.getAtom(i).getCharge());
        }
        // 6 ring carbons, 2 N and 4 O give 12 atoms; the transform changes only bonds and charges.
        assertEquals(12, m.getAtomCount());
        assertThrows(StandardizerException.class, () -> new Standardizer("transform:CC"));
    }

    @Test
    void reactionPerformerTransformsAtTheHit() throws Exception {
        // [C:1][O:2] >> [C:1](Cl)=[O:2]
        Molecule r = smiles("[C:1][O:2]");
        Molecule p = smiles("Cl[C:1]=[O:2]");
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(r, 0);
        rxn.addComponent(p, 1);
        // setSchema must come before performReaction, which applies the schema's
        // reactant-to-product change at a given hit.
        ReactionPerformer perf = new beldetia.transform.ReactionPerformer();
        perf.setSchema(rxn);
        Molecule ethanol = smiles("CCO");
        // The hit array maps reactant atoms to target atoms: C:1 goes to ethanol atom 1 and O:2 to
        // atom 2. The added Cl makes 4 atoms, and carbon 1 ends with C-C, C-Cl and C=O: three
        // bonds, one double, no implicit H.
        assertTrue(perf.performReaction(ethanol, new int[] {1, 2}));
        assertEquals(4, ethanol.getAtomCount());
        MolAtom c = ethanol.getAtom(1);
        int dbl = 0;
        for (int i = 0; i < c.getBondCount(); i++) {
            dbl += c.getBond(i).getType() == MolBond.DOUBLE ? 1 : 0;
        }
        assertEquals(1, dbl);
        assertEquals(3, c.getBondCount());
        assertEquals(0, c.getImplicitHcount());
        // A hit with fewer entries than the reactant has atoms is refused with false.
        assertFalse(perf.performReaction(ethanol, new int[] {1}));
    }
}
