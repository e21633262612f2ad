/*
 * A toggle action that forwards its selected state to the panel to show or hide carbon atom
 * symbols. The bundle must contain the key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of carbon atom symbols on or off (resource key "atomSymbolsVisible").
 */
public class AtomSymbolsVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public AtomSymbolsVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("atomSymbolsVisible", res.getString("atomSymbolsVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // It passes the boolean as it is; the panel decides how to apply the change.
        molPanel.doSetAtomSymbolsVisible(isSelected());
    }
}
