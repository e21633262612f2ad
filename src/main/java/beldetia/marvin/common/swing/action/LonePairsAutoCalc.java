/*
 * Toggle action that forwards its selected state to doSetLonePairsAutoCalc each time it runs. The
 * panel is fixed at construction, and one key string serves as both identifier and label lookup.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of automatic lone pair calculation on or off (resource key "lonePairsAutoCalc").
 */
public class LonePairsAutoCalc extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public LonePairsAutoCalc(ResourceBundle res, MolPanel molPanel) {
        super("lonePairsAutoCalc", res.getString("lonePairsAutoCalc"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doSetLonePairsAutoCalc(isSelected());
    }
}
