/*
 * Runs atom removal and branching through a headless editor built on a three-carbon chain,
 * checking how atom and bond counts change and where the new atom is placed.
 */
package beldetia.marvin.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editor module AtomActions (loaded by name by the editor): removing an atom and adding a
 * branch to an atom.
 */
class AtomActionsTest {

    private MolEditor ed;
    private Molecule mol;
    private MolAtom[] atoms;

    @BeforeEach
    void setUp() {
        ed = new MolEditor(new MolPainter(new MolPainterCommon()), (cmd, arg) -> null);
        mol = new Molecule();
        atoms = new MolAtom[3];
        for (int i = 0; i < atoms.length; i++) {
            // Gives x = 0, 1.54, 3.08 and y = 0, 0.3, 0, a slight zigzag, so the middle atom has
            // two bonds and the ends have one each.
            atoms[i] = new MolAtom(6, 1.54 * i, 0.3 * (i % 2), 0);
            mol.add(atoms[i]);
        }
        mol.add(new MolBond(atoms[0], atoms[1]));
        mol.add(new MolBond(atoms[1], atoms[2]));
        mol.setDim(2);
        ed.edit(MolEditor.SETMOL, mol);
        ed.edit(12, 0.3); // merge distance
        ed.edit(13, 0.3); // stick distance
        // single bond drawing mode, as the panel starts
        ed.setSketchMode(new BondSM(ed, BondSM.createBondMol(MolBond.SINGLE).getBond(0)), false);
    }

    @Test
    void removeAtomTakesItsBondsAlong() {
        Molecule m = ed.getMol();
        // Edit code 10 removes the atom at the given index. Removing the middle atom must also
        // remove both of its bonds, which leaves two unbonded carbons.
        ed.edit(10, m.indexOf(m.getAtom(1)));
        assertEquals(2, ed.getMol().getAtomCount());
        assertEquals(0, ed.getMol().getBondCount());
    }

    @Test
    void branchOnAChainEndContinuesTheChain() {
        Molecule m = ed.getMol();
        MolAtom end = m.getAtom(2);
        // branch reports one atom added.
        assertEquals(1, ed.branch(end));
        assertEquals(4, ed.getMol().getAtomCount());
        assertEquals(3, ed.getMol().getBondCount());
        assertEquals(2, end.getBondCount());
        // The end atom's only neighbour before branching is at ligand index 0, so the new atom is
        // at index 1. It is placed one bond length, 1.54, away.
        MolAtom added = end.getLigand(1);
        assertEquals(1.54, Math.hypot(added.getX() - end.getX(), added.getY() - end.getY()), 0.1);
    }

    @Test
    void branchOnAMiddleAtomAddsASubstituent() {
        MolAtom middle = ed.getMol().getAtom(1);
        assertEquals(1, ed.branch(middle));
        assertEquals(4, ed.getMol().getAtomCount());
        assertEquals(3, middle.getBondCount());
    }
}
