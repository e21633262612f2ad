package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Contracts the S-groups (abbreviated groups); the target of the popup menu, if any, is passed on (resource key "contractSgroup").
 */
public class ContractSgroupAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;

    /**
     * ResourceBundle.getString throws MissingResourceException if "contractSgroup" is absent from
     * res.
     */
    public ContractSgroupAction(ResourceBundle res, MolPanel molPanel) {
        super("contractSgroup", res.getString("contractSgroup"));
        this.molPanel = molPanel;
    }

    /**
     * The popup target is passed as returned. The panel handles invocation without a popup target.
     */
    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doContractSgroup(getCurrentTarget());
    }
}
