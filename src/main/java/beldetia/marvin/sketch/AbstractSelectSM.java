/*
 * Turns presses, drags and releases into selection changes in the editor. buttonDown branches on
 * the pointed object: an atom, a bond or an S-group selects atoms at once, while empty space
 * starts a rectangle held by a SelectUtil that is created on first use. While that rectangle is
 * active, drags and the release go to the SelectUtil. Otherwise a drag moves or rotates the
 * current fragment, and the release goes to the handleButtonRelease hook. Each completed selection
 * change ends with invokeSelectionChangedEvent.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;

/**
 * Base of the selection modes. A press on an atom, bond or S-group selects it (Shift adds to the
 * selection), a press on empty space starts a rectangle selection.
 */
public abstract class AbstractSelectSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization; read it only through getSelectUtil, which
     * creates it again when needed.
     */
    private transient SelectUtil selectUtil = new SelectUtil(this);

    public AbstractSelectSM(MolEditor editor) {
        super(editor);
    }

    public AbstractSelectSM(AbstractSelectSM sm) {
        super(sm);
    }

    protected AbstractSelectSM() {
    }

    @Override
    public SelectUtil getSelectUtil() {
        if (selectUtil == null) {
            selectUtil = new SelectUtil(this);
        }
        return selectUtil;
    }

    @Override
    public boolean isSelector() {
        return true;
    }

    @Override
    public boolean isFloatingObjectPainted() {
        return false;
    }

    @Override
    public boolean isTemporaryObjectPaintingNeeded() {
        // True only while a rectangle exists; reset sets it back to null, which stops the
        // temporary painting.
        return getSelectUtil().selRect != null;
    }

    @Override
    public void paintTemporaryObject(Graphics2D g) {
        getSelectUtil().paint(g);
    }

    @Override
    public int buttonDown(boolean upKind, int modifiers) {
        MolEditor mdt = getEditor();
        PointedObject po = mdt.getPointedObject();
        // Atoms are checked before bonds and bonds before S-groups; anything else counts as empty
        // space.
        if (po instanceof AtomPO) {
            buttonDownOnAtom(((AtomPO) po).getAtom(), modifiers);
        } else if (po instanceof BondPO) {
            buttonDownOnBond(((BondPO) po).getBond(), modifiers);
        } else if (po instanceof SgroupPO) {
            buttonDownOnSgroup(((SgroupPO) po).getSgroup(), modifiers, false, false);
        } else {
            // Without Shift the old selection is cleared, so the rectangle replaces it; with Shift
            // the rectangle adds to it.
            if ((modifiers & InputEvent.SHIFT_MASK) == 0) {
                mdt.unselect();
            }
            beginSelection();
        }
        // Returns 1 in every branch.
        return 1;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        // An active rectangle takes priority; only without one does the drag move or rotate the
        // current fragment.
        if (isSelecting()) {
            getSelectUtil().dragRS();
            return true;
        }
        return getEditor().moveOrRotateCurfrag(true, modifiers);
    }

    @Override
    public int buttonUp(int modifiers, boolean bDrag) {
        // A release that ends a rectangle skips handleButtonRelease.
        if (isSelecting()) {
            return endSelection(modifiers);
        }
        handleButtonRelease(modifiers);
        return 1;
    }

    @Override
    public void reset() {
        getSelectUtil().selRect = null;
    }

    /** Starts the selection on a press over empty space. */
    protected void beginSelection() {
        getSelectUtil().beginRectangleSelection();
    }

    /** Ends the rectangle selection; returns 1. */
    protected int endSelection(int button) {
        getSelectUtil().endRS();
        getEditor().invokeSelectionChangedEvent();
        return 1;
    }

    protected boolean isSelecting() {
        return getSelectUtil().isSelecting();
    }

    /** Release after a press on an object. */
    protected void handleButtonRelease(int button) {
    }

    /** Double click; selects the fragment of the pointed object in the base class. */
    protected void handleDoubleClick(int button) {
        selectFragment();
    }

    /**
     * The argument is a modifier mask; only the Shift bit decides whether the selection is kept.
     */
    private boolean keepSelection(int button) {
        return (button & InputEvent.SHIFT_MASK) != 0;
    }

    protected void buttonDownOnAtom(MolAtom atom, int button) {
        if (!keepSelection(button)) {
            getEditor().unselect();
        }
        select(atom);
        getEditor().invokeSelectionChangedEvent();
    }

    protected void buttonDownOnBond(MolBond bond, int button) {
        if (!keepSelection(button)) {
            getEditor().unselect();
        }
        // A bond is selected through its two end atoms, not as a bond.
        select(bond.getAtom1());
        select(bond.getAtom2());
        getEditor().invokeSelectionChangedEvent();
    }

    /**
     * Selects the atoms of the S-group.
     * @param preventFurtherEvent not used here
     * @param isContainer not used here
     */
    protected void buttonDownOnSgroup(Sgroup sg, int button, boolean preventFurtherEvent,
                                      boolean isContainer) {
        if (!keepSelection(button)) {
            getEditor().unselect();
        }
        // Each atom of the S-group is added; an S-group with no atoms only clears the selection
        // (unless Shift is held) and fires the event.
        for (int i = 0; i < sg.getAtomCount(); ++i) {
            select(sg.getAtom(i));
        }
        getEditor().invokeSelectionChangedEvent();
    }

    /**
     * Adds the atom to the editor's selection molecule and sets its own flag, so the two stay in
     * step.
     */
    private void select(MolAtom a) {
        MolEditor.selectAtom(a, getEditor().getSelectionMolecule());
        a.setSelected(true);
    }

    /** Selects the whole fragment of the pointed atom or bond. */
    protected void selectFragment() {
        PointedObject po = getEditor().getPointedObject();
        // A bond starts the search from its first atom; any other pointed object selects nothing.
        MolAtom start = po instanceof AtomPO ? ((AtomPO) po).getAtom()
                : po instanceof BondPO ? ((BondPO) po).getBond().getAtom1() : null;
        if (start == null) {
            return;
        }
        Molecule mol = getEditor().getMol();
        MoleculeGraph union = mol.getGraphUnion();
        java.util.ArrayDeque<MolAtom> todo = new java.util.ArrayDeque<MolAtom>();
        // Atoms are marked when queued, so each is queued once, even in rings.
        java.util.HashSet<MolAtom> seen = new java.util.HashSet<MolAtom>();
        todo.add(start);
        seen.add(start);
        while (!todo.isEmpty()) {
            MolAtom a = todo.poll();
            select(a);
            for (int i = 0; i < a.getBondCount(); ++i) {
                MolAtom o = a.getBond(i).getOtherAtom(a);
                // Only neighbours in the graph union are followed. Example: for a chain C1-C2-C3
                // pressed at C2, the queue is C2, then C1 and C3; each is selected once.
                if (union.contains(o) && seen.add(o)) {
                    todo.add(o);
                }
            }
        }
        // One event for the whole fragment, not one per atom.
        getEditor().invokeSelectionChangedEvent();
    }

    @Override
    public boolean canPointToAtomPair() {
        // Selection modes do not take an atom pair as the pointed object.
        return false;
    }

    /** The selection molecule of the editor. */
    protected SelectionMolecule getSelection() {
        return getEditor().getSelectionMolecule();
    }
}
