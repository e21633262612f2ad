package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Saves the selected record to a file chosen by the user (resource key "saveSelected").
 */
public class SaveSelectedAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final ViewPanel viewPanel;

    public SaveSelectedAction(ResourceBundle res, ViewPanel viewPanel) {
        super("saveSelected", res.getString("saveSelected"));
        this.viewPanel = viewPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // true limits the save to the selected record; SaveSupport tells the user when nothing was
        // written.
        SaveSupport.save(viewPanel, true);
    }
}
