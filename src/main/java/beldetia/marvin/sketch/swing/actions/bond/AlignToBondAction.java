/*
 * Aligns the drawing to a selected bond, with the type value 1 or 0 given through setValue. Acting
 * passes the bond and the stored type to the canvas's alignToBond; the action applies only when
 * the selection or popup context is a bond.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.struc.MolBond;

import javax.swing.Action;

public final class AlignToBondAction extends AbstractSelectionAction implements PopupActionProvider, ActionStub.EnumeratedAction<Integer> {
    /**
     * Stays 0 until setValue is called.
     */
    private int type;

    public void setValue(Integer value) {
        this.type = value.intValue();
    }

    public Integer[] getValues() {
        // The only two values offered to setValue.
        return new Integer[]{Integer.valueOf(1), Integer.valueOf(0)};
    }

    protected void actionPerformed(Object c) {
        MolBond bond = (MolBond) c;
        getCanvas().alignToBond(bond, this.type);
    }

    protected Object getSelection() {
        return getSelectedBond();
    }

    protected boolean isEnabledFor(Object c) {
        return c instanceof MolBond;
    }

    public Action createLocalInstance(Context context) {
        MolBond bond = context.lookup(MolBond.class);
        if (bond == null) {
            // No bond in the popup context means no popup entry.
            return null;
        }
        return createLocalInstance(bond);
    }
}
