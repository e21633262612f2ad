/*
 * Action that calls doResetView on the panel fixed at construction. Its label is looked up from
 * the bundle once, when the action is created.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Resets the rotation, zoom and translation of the view (resource key "resetView").
 */
public class ResetViewAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public ResetViewAction(ResourceBundle res, MolPanel molPanel) {
        super("resetView", res.getString("resetView"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is not inspected, so each activation triggers the same reset.
        molPanel.doResetView();
    }
}
