/*
 * Toggle action that pushes isSelected() to doSetRgroupsVisible whenever it fires. A key missing
 * from the bundle throws MissingResourceException during construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of R-group definitions on or off (resource key "rgroupsVisible").
 */
public class RgroupsVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public RgroupsVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("rgroupsVisible", res.getString("rgroupsVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doSetRgroupsVisible(isSelected());
    }
}
