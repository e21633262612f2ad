/*
 * An action that sets the panel background to a fixed color chosen at construction by which. Only
 * 0 gives white; any other value, such as 1, gives black.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.awt.Color;
import java.util.ResourceBundle;

/**
 * Sets a fixed background color: 0 white (resource key "whitebg"), 1 black ("blackbg").
 */
public class BgAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;
    private final Color color;

    public BgAction(ResourceBundle res, MolPanel molPanel, int which) {
        super(which == 0 ? "whitebg" : "blackbg", res.getString(which == 0 ? "whitebg" : "blackbg"));
        this.molPanel = molPanel;
        // The color is fixed once here, so every firing passes the same color to doBg.
        this.color = which == 0 ? Color.white : Color.black;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doBg(color);
    }
}
