/*
 * Toggle action that pushes its own selected state to the viewer's drag-to-spin setting each time
 * it fires.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Switches spinning the molecule by dragging on or off (resource key "dragToSpin").
 */
public class DragToSpinAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public DragToSpinAction(ResourceBundle res, ViewPanel viewPanel) {
        super("dragToSpin", res.getString("dragToSpin"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The panel gets the action's current selection, so its setting follows the toggle instead
        // of flipping by itself.
        viewPanel.setDragToSpin(isSelected());
    }
}
