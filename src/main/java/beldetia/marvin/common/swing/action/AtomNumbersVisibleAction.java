/*
 * A toggle action that hands its selected state to the panel to show or hide atom numbers. The
 * label is read from the bundle at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of atom numbers on or off (resource key "atomNumbersVisible").
 */
public class AtomNumbersVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public AtomNumbersVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("atomNumbersVisible", res.getString("atomNumbersVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The state is read from the toggle each time the action fires, so the panel always gets
        // the current selection.
        molPanel.doSetAtomNumbersVisible(isSelected());
    }
}
