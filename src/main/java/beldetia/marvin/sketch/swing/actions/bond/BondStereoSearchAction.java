/*
 * Toggles flag bit 512 on the bonds of the selected molecule graph, counting only bonds whose type
 * is not single, coordination or single-or-aromatic. A graph is enabled when at least one such
 * bond exists and shows as selected when every such bond has the bit. Acting flips the group
 * together: if every qualifying bond has the bit, it is cleared on all of them; otherwise it is
 * set on all.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

public class BondStereoSearchAction extends AbstractSelectionToggleAction implements PopupActionProvider {
    public BondStereoSearchAction(SketchPanel panel) {
        // Runs stateChanged once when built with a panel; the no-arg constructor does not.
        super(panel, false);
        stateChanged();
    }

    public BondStereoSearchAction() {
        super(false);
    }

    public Action createLocalInstance(Context context) {
        MoleculeGraph graph = lookupBondSelection(context);
        if (graph == null) {
            return null;
        }
        return createLocalInstance(graph);
    }

    protected void actionPerformed(Object c) {
        // History recording is off during the loop; the returned setting is handed back in finally
        // and historize runs once afterwards.
        boolean old = getEditor().setHistorizeEnabled(false);
        boolean selected;
        try {
            MoleculeGraph mol = (MoleculeGraph) c;
            // Read once before the loop, because the loop changes the very bits isSelected
            // inspects; reading it again inside would switch direction partway.
            selected = isSelected(c);
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond bond = mol.getBond(i);
                if (isEnabledFor(bond)) {
                    // Bonds that do not qualify keep their flags untouched.
                    getPanel().getCanvas().setBondFlags(bond, BitUtil.set(bond.getFlags(), 512, !selected));
                }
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
        MoleculeGraph mol = (MoleculeGraph) c;
        if (mol.getBondCount() == 0) {
            return false;
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            // Bonds that do not qualify are ignored, so a graph with one double bond carrying bit
            // 512 and several plain single bonds counts as selected.
            if (isEnabledFor(mol.getBond(i)) && (!BitUtil.isSet(mol.getBond(i).getFlags(), 512))) {
                return false;
            }
        }
        return true;
    }

    protected Object getSelection() {
        return getSelectionMolecule();
    }

    protected boolean isEnabledFor(Object c) {
        if (!(c instanceof MoleculeGraph)) {
            return false;
        }
        MoleculeGraph mol = (MoleculeGraph) c;
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (isEnabledFor(mol.getBond(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean isEnabledFor(MolBond bond) {
        // Every type other than the three listed qualifies.
        return (bond.getType() == MolBond.SINGLE || bond.getType() == MolBond.COORDINATION || bond.getType() == MolBond.SINGLE_OR_AROMATIC) ? false : true;
    }
}
