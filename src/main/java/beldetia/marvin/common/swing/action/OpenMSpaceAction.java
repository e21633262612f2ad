/*
 * Plain action that delegates to the panel's doOpenMSpace. It holds no state besides the panel
 * given at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Opens the molecule in the 3D MarvinSpace viewer (resource key "openMSpace").
 */
public class OpenMSpaceAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public OpenMSpaceAction(ResourceBundle res, MolPanel molPanel) {
        super("openMSpace", res.getString("openMSpace"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is ignored, so every activation makes the same call.
        molPanel.doOpenMSpace();
    }
}
