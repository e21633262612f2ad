package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of the absolute stereo (chiral flag) label on or off (resource key "absLabelVisible").
 */
public class AbsLabelVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    /**
     * ResourceBundle.getString throws MissingResourceException if "absLabelVisible" is absent from
     * res.
     */
    public AbsLabelVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("absLabelVisible", res.getString("absLabelVisible"));
        this.molPanel = molPanel;
    }

    /**
     * The panel receives the toggle's selected state each time the action fires.
     */
    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doSetAbsLabelVisible(isSelected());
    }
}
