/*
 * Radio action that picks the panel's aromatization method, with the value 1, 2 or 3 given through
 * setValue. Acting stores the value through setAromatizeMethod. propertyChanged marks the instance
 * selected when the user settings hold the same method, so only the matching instance shows as
 * checked.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public final class AromatizeMethodAction extends AbstractPropertyAction implements ActionStub.EnumeratedAction<Integer> {
    private static final String AROMATIZE_METHOD = "aromatizeMethod";
    private int value;

    public AromatizeMethodAction() {
        // Hands the property name to the superclass.
        super(AROMATIZE_METHOD);
        AbstractExtendedAction.setRadio(this, true);
    }

    public void setValue(Integer value) {
        this.value = value.intValue();
    }

    public Integer[] getValues() {
        return new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3)};
    }

    protected void propertyChanged() {
        // Compares against the stored user setting, not the last action run, so a change made
        // elsewhere is also reflected.
        AbstractExtendedAction.setSelected(this, getPanel().getUserSettings().getAromatizeMethod() == this.value);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setAromatizeMethod(this.value);
    }
}
