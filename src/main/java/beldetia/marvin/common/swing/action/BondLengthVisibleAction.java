/*
 * A toggle action that passes its selected state to the panel to show or hide bond lengths. Its
 * name and label key are both "bondLengthVisible".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of bond lengths on or off (resource key "bondLengthVisible").
 */
public class BondLengthVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public BondLengthVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("bondLengthVisible", res.getString("bondLengthVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The panel receives the toggle's state rather than a request to flip its own.
        molPanel.doSetBondLengthVisible(isSelected());
    }
}
