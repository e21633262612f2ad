package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of atom and bond set coloring on or off (resource key "setColoringEnabled").
 */
public class SetColoringEnabledAction extends ToggleButtonAction {

    /**
     * The label is read from the bundle, so a missing key throws MissingResourceException when the
     * action is built.
     */
    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public SetColoringEnabledAction(ResourceBundle res, MolPanel molPanel) {
        super("setColoringEnabled", res.getString("setColoringEnabled"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The panel gets the action's selected state as it is when the action runs.
        molPanel.doSetSetColoringEnabled(isSelected());
    }
}
