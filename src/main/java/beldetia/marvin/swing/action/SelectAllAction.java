/*
 * Hands the select-all command to a BasicActions.SelectAllListener, a listener type apart from the
 * one the clipboard actions take.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Selects everything (resource key "selectAll", accelerator Ctrl/Cmd+A).
 */
public class SelectAllAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final BasicActions.SelectAllListener listener;

    public SelectAllAction(ResourceBundle res, BasicActions.SelectAllListener listener) {
        super("selectAll", res.getString("selectAll"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The triggering event is not passed on; the listener alone decides what gets selected.
        listener.doSelectAll();
    }
}
