package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.PopupManagerModel;
import beldetia.marvin.uif.dialog.view.PopupView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Dialog for editing popup menus.
 */
public class PopupDialog extends AbstractDialog {
    private PopupManagerModel model;
    private ResourceBundle bundle;

    /**
     * Creates a new PopupDialog using the specified context.
     * @param owner {@link Dialog} which will be the the owner of the new
     *      dialog.
     * @param context GUI context
     */
    public PopupDialog(Dialog owner, PopupManagerModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new PopupDialog using the specified context.
     * @param owner {@link Frame} which will be the the owner of the new
     *      dialog.
     * @param context GUI context
     */
    public PopupDialog(Frame owner, PopupManagerModel context) {
        super(owner);
        init(context);
    }

    public void close() {
        super.close();
        // The model is released after the dialog closes.
        model.release();
    }

    private void init(PopupManagerModel context) {
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog",
                                      getClass());
        // Reuses the MenuDialog title key from the shared bundle.
        setTitle(bundle.getString("MenuDialog.title"));

        this.model = context;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new PopupView(model).getComponent();
    }
}
