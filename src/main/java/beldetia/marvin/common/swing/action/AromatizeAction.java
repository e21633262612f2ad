/*
 * Either aromatizes or dearomatizes the panel's molecule, fixed at construction by on. The flag
 * selects both the action name and label key and the argument passed to doAromatize.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Aromatizes (true) or dearomatizes (false) the molecule (resource keys "aromatize", "dearomatize").
 */
public class AromatizeAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;
    private final boolean on;

    public AromatizeAction(ResourceBundle res, MolPanel molPanel, boolean on) {
        // For example, false gives the name "dearomatize" and the label stored under that key.
        super(on ? "aromatize" : "dearomatize", res.getString(on ? "aromatize" : "dearomatize"));
        this.molPanel = molPanel;
        this.on = on;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doAromatize(on);
    }
}
