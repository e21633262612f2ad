/*
 * Restricts selection to whole fragments. Whenever a rectangle selection ends or the machine is
 * notified, any fragment with only some of its atoms selected loses its whole selection. A plain
 * button release, or shift with button 1 pressed on an atom or bond, selects a whole fragment
 * through selectFragment. Releases over an Sgroup and shift-button-1 releases use the base class
 * handling. clearSelection holds the molecule lock while it scans the selection fragments of the
 * graph union and unselects each partly selected one.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

/**
 * Selection state machine that selects whole structures.
 * 
 */
public class StructureSelectSM extends AbstractSelectSM
{
    /**
     * Creates a <code>StructureSelectSM</code> for the specified editor.
     * 
     * @param editor The host editor.
     */
    public StructureSelectSM(MolEditor editor)
    {
        super(editor);
    }

    /**
     * Creates a copy of the specified <code>StructureSelectSM</code>.
     * 
     * @param sm A sketching state machine.
     */
    public StructureSelectSM(StructureSelectSM sm)
    {
        super(sm);
    }

    /**
     * The drag starts a rectangle in the select util, and isSelecting reports true for as long as
     * that rectangle exists.
     */
    protected void beginSelection()
    {
        getSelectUtil().beginRectangleSelection();
    }

    protected int endSelection(int button)
    {
        // The base class applies the rectangle first. Partial fragments are trimmed afterwards,
        // and the method returns 1 whatever the base class returned.
        super.endSelection(button);
        clearSelection();
        return 1;
    }

    public void setNotifiy()
    {
        super.setNotifiy();
        // Trimming after base notification keeps a selection made elsewhere from covering only
        // part of a fragment.
        clearSelection();
    }

    private void clearSelection()
    {
        // The lock is held over the whole scan so that the fragment list and the selection cannot
        // change between the test and the unselect.
        synchronized (getEditor().getMol().getLock()) {
            MoleculeGraph[] frs =
                getEditor().getMol().getGraphUnion().findFrags(SelectionMolecule.class);
            SelectionMolecule[] sels = new SelectionMolecule[frs.length];
            // System.arraycopy checks element types at run time, so this copy throws
            // ArrayStoreException if findFrags returns any graph that is not a SelectionMolecule.
            System.arraycopy(frs, 0, sels, 0, frs.length);
            for (int i = 0; i < sels.length; i++) {
                if (isPartiallySelected(sels[i])) {
                    clearSelection(sels[i]);
                }
            }
        }
    }

    private void clearSelection(SelectionMolecule selMol)
    {
        MolAtom[] atoms = selMol.getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            getEditor().unselectAtom(atoms[i]);
        }
    }

    /**
     * Returns true only if the fragment has at least one selected atom and at least one unselected
     * atom. For atoms [selected, unselected, …] the loop stops at j=1 and returns true; an empty
     * or fully selected fragment gives false.
     */
    private boolean isPartiallySelected(SelectionMolecule selMol)
    {
        boolean hasSelected = false;
        boolean hasUnselected = false;
        for (int j = 0; j < selMol.getAtomCount(); j++) {
            boolean atomIsSelectd =
                getEditor().getSelectionMolecule().indexOf(selMol.getAtom(j)) != -1;
            hasSelected = hasSelected || atomIsSelectd;
            hasUnselected = hasUnselected || !atomIsSelectd;
            if (hasSelected && hasUnselected) {
                break;
            }
        }
        return hasSelected && hasUnselected;
    }

    protected boolean isSelecting()
    {
        return getSelectUtil().selRect != null;
    }

    protected void handleButtonRelease(int button)
    {
        // Shift-button-1 releases and releases over an Sgroup fall back to base handling; every
        // other release selects a fragment.
        if (isShiftButton1(button) || (getEditor().getPointedObject() instanceof SgroupPO)) {
            super.handleButtonRelease(button);
        } else {
            selectFragment();
        }
    }

    protected void buttonDownOnAtom(MolAtom atom, int button)
    {
        // Pressing button 1 with shift on an atom selects its whole fragment at once instead of
        // starting the base drag handling.
        if (isShiftButton1(button)) {
            selectFragment();
        } else {
            super.buttonDownOnAtom(atom, button);
        }

    }

    protected void buttonDownOnBond(MolBond bond, int button)
    {
        if (isShiftButton1(button)) {
            selectFragment();
        } else {
            super.buttonDownOnBond(bond, button);
        }
    }

    protected void buttonDownOnSgroup(Sgroup sg, int button, boolean preventFurtherEvent, boolean isContainer)
    {
        super.buttonDownOnSgroup(sg, button, preventFurtherEvent, isContainer);
    }

    /**
     * The empty body overrides the base class, so a double click does nothing in this mode.
     */
    protected void handleDoubleClick(int button)
    {
    }

    public Object clone()
    {
        return new StructureSelectSM(this);
    }

    // button 1 pressed together with shift
    private boolean isShiftButton1(int button)
    {
        return button == 17;
    }
}
