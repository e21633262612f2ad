/*
 * Toggle action that hands its selected state to doSetEzVisible each time it fires. The label is
 * looked up once in the constructor, so a key missing from the bundle fails right there.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of E/Z labels on or off (resource key "ezVisible").
 */
public class EzVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public EzVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("ezVisible", res.getString("ezVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doSetEzVisible(isSelected());
    }
}
