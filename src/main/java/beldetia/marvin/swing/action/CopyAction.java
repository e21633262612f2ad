/*
 * Hands the copy command to a BasicActions.CCCPListener, the listener type the cut and paste
 * actions also take; the action itself holds only its command, label and key stroke.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Copies the selection to the clipboard (resource key "copy", accelerator Ctrl/Cmd+C).
 */
public class CopyAction extends MAction {

    private static final long serialVersionUID = 1L;
    private final BasicActions.CCCPListener listener;

    public CopyAction(ResourceBundle res, BasicActions.CCCPListener listener) {
        // A bundle lacking "copy" makes getString throw MissingResourceException here.
        super("copy", res.getString("copy"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_C));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent e) {
        listener.doCopy();
    }
}
