/*
 * Toggle actions that write one value into the 0xF000 field (61440) of every bond flag word in the
 * molecule graph, each instance holding one value from getValues. isSelected is true only when
 * every bond already carries this value in that field, so the check mark shows a uniform state.
 * The updates run with history recording switched off, followed by a single historize call.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

public final class BondReactingCenterAction extends AbstractSelectionToggleAction implements PopupActionProvider, ActionStub.EnumeratedAction<Integer> {
    private int type;

    public BondReactingCenterAction() {
        super(true);
    }

    public Integer[] getValues() {
        // 4096 through 20480 are 0x1000 to 0x5000, all inside the 0xF000 mask, and 0 clears the
        // field.
        return new Integer[]{Integer.valueOf(4096), Integer.valueOf(8192), Integer.valueOf(12288), Integer.valueOf(16384), Integer.valueOf(20480), Integer.valueOf(0)};
    }

    public void setValue(Integer value) {
        this.type = value.intValue();
    }

    protected void actionPerformed(Object c) {
        MoleculeGraph molecule = (MoleculeGraph) c;
        // Switches history recording off for the loop; the returned setting is handed back in
        // finally even if an update throws, and historize runs once after all bonds.
        boolean old = getEditor().setHistorizeEnabled(false);
        try {
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                int flags = BitUtil.setInt(bond.getFlags(), 61440, this.type);
                getCanvas().setBondFlags(bond, flags);
            }
        } finally {
            getEditor().setHistorizeEnabled(old);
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
            // Compares the whole masked field, so a bond whose field is 0x3000 does not count as
            // 0x1000 or 0x2000.
            if (BitUtil.getInt(molecule.getBond(i).getFlags(), 61440) != this.type) {
                return false;
            }
        }
        return true;
    }

    protected Object getSelection() {
        return getSelectionMolecule();
    }

    protected boolean isEnabledFor(Object c) {
        return (c instanceof MoleculeGraph) && ((MoleculeGraph) c).getBondCount() > 0;
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument doc = context.lookup(MSelectionDocument.class);
        if (doc == null) {
            return null;
        }
        // Binds to the document's main molecule graph rather than to a bond selection.
        return createLocalInstance(doc.getMainMoleculeGraph());
    }
}
