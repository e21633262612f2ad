package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Saves all records of the viewer to a file chosen by the user (resource key "saveAll").
 */
public class SaveAllAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public SaveAllAction(ResourceBundle res, ViewPanel viewPanel) {
        super("saveAll", res.getString("saveAll"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // false saves every record; SaveSupport asks for the file and takes the format from its
        // extension.
        SaveSupport.save(viewPanel, false);
    }
}
