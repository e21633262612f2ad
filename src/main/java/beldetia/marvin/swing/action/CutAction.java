/*
 * Hands the cut command to a BasicActions.CCCPListener; doAction ignores its event, so the
 * listener alone decides what is cut.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Cuts the selection to the clipboard (resource key "cut", accelerator Ctrl/Cmd+X).
 */
public class CutAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final BasicActions.CCCPListener listener;

    public CutAction(ResourceBundle res, BasicActions.CCCPListener listener) {
        // The listener is used only in doAction, so a null one fails when the action is performed.
        super("cut", res.getString("cut"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_X));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent e) {
        listener.doCut();
    }
}
