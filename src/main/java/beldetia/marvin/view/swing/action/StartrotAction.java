/*
 * Action that starts or stops the selected cell's animation with one button.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Starts or stops the animation of the selected cell (resource key "animPlay").
 */
public class StartrotAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public StartrotAction(ResourceBundle res, ViewPanel viewPanel) {
        super("animPlay", res.getString("animPlay"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The new state is the negation of the panel-level isAnimated flag, so pressing twice
        // leads back to the first state.
        viewPanel.getViewHandler().setAnimated(viewPanel.getSelectedCellIndex(), !viewPanel.isAnimated());
    }
}
