/*
 * Builds a SketchPanel with no window and loads a hand-built bent propane into it, then creates
 * single actions bound to that panel and calls their actionPerformed directly. After each call the
 * test checks the action's enabled and selected state and the editor's molecule. The enabled and
 * selected states follow the current selection, and panel.updateControls refreshes them, so the
 * select helper ends with that call. The test for groups loads its own molecule and re-reads the
 * editor afterwards.
 */
package beldetia.marvin.sketch.swing.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.atom.AtomChargeListAction;
import beldetia.marvin.sketch.swing.actions.atom.RemoveAtomAction;
import beldetia.marvin.sketch.swing.actions.bond.BondTypeAction;
import beldetia.marvin.sketch.swing.actions.group.ContractSGroupAction;
import beldetia.marvin.sketch.swing.actions.group.ExpandSGroupAction;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sketcher's actions run through their own actionPerformed on a panel, as the menus and
 * toolbars run them, and the molecule of the panel is checked after.
 */
class SketchActionsTest {

    private SketchPanel panel;
    /**
     * The panel's editor, re-read after any later setMol, so tests always look at the molecule
     * currently being edited.
     */
    private MolEditor ed;

    @BeforeEach
    void setUp() {
        assumeFalse(GraphicsEnvironment.isHeadless());
        panel = new SketchPanel();
        // propane, bent: C0 (0,0) - C1 (1.54,0.8) - C2 (3.08,0)
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[3];
        for (int i = 0; i < 3; i++) {
            // x = 1.54·i with only the middle atom raised, giving atom 1 − atom 0 differences of
            // (1.54, 0.8); the non-zero y lets the mirror test check that y is kept while x flips.
            a[i] = new MolAtom(6, 1.54 * i, i == 1 ? 0.8 : 0, 0);
            m.add(a[i]);
        }
        m.add(new MolBond(a[0], a[1]));
        m.add(new MolBond(a[1], a[2]));
        // Marks the hand-placed coordinates as two-dimensional.
        m.setDim(2);
        panel.setMol(m);
        ed = panel.getEditor();
    }

    /** Selects the given atoms (and the bonds between them) as the user does, then tells the actions. */
    private void select(int... atomIndexes) {
        Molecule m = ed.getMol();
        for (int i : atomIndexes) {
            MolAtom atom = m.getAtom(i);
            atom.setSelected(true);
            MolEditor.selectAtom(atom, ed.getSelectionDocument().getMainMoleculeGraph());
        }
        // Refreshes the actions' enabled and selected states from the new selection, which the
        // tests read right after calling select.
        panel.updateControls();
    }

    private static void perform(Action a) {
        a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, "test"));
    }

    @Test
    void bondTypeActionMakesTheSelectedBondDoubleAndShowsAsSelected() {
        BondTypeAction action = new BondTypeAction();
        // Bond order 2; the test expects the bond type to become 2.
        action.setValue(2);
        action.setSketchPanel(panel);
        assertFalse(action.isEnabled()); // nothing selected
        // Selecting atoms 0 and 1 also selects bond 0 between them, so only bond 0 becomes double
        // and bond 1 stays single.
        select(0, 1);
        assertTrue(action.isEnabled());
        // The selected bond is still single, so the double-bond action does not show as selected
        // yet.
        assertFalse(AbstractExtendedAction.isSelected(action));
        perform(action);
        assertEquals(2, ed.getMol().getBond(0).getType());
        assertEquals(1, ed.getMol().getBond(1).getType());
        // The selected state is only checked after the controls have been refreshed from the
        // changed bond.
        panel.updateControls();
        assertTrue(AbstractExtendedAction.isSelected(action));
    }

    @Test
    void chargeListActionItemsSetTheChargeOfTheSelectedAtom() {
        AtomChargeListAction list = new AtomChargeListAction(panel);
        select(1);
        assertTrue(list.isEnabled());
        Action[] items = list.getMenuItems();
        Action plusOne = null;
        for (Action item : items) {
            // Items are picked out by their display name.
            if ("+1".equals(item.getValue(Action.NAME))) {
                plusOne = item;
            }
        }
        assertNotNull(plusOne);
        perform(plusOne);
        assertEquals(1, ed.getMol().getAtom(1).getCharge());
        // the items made again for the same atom show the new charge as the selected one
        for (Action item : list.getMenuItems()) {
            // Checks every item, not just one: only the +1 item is selected and all others are
            // not.
            assertEquals("+1".equals(item.getValue(Action.NAME)), AbstractExtendedAction.isSelected(item));
        }
    }

    @Test
    void popupInstancesActOnTheAtomUnderThePointer() {
        MolAtom end = ed.getMol().getAtom(0);
        // Binding the atom in the context makes the local instances act on atom 0 even though
        // nothing is selected.
        SimpleContext ctx = new SimpleContext();
        ctx.bind(MolAtom.class, end);
        ctx.bind(MSelectionDocument.class, ed.getSelectionDocument());
        Action charges = new AtomChargeListAction(panel).createLocalInstance(ctx);
        for (Action item : ((DynamicMenuProvider) charges).getMenuItems()) {
            if ("-1".equals(item.getValue(Action.NAME))) {
                perform(item);
            }
        }
        assertEquals(-1, end.getCharge());
        // Removing the end carbon leaves 2 of the 3 atoms.
        perform(new RemoveAtomAction(panel).createLocalInstance(ctx));
        assertEquals(2, ed.getMol().getAtomCount());
        assertFalse(ed.getMol().contains(end));
    }

    @Test
    void mirrorHorizontallyMirrorsTheStructureToAVerticalAxis() {
        MirrorHorizontallyAction action = new MirrorHorizontallyAction(panel);
        // Enabled with nothing selected, and the mirror then applies to the whole structure.
        assertTrue(action.isEnabled());
        double y0 = ed.getMol().getAtom(1).getY() - ed.getMol().getAtom(0).getY();
        double x0 = ed.getMol().getAtom(1).getX() - ed.getMol().getAtom(0).getX();
        perform(action);
        Molecule m = ed.getMol();
        // The x difference flips from 1.54 to −1.54 while the y difference stays 0.8.
        assertEquals(-x0, m.getAtom(1).getX() - m.getAtom(0).getX(), 1e-6);
        assertEquals(y0, m.getAtom(1).getY() - m.getAtom(0).getY(), 1e-6);
    }

    @Test
    void deleteActionRemovesTheSelectionAndIsDisabledWithout() {
        DeleteAction action = new DeleteAction(panel);
        assertFalse(action.isEnabled());
        // Selecting the end carbon and deleting it also removes its single bond, leaving 2 atoms
        // and 1 bond, and the empty selection disables the action again.
        select(2);
        assertTrue(action.isEnabled());
        perform(action);
        assertEquals(2, ed.getMol().getAtomCount());
        assertEquals(1, ed.getMol().getBondCount());
        assertFalse(action.isEnabled());
    }

    @Test
    void eraseModeActionSwitchesToTheEraserOrDeletesTheSelection() {
        EraseModeAction action = new EraseModeAction(panel);
        // With nothing selected, the action switches the editor to the eraser mode and shows as
        // selected.
        perform(action);
        assertTrue(ed.getSketchMode() instanceof RubberSM);
        assertTrue(AbstractExtendedAction.isSelected(action));
        panel.pressButton(false); // back to selecting
        assertFalse(AbstractExtendedAction.isSelected(action));
        select(0);
        // With a selection present, the same action deletes the selected atom instead and does not
        // switch to the eraser.
        perform(action);
        assertEquals(2, ed.getMol().getAtomCount());
        assertFalse(ed.getSketchMode() instanceof RubberSM);
    }

    @Test
    void expandAndContractActionsWorkOnAllGroupsWhenNothingIsSelected() {
        // acetic acid with an expanded COOH superatom group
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
        // A superatom group over the carboxyl atoms c1, o2 and o3, labelled COOH; c0 stays outside
        // the group.
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("COOH");
        for (MolAtom a : new MolAtom[] {c1, o2, o3}) {
            m.setSgroupParent(a, sg, true);
        }
        // c1 is the group atom bonded to c0, the outside atom.
        c1.setAttach(1);
        panel.setMol(m);
        ed = panel.getEditor();
        ContractSGroupAction contract = new ContractSGroupAction(panel);
        ExpandSGroupAction expand = new ExpandSGroupAction(panel);
        // the panel shows loaded groups contracted
        assertEquals(2, ed.getMol().getAtomCount());
        assertFalse(contract.isEnabled());
        assertTrue(expand.isEnabled());
        // Nothing is selected, so expand and contract act on every group; after expanding, the
        // enabled states of the two actions swap.
        perform(expand);
        assertEquals(4, ed.getMol().getAtomCount());
        assertTrue(contract.isEnabled());
        assertFalse(expand.isEnabled());
        perform(contract);
        assertEquals(2, ed.getMol().getAtomCount());
    }

    @Test
    void zoomToolSetsTheScaleAndFollowsIt() {
        JComboBox<?> box = (JComboBox<?>) new ZoomTool(panel).getTool();
        box.setSelectedItem("200%");
        // The combo box reads 200% as twice the default scale.
        assertEquals(2 * SketchPanel.DEFAULT_SCALE, panel.getScale(), 1e-9);
        // Spaces around the number and the percent sign are accepted.
        box.setSelectedItem(" 50 %"); // typed in
        assertEquals(0.5 * SketchPanel.DEFAULT_SCALE, panel.getScale(), 1e-9);
        box.setSelectedItem("big");
        // Text that is not a percentage leaves the scale unchanged.
        assertEquals(0.5 * SketchPanel.DEFAULT_SCALE, panel.getScale(), 1e-9);
        panel.setScale(3 * SketchPanel.DEFAULT_SCALE);
        // The box follows scale changes made elsewhere on the panel and shows them as a
        // percentage.
        assertEquals("300%", box.getSelectedItem());
    }
}
