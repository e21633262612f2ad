/*
 * Aligns the molecule on the canvas to a chosen bond, which is either the selected bond or a bond
 * found in a popup's context. That bond and the stored mode are passed to the canvas's
 * alignToBond. setValue stores one of the two modes that getValues offers, and the action reads it
 * each time it runs.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.struc.MolBond;

import javax.swing.Action;

/**
 * An action that aligns the molecule to the orientation of the selected bond.
 * The alignment mode is one of the values returned by {@link #getValues()}.
 */
public final class AlignToBondAction extends AbstractSelectionAction implements PopupActionProvider,
        ActionStub.EnumeratedAction<Integer> {
    
    private int type;
    
    /**
     * Stores the mode that is later passed unchanged to alignToBond; nothing here checks that it
     * is one of getValues.
     */
    public void setValue(Integer value) {
        type = value;
    }

    @Override
    public Integer[] getValues() {
        return new Integer[] {1, 0};
    }
    
    @Override
    protected void actionPerformed(Object selection) {
        MolBond myBond = (MolBond) selection;
        getCanvas().alignToBond(myBond, type);
    }
    
    @Override
    protected Object getSelection() {
        return getSelectedBond();
    }
    
    @Override
    protected boolean isEnabledFor(Object obj) {
        return obj instanceof MolBond;
    }

    @Override public Action createLocalInstance(Context context) {
        // Returns null when the context holds no MolBond, so no popup item is built for it.
        MolBond pseudoSelection = context.lookup(MolBond.class);
        return pseudoSelection == null ? null : createLocalInstance(pseudoSelection);
    }
}
