/*
 * Action that prints only the selected cell through PrintSupport. A user cancel ends quietly.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Prints the selected cell (resource key "printCell").
 */
public class PrintCellAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public PrintCellAction(ResourceBundle res, ViewPanel viewPanel) {
        super("printCell", res.getString("printCell"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Type 0 means the selected cell, 1 the visible cells and 2 all records.
        PrintSupport.print(viewPanel, 0);
    }
}
