/*
 * One cleaning action per dimension, with dim fixed at construction and passed to doClean. The
 * name and label key are built from dim, so 3 gives "clean3d".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Cleans the molecule in 2 or 3 dimensions (resource keys "clean2d", "clean3d"; accelerators
 * Ctrl/Cmd+2 and Ctrl/Cmd+3).
 */
public class CleanAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final MolPanel molPanel;
    private final int dim;

    public CleanAction(ResourceBundle res, MolPanel molPanel, int dim) {
        // Only dim 3 gets the 3 key; any other dim gets the 2 key for its accelerator.
        super("clean" + dim + "d", res.getString("clean" + dim + "d"),
                SwingUtil.getCommandKeyStroke(dim == 3 ? KeyEvent.VK_3 : KeyEvent.VK_2));
        this.molPanel = molPanel;
        this.dim = dim;
    }

    @Override
    protected void doAction(ActionEvent e) {
        molPanel.doClean(dim);
    }
}
