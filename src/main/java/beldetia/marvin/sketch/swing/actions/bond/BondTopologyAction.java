/*
 * Toggle actions that write one value into the 0xC00 field (3072) of every bond in the selected
 * molecule graph, the value being 1024, 2048 or 0 given through setValue. Each value also builds a
 * sample bond molecule, and the editor's isAllowed check on it decides whether the action is
 * enabled, appears in the dynamic menu or is offered in the popup. isSelected needs every bond to
 * carry the value in that field. Updates run with history recording off and end in one historize
 * call.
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

import javax.swing.Action;

public final class BondTopologyAction extends AbstractSelectionToggleAction implements PopupActionProvider, DynamicMenuProvider, ActionStub.EnumeratedAction<Integer> {
    /**
     * Shared empty array returned by getMenuItems when the editor rejects the sample molecule.
     */
    private static final Action[] NULL_ACTION = new Action[0];
    private Molecule molecule;
    private int type;

    public BondTopologyAction() {
        super(true);
    }

    public void setValue(Integer value) {
        this.type = value.intValue();
        // The sample is built from type|1, e.g. 1024|1 = 1025; it has to exist before isAllowed is
        // called, since isAllowed passes it to the editor.
        this.molecule = BondSM.createBondMol(this.type | 1);
    }

    public Integer[] getValues() {
        // 1024 = 0x400 and 2048 = 0x800 each set one bit of 0xC00; 0 clears both.
        return new Integer[]{Integer.valueOf(1024), Integer.valueOf(2048), Integer.valueOf(0)};
    }

    protected void actionPerformed(Object c) {
        MoleculeGraph molecule = (MoleculeGraph) c;
        // Holds the previous history setting handed back in finally, despite its name.
        boolean success = getEditor().setHistorizeEnabled(false);
        try {
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                int flags = BitUtil.setInt(bond.getFlags(), 3072, this.type);
                getPanel().getCanvas().setBondFlags(bond, flags);
            }
        } finally {
            getEditor().setHistorizeEnabled(success);
            getEditor().historize();
        }
    }

    protected boolean isSelected(Object c) {
        if (!isEnabledFor(c)) {
            return false;
        }
        MoleculeGraph molecule = (MoleculeGraph) c;
        if (molecule.getBondCount() == 0) {
            return false;
        }
        for (int i = 0; i < molecule.getBondCount(); i++) {
            // The whole two-bit field must equal type, so a bond with both bits set (0xC00)
            // matches none of the three values.
            if (BitUtil.getInt(molecule.getBond(i).getFlags(), 3072) != this.type) {
                return false;
            }
        }
        return true;
    }

    protected Object getSelection() {
        return getSelectionMolecule();
    }

    protected boolean isEnabledFor(Object c) {
        return (c instanceof MoleculeGraph) && ((MoleculeGraph) c).getBondCount() > 0 && isAllowed();
    }

    private boolean isAllowed() {
        return getEditor().isAllowed(this.molecule);
    }

    public Action[] getMenuItems() {
        return isAllowed() ? new Action[]{this} : NULL_ACTION;
    }

    public Action createLocalInstance(Context context) {
        // Checked before the context lookup, so a disallowed action never produces a popup entry.
        if (!isAllowed()) {
            return null;
        }
        MoleculeGraph graph = lookupBondSelection(context);
        if (graph == null) {
            return null;
        }
        return createLocalInstance(graph);
    }
}
