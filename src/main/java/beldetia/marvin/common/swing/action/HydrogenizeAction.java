/*
 * One class serves two menu entries. The boolean chosen at construction picks both the resource
 * key and the argument later sent to doHydrogenize.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Adds (true) or removes (false) the explicit hydrogens (resource keys "hAtomsAdd", "hAtomsRemove").
 */
public class HydrogenizeAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;
    /**
     * Fixed for each instance: true builds the add entry and false the remove entry.
     */
    private final boolean on;

    public HydrogenizeAction(ResourceBundle res, MolPanel molPanel, boolean on) {
        super(on ? "hAtomsAdd" : "hAtomsRemove", res.getString(on ? "hAtomsAdd" : "hAtomsRemove"));
        this.molPanel = molPanel;
        this.on = on;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doHydrogenize(on);
    }
}
