/*
 * Toggle actions that set the type and stereo bits of every bond in the selected molecule graph to
 * one value from VALUES, chosen per instance through setValue. setBondFlag replaces the low ten
 * bits and bit 30 of each flag word, optionally keeping bit 0x200. isSelected(Object) asks the
 * per-bond test whether each bond's type, stereo fields and coordinate or bold state match the
 * value, and needs every bond to match. A sample molecule built from the value goes through the
 * editor's isAllowed check, which gates enabling, the dynamic menu and popup entries.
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

public class BondTypeAction extends AbstractSelectionToggleAction implements PopupActionProvider, DynamicMenuProvider, ActionStub.EnumeratedAction<Integer> {
    /**
     * Order matters: the per-bond isSelected switches on the index of type in this array, so
     * inserting or reordering entries changes which test each value gets. The last entry is
     * 0x40000001.
     */
    private static final Integer[] VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 9, 17, 33, 49, 194, 450, 1073741825};
    private Molecule mol;
    private int type;

    public BondTypeAction() {
        super(true);
    }

    public Integer[] getValues() {
        // Hands out a copy so callers cannot reorder the array the switch depends on.
        return VALUES.clone();
    }

    public void setValue(Integer value) {
        this.type = value.intValue();
        // mol has to be set before isAllowed is used, since isAllowed passes it to the editor.
        this.mol = BondSM.createBondMol(this.type);
    }

    public Action createLocalInstance(Context context) {
        MoleculeGraph graph = lookupBondSelection(context);
        // Null when there is no bond selection in the context or the editor rejects the sample
        // molecule.
        if (graph == null || !isAllowed()) {
            return null;
        }
        return createLocalInstance(graph);
    }

    public Action[] getMenuItems() {
        return isAllowed() ? new Action[]{this} : new Action[0];
    }

    protected void setBondFlagForAll(MoleculeGraph molecule, int flag, boolean keepStereo) {
        boolean old = getEditor().setHistorizeEnabled(false);
        try {
            for (int i = 0; i < molecule.getBondCount(); i++) {
                setBondFlag(molecule.getBond(i), flag, keepStereo);
            }
        } finally {
            getEditor().setHistorizeEnabled(old);
            getEditor().historize();
        }
    }

    protected void setBondFlag(MolBond bond, int flag, boolean keepStereo) {
        // 0xbffffc00 clears bits 0 to 9 and bit 30 and keeps the rest; e.g. old flags 0x40001203
        // with flag 2 become 0x1002, and keepStereo then restores 0x200 to give 0x1202.
        int flags = (bond.getFlags() & 0xbffffc00) | flag;
        if (keepStereo) {
            flags |= bond.getFlags() & 0x200;
        }
        getPanel().getCanvas().setBondFlags(bond, flags);
    }

    protected boolean isSelected(MolBond bond, int qtype, int side) {
        boolean result;
        // A type not found in VALUES gives index -1 and falls to the default false; e.g. type 33
        // is index 10 and gets the DOWN test.
        switch (Arrays.asList(VALUES).indexOf(Integer.valueOf(this.type))) {
            // Indexes 0 to 7 (values 0 to 7) need both stereo fields zero, no coordinate bond and
            // the matching bond type; indexes 1 to 3 also reject bold bonds.
            case 0:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.ANY) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 1:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.SINGLE && !bond.isBold()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 2:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.DOUBLE && !bond.isBold()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 3:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.TRIPLE && !bond.isBold()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 4:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.AROMATIC) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 5:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.SINGLE_OR_DOUBLE) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 6:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.SINGLE_OR_AROMATIC) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 7:
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.getType() == MolBond.DOUBLE_OR_AROMATIC) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            // Index 8 (value 9) matches any coordinate bond with no stereo bits, whatever its
            // type.
            case 8:
                if (qtype == 0 && side == 0 && bond.isCoordinate()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            // Indexes 9 to 11 (values 17, 33, 49) test only the first stereo field and a single
            // bond type, ignoring the second field and boldness.
            case 9:
                if (qtype == MolBond.UP && bond.getType() == MolBond.SINGLE) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 10:
                if (qtype == MolBond.DOWN && bond.getType() == MolBond.SINGLE) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 11:
                if (qtype == MolBond.WAVY && bond.getType() == MolBond.SINGLE) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 12:
                // Index 12 (value 194) needs a double bond whose second stereo field equals
                // CTUNSPEC.
                if (side == MolBond.CTUNSPEC && bond.getType() == MolBond.DOUBLE) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case 13:
                // Index 13 (value 450) matches a double bond whose second stereo field is not
                // CTUNSPEC and has the CT_CROSSED bit.
                if (side == MolBond.CTUNSPEC || (side & MolBond.CT_CROSSED) == 0 || bond.getType() != MolBond.DOUBLE) {
                    result = false;
                } else {
                    result = true;
                }
                return result;
            case 14:
                // Index 14 (0x40000001) matches any bold, non-coordinate bond with no stereo bits.
                if (qtype == 0 && side == 0 && !bond.isCoordinate() && bond.isBold()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            default:
                return false;
        }
    }

    protected boolean isSelected(Object c) {
        if (c == null || !isEnabledFor(c)) {
            return false;
        }
        MoleculeGraph molecule = (MoleculeGraph) c;
        if (molecule.getBondCount() == 0) {
            return false;
        }
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            int qtype = bond.getFlags() & MolBond.STEREO1_MASK;
            // The second stereo field is what the per-bond test receives as side.
            int style = bond.getFlags() & MolBond.STEREO2_MASK;
            if (!isSelected(bond, qtype, style)) {
                return false;
            }
        }
        return true;
    }

    protected Object getSelection() {
        return getSelectionMolecule();
    }

    protected boolean isEnabledFor(Object c) {
        // A non-null c is cast without a type check, so callers pass a MoleculeGraph or null.
        return (getEditor() == null || !isAllowed() || c == null || ((MoleculeGraph) c).getBondCount() <= 0) ? false : true;
    }

    private boolean isAllowed() {
        return getEditor() != null && getEditor().isAllowed(this.mol);
    }

    protected void actionPerformed(Object c) {
        // Passes keepStereo as false when the chosen type equals MolBond.SINGLE or
        // MolBond.SINGLE_OR_AROMATIC, so bit 0x200 is cleared; for all other types it is carried
        // over from each bond's old flags.
        setBondFlagForAll((MoleculeGraph) c, this.type, (this.type == MolBond.SINGLE || this.type == MolBond.SINGLE_OR_AROMATIC) ? false : true);
    }
}
