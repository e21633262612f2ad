/*
 * Menu action whose only job is to call doPreferences on the panel it was built with. The label
 * text is looked up once, in the constructor.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Opens the Preferences dialog (resource key "preferences").
 */
public class PreferencesAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    public PreferencesAction(ResourceBundle res, MolPanel molPanel) {
        super("preferences", res.getString("preferences"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Nothing from the event reaches the panel.
        molPanel.doPreferences();
    }
}
