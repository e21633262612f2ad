/*
 * Toggle action bound to one panel. Each run passes isSelected() to doSetGrinvVisible, and a key
 * absent from the bundle throws MissingResourceException during construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of graph invariants on or off (resource key "grinvVisible").
 */
public class GrinvVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public GrinvVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("grinvVisible", res.getString("grinvVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doSetGrinvVisible(isSelected());
    }
}
