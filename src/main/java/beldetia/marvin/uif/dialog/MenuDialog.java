package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.MenuManagerModel;
import beldetia.marvin.uif.dialog.view.MenuView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Dialog for editing menus.
 */
public class MenuDialog extends AbstractDialog {
    private MenuManagerModel model;
    private ResourceBundle bundle;

    /**
     * Creates a new MenuDialog using the specified context.
     * @param owner {@link Dialog} which will be the the owner of
     *      the new dialog.
     * @param context GUI context
     */
    public MenuDialog(Dialog owner, MenuManagerModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new MenuDialog using the specified context.
     * @param owner {@link Frame} which will be the the owner of
     *      the new dialog.
     * @param context GUI context
     */
    public MenuDialog(Frame owner, MenuManagerModel context) {
        super(owner);
        init(context);
    }

    public void close() {
        super.close();
        // The model is released after the dialog closes; the model must not be used again
        // afterwards.
        model.release();
    }

    private void init(MenuManagerModel context) {
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog",
                                      getClass());
        // A missing title key throws.
        setTitle(bundle.getString("MenuDialog.title"));

        this.model = context;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new MenuView(model).getComponent();
    }
}
