/*
 * Hands the paste command to a BasicActions.CCCPListener, the same listener type as copy and cut,
 * so one object can serve all three actions.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Pastes the clipboard (resource key "paste", accelerator Ctrl/Cmd+V).
 */
public class PasteAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final BasicActions.CCCPListener listener;

    public PasteAction(ResourceBundle res, BasicActions.CCCPListener listener) {
        // The action command and the label's bundle key are both "paste".
        super("paste", res.getString("paste"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_V));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent e) {
        listener.doPaste();
    }
}
