package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Expands the S-groups (abbreviated groups); the target of the popup menu, if any, is passed on (resource key "expandSgroup").
 */
public class ExpandSgroupAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    /**
     * ResourceBundle.getString throws MissingResourceException if "expandSgroup" is absent from
     * res.
     */
    public ExpandSgroupAction(ResourceBundle res, MolPanel molPanel) {
        super("expandSgroup", res.getString("expandSgroup"));
        this.molPanel = molPanel;
    }

    /**
     * The popup target is passed as returned. The panel handles invocation without a popup target.
     */
    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doExpandSgroup(getCurrentTarget());
    }
}
