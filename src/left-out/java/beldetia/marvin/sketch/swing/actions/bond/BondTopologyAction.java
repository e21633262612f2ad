/*
 * Sets one topology value, chosen from getValues through setValue, on every bond of the document's
 * molecule, and shows as selected when all bonds already carry it. setValue also builds a sample
 * bond molecule from the value with 1 OR-ed in. The editor's isAllowed verdict on that sample
 * gates enabling, the dynamic menu and the popup instance. Flag writes go through the canvas with
 * history off, followed by one historize call.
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

public final class BondTopologyAction extends AbstractSelectionToggleAction 
    implements PopupActionProvider, DynamicMenuProvider, ActionStub.EnumeratedAction<Integer> {

    private static final Action [] NULL_ACTION = new Action[0];
	/**
	 * Used only for the editor's isAllowed check; it stays null until setValue runs.
	 */
	private Molecule   molecule;
    private int        type;

    public BondTopologyAction() {
        super(true);
    }
    
    public void setValue(Integer value) {
        type     = ((Integer)value).intValue();
        // For type 0 the sample is built from 1, and for 1024 it is built from 1025.
        molecule = BondSM.createBondMol(type | 1);
    }

    @Override
    public Integer[] getValues() {
        return new Integer[] {1024, 2048, 0};
    }
    
    @Override
    protected void actionPerformed(Object param) {
        MoleculeGraph mol = (MoleculeGraph)param;
        boolean oldHistorize = getEditor().setHistorizeEnabled(false);
        try {
            for(int i=0;i<mol.getBondCount();i++) {
                MolBond bond  = mol.getBond(i);
                int     flags = bond.getFlags();
                // replaces the topology bits (3072) of the bond flags
                flags = BitUtil.setInt(flags, 3072, type);
                getPanel().getCanvas().setBondFlags(bond, flags);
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
            // Compares the value masked by 3072 against type; one mismatching bond, such as a 2048
            // bond when type is 1024, makes the result false.
            if(BitUtil.getInt(flags, 3072) != type){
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
        return obj instanceof MoleculeGraph && ((MoleculeGraph)obj).getBondCount() > 0 && isAllowed();
    }

    private boolean isAllowed() {
        return getEditor().isAllowed(molecule);
    }

    @Override
    public Action[] getMenuItems() {
        // When the editor does not allow the sample, the menu gets the shared empty array and
        // shows no entry.
        return isAllowed() ? new Action[] {this} : NULL_ACTION;
    }
    
    @Override public Action createLocalInstance(Context context) {
        // Checked before the context lookup, so a disallowed value yields no popup item.
        if(!isAllowed()){
            return null;
        }
        MSelectionDocument sketch = context.lookup(MSelectionDocument.class);
        return sketch == null ? null : createLocalInstance(sketch.getMainMoleculeGraph());
    }
}
