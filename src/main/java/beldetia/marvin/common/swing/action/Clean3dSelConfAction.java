/*
 * An action that asks the panel to let the user choose one of the 3D conformers. It forwards with
 * no arguments.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Chooses one of the 3D conformers (resource key "clean3dSelConf").
 */
public class Clean3dSelConfAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public Clean3dSelConfAction(ResourceBundle res, MolPanel molPanel) {
        super("clean3dSelConf", res.getString("clean3dSelConf"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Which conformers exist, and the choosing itself, are handled by the panel.
        molPanel.doClean3dSelConf();
    }
}
