package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CategoriesView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Dialog to edit categories.
 */
public class CategoriesDialog extends AbstractDialog {
    /**
     * Lets other dialogs open this one without a compile-time link; context must be a
     * CategoriesModel, otherwise the cast throws.
     */
    static DialogProvider PROVIDER = new DialogProvider() {
        public AbstractDialog create(Window owner, Object context) {
            return CategoriesDialog.create(owner, (CategoriesModel) context);
        }
    };

    private CategoriesModel model;
    private ResourceBundle bundle;

    /**
     * Creates a new CategoriesDialog using the specific context.
     * @param owner {@link Dialog} owner of the new dialog
     * @param context categories model
     */
    public CategoriesDialog(Dialog owner, CategoriesModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new CategoriesDialog using the specific context.
     * @param owner {@link Frame} owner of the new dialog
     * @param context categories model
     */
    public CategoriesDialog(Frame owner, CategoriesModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new CategoriesDialog using the specific
     * context and parent window.
     * @param owner         window used to create the {@link beldetia.marvin.uif.util.swing.AbstractDialog}
     * @param context categories model
     * @return an instance of the CategoriesDialog
     */
    public static CategoriesDialog create(Window owner, CategoriesModel context) {
        // Any owner that is not a Frame is cast to Dialog, so a null owner or another Window type
        // ends in the Dialog constructor or a ClassCastException.
        if (owner instanceof Frame) {
            return new CategoriesDialog((Frame) owner, context);
        } else {
            return new CategoriesDialog((Dialog) owner, context);
        }
    }

    private void init(CategoriesModel context) {
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog",
                                      getClass());
        // A missing title key gives an empty title instead of an exception.
        setTitle(Utils.getString(bundle, "CategoriesDialog.title", ""));

        this.model = context;
    }

    protected JComponent buildButtonBar() {
        // Passes false to buildCloseButtonBar, unlike the other dialogs that call the no-argument
        // form.
        return buildCloseButtonBar(false);
    }

    protected JComponent buildContentPanel() {
        CategoriesView view = new CategoriesView(model);
        // The view's default button is set so Enter triggers it; the view is built here, after
        // init has set model.
        getRootPane().setDefaultButton(view.getDefaultButton());
        return view.getComponent();
    }
}
