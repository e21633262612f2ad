package beldetia.marvin.uif.util.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base of the dialogs: the content (from {@link #buildContentPanel()}) over a button bar
 * (from {@link #buildButtonBar()}), built on the first {@link #open()}. OK runs
 * {@link #apply()} and closes; Cancel, Close, Escape and the window's close box close the
 * dialog as canceled.
 */
public abstract class AbstractDialog extends JDialog {

    private boolean built;
    /**
     * For a modal dialog this holds the outcome once open() returns, because setVisible(true)
     * blocks until the dialog is hidden.
     */
    private boolean canceled;
    private Action okAction;
    private Action cancelAction;
    private Action closeAction;

    public AbstractDialog(Frame owner) {
        this(owner, "", true);
    }

    public AbstractDialog(Dialog owner) {
        this(owner, "", true);
    }

    public AbstractDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public AbstractDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    /** Creates a dialog for any owner window (Frame, Dialog or none). */
    public AbstractDialog(Window owner) {
        // Always application modal with an empty title, whatever the owner is.
        super(owner, "", ModalityType.APPLICATION_MODAL);
        init();
    }

    private void init() {
        // The close box does nothing by itself; the listener below sends it through doCancel so
        // the canceled flag is set.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });
        // Bound on the root pane for the whole focused window, so Escape cancels whichever child
        // has the focus.
        getRootPane().registerKeyboardAction(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    protected abstract JComponent buildContentPanel();

    protected abstract JComponent buildButtonBar();

    /** Builds the content once. */
    protected void build() {
        if (built) {
            return;
        }
        // Set before the builder methods run, so a nested call to build() returns at once.
        built = true;
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JComponent content = buildContentPanel();
        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
        }
        JComponent bar = buildButtonBar();
        if (bar != null) {
            panel.add(bar, BorderLayout.SOUTH);
        }
        setContentPane(panel);
        // Packed before positioning, because the placement depends on the final size; a null owner
        // centers the dialog on the screen.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Builds the dialog if needed and shows it. */
    public void open() {
        // Reset on every open so the flag describes only this showing.
        canceled = false;
        build();
        setVisible(true);
    }

    /** Hides the dialog. */
    public void close() {
        setVisible(false);
    }

    /** Stores the user's input; called by the OK action before the dialog closes. */
    public void apply() {
    }

    protected void doAccept() {
        canceled = false;
        // Runs before close, so the input is stored before a modal open() returns; if apply
        // throws, the dialog stays open.
        apply();
        close();
    }

    /** Closes the dialog as accepted; the OK actions of the dialogs call it after their work. */
    protected void doOk() {
        doAccept();
    }

    protected void doCancel() {
        canceled = true;
        close();
    }

    /** Whether the dialog was last closed without OK. */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Same result as isCanceled.
     */
    public boolean canceled() {
        return isCanceled();
    }

    protected Action getOKAction() {
        // Created once and reused, so every bar shares one OK action.
        if (okAction == null) {
            okAction = new AbstractAction("OK") {
                public void actionPerformed(ActionEvent e) {
                    doAccept();
                }
            };
        }
        return okAction;
    }

    protected Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    doCancel();
                }
            };
        }
        return cancelAction;
    }

    protected Action getCloseAction() {
        if (closeAction == null) {
            closeAction = new AbstractAction("Close") {
                public void actionPerformed(ActionEvent e) {
                    doCancel();
                }
            };
        }
        return closeAction;
    }

    protected JComponent buildCloseButtonBar() {
        return buildCloseButtonBar(true);
    }

    /** A right-aligned bar with a Close button; the button is the default one if asked. */
    protected JComponent buildCloseButtonBar(boolean defaultButton) {
        JButton close = new JButton(getCloseAction());
        if (defaultButton) {
            // With Close as default button, Enter closes the dialog as canceled.
            getRootPane().setDefaultButton(close);
        }
        return buildBar(new JButton[] {close});
    }

    protected JComponent buildOKCancelButtonBar() {
        JButton ok = new JButton(getOKAction());
        // Default button, so Enter accepts the dialog.
        getRootPane().setDefaultButton(ok);
        return buildBar(new JButton[] {ok, new JButton(getCancelAction())});
    }

    private static JComponent buildBar(JButton[] buttons) {
        // Right aligned with 6 pixel gaps between buttons and no vertical gap.
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        for (int i = 0; i < buttons.length; i++) {
            bar.add(buttons[i]);
        }
        return bar;
    }
}
