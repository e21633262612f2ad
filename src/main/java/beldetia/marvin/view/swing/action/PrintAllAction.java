/*
 * Action that prints every record through PrintSupport, which picks the device, PDF or preview
 * module from the panel's printMode parameter.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Prints all records, page by page (resource key "printAll").
 */
public class PrintAllAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public PrintAllAction(ResourceBundle res, ViewPanel viewPanel) {
        super("printAll", res.getString("printAll"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Type 2 asks the print module for all records.
        PrintSupport.print(viewPanel, 2);
    }
}
