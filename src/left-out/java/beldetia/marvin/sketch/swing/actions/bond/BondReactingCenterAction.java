/*
 * Sets one reacting-center value, chosen from getValues through setValue, on every bond of the
 * document's molecule. actionPerformed writes the masked value into each bond's flags through the
 * canvas with history recording off, then restores recording and records a single history step.
 * isSelected reports the toggle as on only when every bond already carries that value. The popup
 * instance works on the document's main molecule graph, not on the current selection.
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

public final class BondReactingCenterAction extends AbstractSelectionToggleAction implements 
    PopupActionProvider, ActionStub.EnumeratedAction<Integer>{    
        
    private int type;
    
    public BondReactingCenterAction(){
        super(true);
    }

    @Override
    public Integer[] getValues() {
        return new Integer[] {4096, 8192,
            12288, 16384,
            20480, 0};
    }

    public void setValue(Integer value) {
        type = value;
    }
    
    @Override
    protected void actionPerformed(Object param) {
        MoleculeGraph mol = (MoleculeGraph)param;
        // Turning history off during the loop and calling historize once in finally makes the
        // whole change one undo step, even if the loop throws.
        boolean oldHistorize = getEditor().setHistorizeEnabled(false);
        try {
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond bond = mol.getBond(i);
                // replaces the reacting center bits (0xF000) of the bond flags
                int flags = BitUtil.setInt(bond.getFlags(), 61440, type);
                getCanvas().setBondFlags(bond, flags);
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
            MolBond bond = mol.getBond(i);
            int flags = bond.getFlags();
            // One bond whose masked value differs from type, such as 4096 when type is 0, is
            // enough to return false.
            if(BitUtil.getInt(flags, 61440) != type){
                return false;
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
        return obj instanceof MoleculeGraph && ((MoleculeGraph)obj).getBondCount() > 0;
    }
    
    @Override public Action createLocalInstance(Context context) {
        MSelectionDocument sketch = context.lookup(MSelectionDocument.class);
        return sketch == null ? null : createLocalInstance(sketch.getMainMoleculeGraph());
    }
    
}
