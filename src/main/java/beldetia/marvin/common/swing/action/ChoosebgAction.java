/*
 * An action that asks the panel to let the user choose the background color. Unlike BgAction, it
 * carries no color of its own.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Chooses the background color in a color chooser (resource key "choosebg").
 */
public class ChoosebgAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public ChoosebgAction(ResourceBundle res, MolPanel molPanel) {
        super("choosebg", res.getString("choosebg"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // All of the choosing happens in the panel; the action only triggers it.
        molPanel.doChoosebg();
    }
}
