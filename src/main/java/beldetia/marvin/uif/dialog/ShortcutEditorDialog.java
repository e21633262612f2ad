package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.dialog.view.ShortcutEditorView;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class ShortcutEditorDialog extends AbstractDialog {
    /**
     * Public, unlike the other providers; the context must be a ShortcutModel.
     */
    public static final DialogProvider PROVIDER = new DialogProvider() {
        public AbstractDialog create(Window owner, Object context) {
            return ShortcutEditorDialog.create(owner, (ShortcutModel) context);
        }
    };

    private ShortcutModel model;
    private ResourceBundle bundle;

    /**
     * Creates a new ShortcutEditorDialog using the specific context.
     * @param owner {@link Dialog} owner of the new dialog
     * @param context shortcut model
     */
    public ShortcutEditorDialog(Dialog owner, ShortcutModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new ShortcutEditorDialog using the specific context.
     * @param owner {@link Frame} owner of the new dialog
     * @param context shortcut model
     */
    public ShortcutEditorDialog(Frame owner, ShortcutModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new ShortcutEditorDialog using the specific
     * context and parent window.
     * @param owner         window used to create the {@link beldetia.marvin.uif.util.swing.AbstractDialog}
     * @param context shortcut model
     * @return an instance of the ShortcutEditorDialog
     */
    public static ShortcutEditorDialog create(Window owner,
            ShortcutModel context) {
        // Any owner that is not a Frame is cast to Dialog, so null ends in the Dialog constructor.
        if (owner instanceof Frame) {
            return new ShortcutEditorDialog((Frame) owner, context);
        } else {
            return new ShortcutEditorDialog((Dialog) owner, context);
        }
    }

    private void init(ShortcutModel context) {
        bundle = BundleUtil.getBundle("beldetia.marvin.uif.dialog.dialog",
                                      getClass());
        // A missing title key gives an empty title.
        setTitle(Utils.getString(bundle, "ShortcutDialog.title", ""));

        model = context;
    }

    protected JComponent buildButtonBar() {
        // The only dialog here with OK and Cancel, since edits in it can be cancelled.
        return buildOKCancelButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new ShortcutEditorView(model).getComponent();
    }
}
