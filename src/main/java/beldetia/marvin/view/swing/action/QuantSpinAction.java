package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Turns the molecule of the selected cell by a fixed step (resource key "animQuantSpin").
 */
public class QuantSpinAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public QuantSpinAction(ResourceBundle res, ViewPanel viewPanel) {
        super("animQuantSpin", res.getString("animQuantSpin"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The panel decides the step and which cell turns; this action only forwards the request.
        viewPanel.quantSpin();
    }
}
