/*
 * Action that stops the selected cell's animation and then resets the panel's view, both in one
 * handler line.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Rewinds the animation of the selected cell (resource key "animRewind").
 */
public class RewindAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public RewindAction(ResourceBundle res, ViewPanel viewPanel) {
        super("animRewind", res.getString("animRewind"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // setAnimated(index, false) runs first and halts the selected cell, then doResetView is
        // called on the whole panel.
        viewPanel.getViewHandler().setAnimated(viewPanel.getSelectedCellIndex(), false); viewPanel.doResetView();
    }
}
