/*
 * Each test starts from an empty editor and drives it through pointer moves, presses, drags and
 * releases the way the panel would, then checks the molecule's atoms and bonds. The helpers set
 * the pointer position before every command because the editor reads it from state. Sketch modes
 * decide what a gesture does: bond, chain, template, eraser or selection. Undo, redo, index-based
 * property edits, group contraction and R-group replacement are then checked against the resulting
 * counts. The callback records every event name so tests can check what the editor reported.
 */
package beldetia.marvin.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the editor headless the way the sketch panel does: pointer positions, button presses,
 * drags and releases through {@link MolEditor#command}.
 */
class MolEditorEditingTest {
    /**
     * Left button mask, passed with press, drag and release so the editor sees the primary button
     * held down.
     */
    private static final int B1 = InputEvent.BUTTON1_MASK;

    private MolEditor ed;
    /**
     * Collects, in order, each command name the editor sends to its callback.
     */
    private final List<String> events = new ArrayList<String>();

    @BeforeEach
    void setUp() {
        ed = new MolEditor(new MolPainter(new MolPainterCommon()), (cmd, arg) -> {
            events.add(cmd);
            return null;
        });
        ed.edit(MolEditor.SETMOL, new Molecule());
        ed.edit(12, 0.3); // merge distance
        ed.edit(13, 0.3); // stick distance
    }

    private void move(double x, double y) {
        // The pointer position must be set before each command, because the command itself carries
        // only the button state.
        ed.setPointerPos(new DPoint3(x, y, 0));
        ed.command(MolEditor.POINTERMOVE, 0);
    }

    private void press() {
        ed.command(MolEditor.BUTTONDOWN, B1);
    }

    private void drag(double x, double y) {
        ed.setPointerPos(new DPoint3(x, y, 0));
        ed.command(MolEditor.POINTERDRAG, B1);
    }

    private void release() {
        ed.command(MolEditor.BUTTONUP, B1);
    }

    private void dragLine(double x0, double y0, double x1, double y1) {
        move(x0, y0);
        press();
        // Four equal steps with the last one on the end point, for example 0 to 1.54 drags through
        // 0.385, 0.77, 1.155 and 1.54.
        for (int i = 1; i <= 4; ++i) {
            drag(x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        release();
    }

    private void bondMode(int flags) {
        ed.setSketchMode(new BondSM(ed, BondSM.createBondMol(flags).getBond(0)), false);
    }

    @Test
    void dragDrawsBondAndSecondDragStartsOnTheAtom() {
        bondMode(MolBond.SINGLE);
        dragLine(0, 0, 1.54, 0);
        Molecule m = ed.getMol();
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        // a double bond drawn from the end atom joins to it
        bondMode(2);
        MolAtom end = m.getAtom(1);
        DPoint3 p = end.getLocation();
        // Starting the drag on the existing atom reuses it instead of creating a new one, which
        // gives three atoms, not four.
        dragLine(p.x, p.y, p.x + 0.77, p.y + 1.33);
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertEquals(2, end.getBondCount());
        assertEquals(2, m.getBond(1).getType());
        assertTrue(events.contains("fireMolPropertyChange"));
    }

    @Test
    void clickOnAtomAddsBondAndClickOnBondChangesType() {
        bondMode(MolBond.SINGLE);
        move(0, 0);
        press();
        release();
        Molecule m = ed.getMol();
        // A click on empty space in single bond mode creates one whole bond, that is two atoms.
        assertEquals(2, m.getBondCount() + 1);
        MolAtom a = m.getAtom(1);
        move(a.getX(), a.getY());
        press();
        release();
        assertEquals(3, m.getAtomCount());
        assertEquals(2, a.getBondCount());
        // triple bond mode, click the middle of the first bond
        bondMode(3);
        MolBond b = m.getBond(0);
        // The midpoint of the bond lies away from both atoms, so the click hits the bond and
        // changes its type instead of drawing a new bond.
        move((b.getAtom1().getX() + b.getAtom2().getX()) / 2, (b.getAtom1().getY() + b.getAtom2().getY()) / 2);
        press();
        release();
        assertEquals(3, b.getType());
    }

    @Test
    void undoAndRedoStepThroughEdits() {
        bondMode(MolBond.SINGLE);
        // The history is cleared and the empty molecule is recorded, so undo stops at the empty
        // state and a third undo returns false.
        ed.clearHistory();
        ed.historize();
        dragLine(0, 0, 1.54, 0);
        dragLine(5, 0, 6.54, 0);
        assertEquals(4, ed.getMol().getAtomCount());
        assertTrue(ed.undo());
        assertEquals(2, ed.getMol().getAtomCount());
        assertTrue(ed.undo());
        assertEquals(0, ed.getMol().getAtomCount());
        assertFalse(ed.undo());
        assertTrue(ed.redo());
        assertEquals(2, ed.getMol().getAtomCount());
        // a new edit drops the redo steps
        dragLine(0, 5, 1.54, 5);
        // The drag after the redo is a new edit, so the redo step that was left is dropped.
        assertFalse(ed.isRedoEnabled());
        assertEquals(4, ed.getMol().getAtomCount());
    }

    @Test
    void dragInChainModeLaysZigzagChain() {
        ed.setSketchMode(new ChainSM(ed), false);
        // Four STEP lengths of drag give four bonds. ChainSM lays them as a zigzag of C–C bonds,
        // not in a straight line.
        dragLine(0, 0, 4 * ChainSM.STEP, 0);
        Molecule m = ed.getMol();
        assertEquals(5, m.getAtomCount());
        assertEquals(4, m.getBondCount());
        assertTrue(ChainSM.isChain(m));
        // every bond is a C-C bond of 1.54
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            assertEquals(1.54, b.getAtom1().getLocation().distance(b.getAtom2().getLocation()), 1e-3);
        }
    }

    private static Molecule benzene() {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[6];
        for (int i = 0; i < 6; ++i) {
            double t = Math.PI / 3 * i;
            // On a regular hexagon the side equals the radius, so every ring bond is 1.54. i % 2
            // makes the bonds alternate double and single, starting with a double bond.
            a[i] = new MolAtom(6, 1.54 * Math.cos(t), 1.54 * Math.sin(t), 0);
            m.add(a[i]);
        }
        for (int i = 0; i < 6; ++i) {
            m.add(new MolBond(a[i], a[(i + 1) % 6], i % 2 == 0 ? 2 : 1));
        }
        return m;
    }

    @Test
    void ringTemplateIsPlacedAndJoinedToAnAtom() {
        // A template molecule gives a MoleculeSM, which places a copy of the template wherever it
        // is clicked.
        SketchMode sm = ed.createSM(benzene(), false, null);
        assertTrue(sm instanceof MoleculeSM);
        ed.setSketchMode(sm, false);
        move(10, 10);
        press();
        release();
        Molecule m = ed.getMol();
        assertEquals(6, m.getAtomCount());
        assertEquals(6, m.getBondCount());
        // an atom put on a ring atom replaces it and keeps its bonds
        ed.setSketchMode(ed.createSM(new Molecule(null, new MolAtom(7)), false, null), false);
        MolAtom target = m.getAtom(0);
        move(target.getX(), target.getY());
        press();
        release();
        assertEquals(6, m.getAtomCount());
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); ++i) {
            if (m.getAtom(i).getAtno() == 7) {
                assertEquals(2, m.getAtom(i).getBondCount());
                ++n;
            }
        }
        assertEquals(1, n);
    }

    @Test
    void eraserRemovesPointedBondAndSelectionDeleteEmpties() {
        bondMode(MolBond.SINGLE);
        dragLine(0, 0, 1.54, 0);
        dragLine(1.54, 0, 2.31, 1.33);
        Molecule m = ed.getMol();
        assertEquals(3, m.getAtomCount());
        ed.setSketchMode(new RubberSM(ed), false);
        MolBond b = m.getBond(0);
        // (0.77, 0) is the midpoint of the first bond, so the eraser hits the bond rather than
        // either atom.
        move(0.77, 0);
        press();
        release();
        assertFalse(m.contains(b));
        assertEquals(2, m.getAtomCount()); // the lone end went with the bond
        ed.edit(MolEditor.SELECTALL);
        ed.edit(MolEditor.DELSEL);
        assertTrue(ed.getMol().isEmpty());
        assertTrue(ed.undo());
        assertEquals(2, ed.getMol().getAtomCount());
    }

    @Test
    void atomAndBondPropertiesAreSetByIndex() {
        bondMode(MolBond.SINGLE);
        dragLine(0, 0, 1.54, 0);
        Molecule m = ed.getMol();
        assertTrue(ed.abEdit(22, 0, 1));  // charge
        assertTrue(ed.abEdit(21, 0, 13)); // isotope
        assertTrue(ed.abEdit(26, 1, 5));  // atom map
        assertTrue(ed.abEdit(42, 0, 2));  // bond type
        assertEquals(1, m.getAtom(0).getCharge());
        assertEquals(13, m.getAtom(0).getMassno());
        assertEquals(5, m.getAtom(1).getAtomMap());
        assertEquals(2, m.getBond(0).getType());
        // Undo reverses only the last edit, the bond type change, so the charge set earlier stays
        // at 1.
        assertTrue(ed.undo());
        Molecule back = ed.getMol();
        assertEquals(1, back.getBond(0).getType());
        assertEquals(1, back.getAtom(0).getCharge());
    }

    @Test
    void superatomGroupContractsAndExpandsThroughTheEditor() {
        Molecule m = new Molecule();
        MolAtom c0 = new MolAtom(6, 0, 0, 0);
        MolAtom c1 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o2 = new MolAtom(8, 2.31, 1.33, 0);
        MolAtom o3 = new MolAtom(8, 2.31, -1.33, 0);
        for (MolAtom a : new MolAtom[] {c0, c1, o2, o3}) {
            m.add(a);
        }
        m.add(new MolBond(c0, c1));
        m.add(new MolBond(c1, o2, MolBond.DOUBLE));
        m.add(new MolBond(c1, o3));
        // c1, o2 and o3 go into the COOH group while c0 stays outside, and setAttach marks c1 as
        // the group's attachment atom.
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("COOH");
        for (MolAtom a : new MolAtom[] {c1, o2, o3}) {
            m.setSgroupParent(a, sg, true);
        }
        c1.setAttach(1);
        ed.edit(MolEditor.SETMOL, m);
        Molecule em = ed.getMol();
        // The editor is addressed by indexes into the graph union, so c1's index is looked up
        // there.
        int ic1 = em.getGraphUnion().indexOf(c1);
        assertTrue(ed.edit(MolEditor.SGROUP_CONTRACT, ic1));
        assertEquals(2, em.getAtomCount());
        // After contraction the group is a single atom at index 1, and contracting it again
        // reports no change.
        assertFalse(ed.edit(MolEditor.SGROUP_CONTRACT, 1), "already contracted");
        assertTrue(ed.edit(MolEditor.SGROUP_EXPAND, 1));
        assertEquals(4, em.getAtomCount());
        assertTrue(ed.edit(MolEditor.GROUP_CONTRACT_ALL));
        assertEquals(2, em.getAtomCount());
        assertTrue(ed.edit(MolEditor.GROUP_UNGROUP_ALL));
        assertEquals(4, em.getAtomCount());
        // Ungrouping expands the atoms and also removes the group itself.
        assertEquals(0, em.getSgroupCount());
    }

    @Test
    void branchAddsAtomInFreeDirectionAndSelectionBecomesRgroup() {
        bondMode(MolBond.SINGLE);
        dragLine(0, 0, 1.54, 0);
        Molecule m = ed.getMol();
        MolAtom a = m.getAtom(1);
        assertTrue(ed.edit(MolEditor.BRANCH, 1));
        assertEquals(3, m.getAtomCount());
        assertEquals(2, a.getBondCount());
        MolAtom n = a.getBond(1).getOtherAtom(a);
        assertEquals(1.54, a.getLocation().distance(n.getLocation()), 0.05);
        // a fragment with a selected atom is replaced by one R1 atom; the other stays
        dragLine(6, 0, 7.54, 0);
        MolAtom other = m.getAtom(m.getAtomCount() - 1);
        MolEditor.selectAtom(other, ed.getSelectionMolecule());
        // Edit code 14 replaces the fragment that holds the selected atom with a single R1 atom.
        // That leaves the three-atom branched fragment plus one R-group atom, and the R-group atom
        // is last, at index 3.
        assertTrue(ed.edit(14, "R1"));
        Molecule r = ed.getMol();
        assertEquals(4, r.getAtomCount());
        MolAtom ra = r.getAtom(3);
        assertEquals(MolAtom.RGROUP, ra.getAtno());
        assertEquals(1, ra.getRgroup());
    }

    @Test
    void rectangleSelectionKeepsOnlyWholeStructures() {
        bondMode(MolBond.SINGLE);
        dragLine(0, 0, 1.54, 0);
        dragLine(5, 0, 6.54, 0);
        ed.setSketchMode(new StructureSelectSM(ed), false);
        // covers the whole first bond and half of the second one
        dragLine(-1, -1, 5.5, 1);
        assertEquals(2, ed.getSelectionMolecule().getAtomCount());
        assertEquals(1, ed.getSelectionMolecule().getBondCount());
        ed.edit(MolEditor.DELSEL);
        assertEquals(2, ed.getMol().getAtomCount());
        // Only the second bond remains, so its atom at x = 5 is now atom 0.
        assertEquals(5, ed.getMol().getAtom(0).getX(), 1e-6);
    }

    @Test
    void atomChosenForASelectionBondsEachNeighbourOnce() {
        ed.edit(MolEditor.SETMOL, benzene());
        Molecule m = ed.getMol();
        MolAtom between = m.getAtom(1);
        // atoms 1,3 of the ring: the atom between them is bonded to both
        MolEditor.selectAtom(m.getAtom(0), ed.getSelectionMolecule());
        MolEditor.selectAtom(m.getAtom(2), ed.getSelectionMolecule());
        assertTrue(ed.setSketchMode(ed.createSM(new Molecule(null, new MolAtom(7)), false, null), true));
        Molecule r = ed.getMol();
        // The two selected atoms become one nitrogen, leaving 6 − 2 + 1 = 5 atoms. The four bonds
        // touching atoms 0 or 2 go, leaving bonds 3–4 and 4–5, and N gains one bond each to atoms
        // 1, 3 and 5, which makes 5 bonds. Atom 1 keeps only its bond to N.
        assertEquals(5, r.getAtomCount());
        assertEquals(5, r.getBondCount());
        assertEquals(1, between.getBondCount());
    }
}
