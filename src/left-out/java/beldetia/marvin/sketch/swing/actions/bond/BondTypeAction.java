/*
 * Applies one bond type or style, chosen from the fixed VALUES list through setValue, to every
 * bond of the document's molecule. setBondFlag rewrites the low ten bits and bit 30 of a bond's
 * flags, optionally keeping the stereo search bit. setBondFlagForAll does this for all bonds as a
 * single history step. isSelected reads the bits back and picks its test by the value's index in
 * VALUES, and the editor's isAllowed verdict on a sample molecule built from the value gates
 * enabling, the menu and the popup.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

import javax.swing.Action;

public class BondTypeAction extends AbstractSelectionToggleAction implements PopupActionProvider, DynamicMenuProvider, 
        ActionStub.EnumeratedAction<Integer> {
    /**
     * Order matters: isSelected switches on the index of type in this array, so inserting or
     * reordering entries changes which test each value gets.
     */
    private static final Integer[] VALUES = new Integer[] {0, 1, 2,
        3, 4, 5, 6,
        7, 9, 17, 33,
        49, 194, 450, 1073741825};

    private Molecule   mol;
    private int        type;

    public BondTypeAction() {
        super(true);
    }

    @Override
    public Integer[] getValues() {
        // Returns a copy, so callers cannot change the order that isSelected depends on.
        return VALUES.clone();
    }
    
    public void setValue(Integer value) {
        type = value;
        mol  = BondSM.createBondMol(type);
    }

    @Override public Action createLocalInstance(Context context) {
        MSelectionDocument sketch = context.lookup(MSelectionDocument.class);
        return sketch == null || !isAllowed() ? null : createLocalInstance(sketch.getMainMoleculeGraph());
    }

    @Override
    public Action[] getMenuItems() {
        return isAllowed() ? new Action[] {this} : new Action[0];
    }

    /** Sets the given flags on every bond of the molecule with history
     *  recording turned off, then restores the historizeEnabled
     *  property and historizes the result once.
     */
    protected void setBondFlagForAll(MoleculeGraph mol, int flags, boolean keepStereoSearch) {
        boolean historize = getEditor().setHistorizeEnabled(false);
        try {
            for (int i=0; i<mol.getBondCount(); i++) {
                MolBond bond = mol.getBond(i);
                setBondFlag(bond, flags, keepStereoSearch);
            }
        } finally {
            getEditor().setHistorizeEnabled(historize);
            getEditor().historize();
        }
    }

    protected void setBondFlag(MolBond bond, int flag, boolean keepStereoSearch) {
        int flags = bond.getFlags();
        // clears the lowest ten bits and bit 30 before setting the new flags
        flags &= 0xbffffc00;
        // For example, 1073741825 (0x40000001) sets bit 30 and the value 1, and 194 sets 192 in
        // the style bits plus 2.
        flags |= flag;
        // 0x200 lies inside the cleared range, so without this step the stereo search bit would be
        // lost.
        if (keepStereoSearch)
            flags |= (bond.getFlags() & 0x200);
        getPanel().getCanvas().setBondFlags(bond, flags);
    }

    protected boolean isSelected(MolBond bond, int doubleBondBits, int styleBits) {
        boolean retval = false;
        // A type not found in VALUES gives index -1 and falls through to default, so no bond
        // matches.
        switch (Arrays.asList(VALUES).indexOf(type)) {
        case 0:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 0;
            break;
        case 1:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 1 && !bond.isBold() ;
            break;
        case 2:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 2 && !bond.isBold();
            break;
        case 3:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 3 && !bond.isBold();
            break;
        case 4:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 4;
            break;
        case 5:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 5;
            break;
        case 6:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 6;
            break;
        case 7:
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.getType() == 7;
            break;
        case 8: // coordinate bond
            retval = (doubleBondBits == 0) && (styleBits == 0) && bond.isCoordinate();
            break;
        case 9:
            // Value 17 is 16 plus 1, meaning doubleBondBits 16 on a bond whose type is 1; 33 and
            // 49 follow the same pattern with 32 and 48.
            retval = (doubleBondBits == 16) && bond.getType() == 1;
            break;
        case 10:
            retval = (doubleBondBits == 32) && bond.getType() == 1;
            break;
        case 11:
            retval = (doubleBondBits == 48) && bond.getType() == 1;
            break;
        case 12:
            retval = (styleBits == 192) && bond.getType() == 2;
            break;
        case 13:
            // Value 450 (0x1C2) has style bits 0x1C0, which differ from 192 but include 0x100, so
            // it matches here and not in case 12.
            retval = (styleBits != 192) &&
                ((styleBits & 0x100) != 0) && bond.getType() == 2;
            break;
        case 14: // bold bond
            retval = (doubleBondBits == 0) && (styleBits == 0) && !bond.isCoordinate() && bond.isBold();
            break;
        default:
            retval = false;
        }
        return retval;
    }

    /** Tells whether every bond of the selected molecule matches
     *  the bond type of this action.
     */
    @Override
    protected boolean isSelected(Object param) {
        if (param==null || !isEnabledFor(param))
            return false;
        MoleculeGraph mol = (MoleculeGraph)param;
        if (mol.getBondCount() == 0) {
            return false;
        }
        for (int i=0; i<mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            // The masks 0x30 and 0x1c0 split the flags into the bits tested as doubleBondBits and
            // as styleBits.
            if (!isSelected(bond, bond.getFlags() & 0x30, 
                    bond.getFlags() & 0x1c0))
                return false;
        }
        return true;
    }
    
    @Override
    protected Object getSelection() {
        return getSelectionMolecule();
    }
    
    @Override
    protected boolean isEnabledFor(Object obj) {
        return getEditor() != null && isAllowed() && obj != null && ((MoleculeGraph)obj).getBondCount() > 0;
    }

    private boolean isAllowed() {
        return getEditor() != null && getEditor().isAllowed(mol);
    }

    @Override
    protected void actionPerformed(Object param) {
        MoleculeGraph selMol = (MoleculeGraph)param;
        // For values 1 and 6 the stereo search bit is not kept, so setBondFlag leaves it cleared;
        // every other value preserves it.
        setBondFlagForAll(selMol, type, 
            !(1 == type || 6 == type));
    }
}
