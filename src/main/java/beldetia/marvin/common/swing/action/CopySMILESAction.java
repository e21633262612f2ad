/*
 * An action that asks the panel to copy the molecule to the clipboard as SMILES. Its label is read
 * from the bundle at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Copies the molecule to the clipboard as SMILES (resource key "copySMILES").
 */
public class CopySMILESAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public CopySMILESAction(ResourceBundle res, MolPanel molPanel) {
        super("copySMILES", res.getString("copySMILES"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The SMILES conversion and the clipboard access are done by the panel.
        molPanel.doCopySMILES();
    }
}
