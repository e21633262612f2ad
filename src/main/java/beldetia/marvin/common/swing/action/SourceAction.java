/*
 * Action that calls doSource on the panel it was created with. The label is read from the bundle
 * once, in the constructor.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Shows the source (file text) of the molecule (resource key "source").
 */
public class SourceAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public SourceAction(ResourceBundle res, MolPanel molPanel) {
        super("source", res.getString("source"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is ignored, so each trigger makes the same call.
        molPanel.doSource();
    }
}
