/*
 * A toggle action that passes its selected state to the panel to show or hide atom maps. The
 * action name and label both use "atomMappingVisible".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches the display of atom maps on or off (resource key "atomMappingVisible").
 */
public class AtomMappingVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public AtomMappingVisibleAction(ResourceBundle res, MolPanel molPanel) {
        super("atomMappingVisible", res.getString("atomMappingVisible"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The panel receives the state of the toggle, so the displayed setting follows whatever
        // the toggle shows.
        molPanel.doSetAtomMappingVisible(isSelected());
    }
}
