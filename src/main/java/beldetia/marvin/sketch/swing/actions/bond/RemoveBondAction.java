/*
 * Removes a single bond, taken from the current bond selection or from a popup context, by handing
 * it to the canvas's removeBond. The action is enabled only when that object is a bond.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class RemoveBondAction extends AbstractSelectionAction implements PopupActionProvider {
    public RemoveBondAction(SketchPanel panel) {
        super(panel);
        // Runs stateChanged once when built with a panel; the no-arg constructor does not.
        stateChanged();
    }

    public RemoveBondAction() {
    }

    protected void actionPerformed(Object c) {
        getCanvas().removeBond((MolBond) c);
    }

    protected Object getSelection() {
        return getSelectedBond();
    }

    protected boolean isEnabledFor(Object c) {
        return c instanceof MolBond;
    }

    public Action createLocalInstance(Context context) {
        MolBond m = lookupBond(context);
        // No bond in the popup context means no popup entry.
        return m != null ? createLocalInstance(m) : null;
    }
}
