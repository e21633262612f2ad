/*
 * Toggle action that sends isSelected() to doSetLonePairsVisible on every activation. The label is
 * read from the bundle only in the constructor, where a missing key throws
 * MissingResourceException.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of lone pairs on or off (resource key "lonePairsVisible").
 */
public class LonePairsVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public LonePairsVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("lonePairsVisible", res.getString("lonePairsVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doSetLonePairsVisible(isSelected());
    }
}
