/*
 * Stateless menu action that calls doRegenBonds on its panel. The label comes from the bundle when
 * the action is constructed.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Regenerates the bonds from the atom distances (resource key "regenBonds").
 */
public class RegenBondsAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public RegenBondsAction(ResourceBundle res, MolPanel molPanel) {
        super("regenBonds", res.getString("regenBonds"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event carries no data used here, so every trigger makes the identical call.
        molPanel.doRegenBonds();
    }
}
