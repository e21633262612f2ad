/*
 * Action that prints the cells now visible in the viewer and leaves module choice and errors to
 * PrintSupport.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Prints the visible cells (resource key "printVisible").
 */
public class PrintVisibleAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public PrintVisibleAction(ResourceBundle res, ViewPanel viewPanel) {
        super("printVisible", res.getString("printVisible"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Type 1 means the visible cells, as opposed to 0 for the selected cell or 2 for all
        // records.
        PrintSupport.print(viewPanel, 1);
    }
}
