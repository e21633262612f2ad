/*
 * Toggles the stereo search flag on the bonds of the document's molecule, skipping bonds whose
 * type is 1, 9 or 6. The private isEnabledFor(MolBond) decides which bonds are eligible. The
 * molecule-level isEnabledFor accepts a molecule only when at least one of its bonds is eligible,
 * and isSelected is true only when every eligible bond already has the flag. actionPerformed uses
 * that state to set or clear the flag on all eligible bonds in one history step.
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

public class BondStereoSearchAction extends AbstractSelectionToggleAction implements PopupActionProvider{

    public BondStereoSearchAction(SketchPanel panel) {
        super(panel, false);
        stateChanged();
    }
    
    public BondStereoSearchAction() {
        super(false);
    }
    
    @Override
    public Action createLocalInstance(Context context) {
        MSelectionDocument sketch = context.lookup(MSelectionDocument.class);
        return sketch == null ? null : createLocalInstance(sketch.getMainMoleculeGraph());
    }
    
    @Override
    protected void actionPerformed(Object param) {
        boolean oldHistorize = getEditor().setHistorizeEnabled(false);
        try {
            MoleculeGraph mol = (MoleculeGraph)param;
            // Read once before the loop. If every eligible bond already has the flag, all are
            // cleared; otherwise all are set, so a partly flagged molecule becomes fully flagged.
            boolean isSelected = isSelected(param);
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond bond = mol.getBond(i);
                // bond is declared as MolBond, so this call binds to the private overload and not
                // to the Object one.
                if (isEnabledFor(bond)){
                    // toggles the stereo search bit (512) of the bond flags
                    int flags = BitUtil.set(bond.getFlags(), 512, !isSelected);
                    getPanel().getCanvas().setBondFlags(bond, flags);
                }
            }
        } finally {
            getEditor().setHistorizeEnabled(oldHistorize);
            getEditor().historize();
        }
    }

    @Override
    protected boolean isSelected(Object obj) {
        if (!isEnabledFor(obj)){
            return false;
        }
        MoleculeGraph mol = (MoleculeGraph)obj;
        if (mol.getBondCount() == 0) {
            return false;
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            // Ineligible bonds are skipped, so their flag never affects the result.
            if (isEnabledFor(mol.getBond(i))){
                if (!BitUtil.isSet(mol.getBond(i).getFlags() , 512)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override
    protected Object getSelection() {
        return getSelectionMolecule();
    }
    
    @Override
    protected boolean isEnabledFor(Object obj) {
        if (!(obj instanceof MoleculeGraph)){ 
            return false;
        }
        MoleculeGraph mol = (MoleculeGraph)obj;
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (isEnabledFor(mol.getBond(i))){
                return true;
            }
        }
        return false;
    }
    
    private boolean isEnabledFor(MolBond bond){
        return bond.getType() != 1 && bond.getType() != 9 && bond.getType() != 6; 
    }
}
