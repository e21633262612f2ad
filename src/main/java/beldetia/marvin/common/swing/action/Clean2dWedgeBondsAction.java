/*
 * An action that asks the panel to recalculate the wedge bonds of the 2D structure. Its label is
 * read from the bundle at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Recalculates the wedge bonds of the 2D structure (resource key "clean2dWedgeBonds").
 */
public class Clean2dWedgeBondsAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public Clean2dWedgeBondsAction(ResourceBundle res, MolPanel molPanel) {
        super("clean2dWedgeBonds", res.getString("clean2dWedgeBonds"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The action holds no state, so every firing makes the same call.
        molPanel.doClean2dWedgeBonds();
    }
}
