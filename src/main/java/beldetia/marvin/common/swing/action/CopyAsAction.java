package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Copies the molecule in a format chosen in the Copy As dialog (resource key "copyAs").
 */
public class CopyAsAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    /**
     * ResourceBundle.getString throws MissingResourceException if "copyAs" is absent from res.
     */
    public CopyAsAction(ResourceBundle res, MolPanel molPanel) {
        super("copyAs", res.getString("copyAs"));
        this.molPanel = molPanel;
    }

    /**
     * The format choice and the copy both happen in the panel.
     */
    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doCopyAs();
    }
}
