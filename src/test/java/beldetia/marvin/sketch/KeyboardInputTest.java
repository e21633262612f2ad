package beldetia.marvin.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Key-in of elements, groups, bonds and rings, and the delete key, without a display. */
class KeyboardInputTest {

    private MolEditor ed;
    private KeyboardInput in;

    @BeforeEach
    void setUp() {
        ed = new MolEditor(new MolPainter(new MolPainterCommon()), (cmd, arg) -> null);
        ed.edit(MolEditor.SETMOL, new Molecule());
        in = new KeyboardInput(ed);
    }

    @Test
    void namesAreTakenOnceTheyAreUnique() {
        // "C" is also the start of Cl, Ca...: it waits
        in.add('c', null);
        // While the key-in is ambiguous no sketch mode is given.
        assertNull(in.getSketchMode());
        assertEquals("c", in.getKeyinString());
        assertTrue(in.isUnfinishedButCompletionPossible());
        in.add('l', null);
        SketchMode m = in.getSketchMode();
        assertTrue(m instanceof AtomSM);
        assertEquals(17, m.getMol().getAtom(0).getAtno());
        // The key-in string is cleared once a name is taken.
        assertEquals("", in.getKeyinString());

        // a group name wins when it is the only completion: "Ph" after "P"
        Molecule ph = new Molecule();
        MolAtom a = new MolAtom(6);
        ph.add(a);
        MolAtom b = new MolAtom(6, 1.54, 0, 0);
        ph.add(b);
        ph.add(new MolBond(a, b));
        in.setAbbreviations(Collections.singletonMap("Ph", ph));
        in.add('P', null);
        // "P" is itself an element and also the start of "Ph", so it waits too.
        assertNull(in.getSketchMode());
        in.add('h', null);
        m = in.getSketchMode();
        assertEquals(2, m.getMol().getAtomCount());

        // Enter takes an exact name that is also a start of others; a key that fits no name drops the key-in
        in.add('N', null);
        // enter returns true when the pending key-in is an exact name.
        assertTrue(in.enter());
        assertEquals(7, in.getSketchMode().getMol().getAtom(0).getAtno());
        in.add('Q', null);
        // "Q" fits no name, so the key-in is dropped, and enter then has nothing to take.
        assertEquals("", in.getKeyinString());
        assertFalse(in.enter());
    }

    @Test
    void exactNameIsTakenWhenTheNextKeyContinuesNoName() {
        // "C" waits for Cl, Ca...; "q" continues no name, so carbon is taken
        in.add('C', null);
        in.add('q', null);
        SketchMode m = in.getSketchMode();
        assertTrue(m instanceof AtomSM);
        assertEquals(6, m.getMol().getAtom(0).getAtno());
    }

    @Test
    void digitsGiveBondsAndRings() {
        // A digit gives a bond of that order, here 2 for a double bond.
        in.add('2', null);
        SketchMode m = in.getSketchMode();
        assertTrue(m instanceof BondSM);
        assertEquals(2, m.getMol().getBond(0).getType());
        // A larger digit selects a ring template of that size, with bonds of 1.54.
        in.add('6', null);
        assertEquals(6, in.getTemplateNumber());
        Molecule ring = in.getSketchMode().getMol();
        assertEquals(6, ring.getAtomCount());
        assertEquals(6, ring.getBondCount());
        MolBond b = ring.getBond(0);
        assertEquals(1.54, b.getAtom1().getLocation().distance(b.getAtom2().getLocation()), 1e-9);
    }

    @Test
    void deleteRemovesTheSelectionOrGivesTheEraser() {
        in.add('\u007f', null);
        assertTrue(in.getSketchMode() instanceof RubberSM);
        Molecule m = new Molecule();
        m.add(new MolAtom(8));
        ed.edit(MolEditor.SETMOL, m);
        ed.setSketchMode(new StructureSelectSM(ed), false);
        ed.edit(MolEditor.SELECTALL);
        in.add('\u007f', null);
        // With a selection, DEL deletes it and sets no sketch mode.
        assertNull(in.getSketchMode());
        assertEquals(0, ed.getMol().getAtomCount());
    }
}
