/*
 * Action delegating to the panel's doSaveImage. The only state it keeps is the panel reference set
 * by the constructor.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Opens the save image dialog of the panel (resource key "saveImage").
 */
public class SaveImageAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public SaveImageAction(ResourceBundle res, MolPanel molPanel) {
        super("saveImage", res.getString("saveImage"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is unused, so every activation makes the same call.
        molPanel.doSaveImage();
    }
}
