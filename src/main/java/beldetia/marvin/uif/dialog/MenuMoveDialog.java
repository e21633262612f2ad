package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.view.ItemMoveView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Dialog for moving items of a group.
 */
public class MenuMoveDialog extends AbstractDialog {
    /**
     * The context must be an ItemGroupModel, otherwise the cast throws.
     */
    final static DialogProvider PROVIDER = new DialogProvider() {
        public AbstractDialog create(Window owner, Object context) {
            return MenuMoveDialog.create(owner, (ItemGroupModel) context);
        }
    };

    private ResourceBundle bundle;
    private ItemGroupModel model;

    /**
     * Creates a new MenuMoveDialog using the specified context.
     * @param owner {@link Dialog} which will be the the owner of
     *      the new dialog.
     * @param context GUI context
     */
    public MenuMoveDialog(Dialog owner, ItemGroupModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new MenuMoveDialog using the specified context.
     * @param owner {@link Frame} which will be the the owner of
     *      the new dialog.
     * @param context GUI context
     */
    public MenuMoveDialog(Frame owner, ItemGroupModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new MenuMoveDialog using the specified context and parent
     * window.
     * @param owner window used to creare the {@link AbstractDialog}
     * @param context GUI context
     * @return an instance of the MenuMoveDialog
     */
    public static MenuMoveDialog create(Window owner, ItemGroupModel context) {
        // Any owner that is not a Frame is cast to Dialog, so null ends in the Dialog constructor.
        if (owner instanceof Frame) {
            return new MenuMoveDialog((Frame) owner, context);
        } else {
            return new MenuMoveDialog((Dialog) owner, context);
        }
    }

    private void init(ItemGroupModel context) {
        // model is set before the title, ahead of buildContentPanel which reads it.
        this.model = context;
        // The bundle name is this class name, so the title key is the short dialog.title.
        bundle = BundleUtil.getBundle(MenuMoveDialog.class.getName(),
                                      getClass());
        setTitle(bundle.getString("dialog.title"));
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new ItemMoveView(model).getComponent();
    }
}
