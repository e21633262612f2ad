package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CustomizeView;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class CustomizeDialog extends AbstractDialog {
    /**
     * The context must be a GUIModule; the model is built from its registries.
     */
    final static DialogProvider PROVIDER = new DialogProvider() {
        public AbstractDialog create(Window owner, Object context) {
            return CustomizeDialog.create(owner, (GUIModule) context);
        }
    };

    private ResourceBundle bundle;
    private CustomizeGUIModel model;

    /**
     * Creates a new CustomizeDialog using the specific context.
     *
     * @param owner   {@link Dialog} owner of the new dialog
     * @param context GUI model
     */
    public CustomizeDialog(Dialog owner, CustomizeGUIModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new CustomizeDialog using the specific context.
     *
     * @param owner   {@link Frame} owner of the new dialog
     * @param context GUI model
     */
    public CustomizeDialog(Frame owner, CustomizeGUIModel context) {
        super(owner);
        init(context);
    }

    /**
     * Creates a new CustomizeDialog using the specific context and parent window.
     *
     * @param owner         window used to create the {@link beldetia.marvin.uif.util.swing.AbstractDialog}
     * @param context GUI module
     * @return an instance of the CustomizeDialog
     */
    public static CustomizeDialog create(Window owner, GUIModule context) {
        // Delegates to the registry form, which builds a fresh CustomizeGUIModel for each call.
        return create(owner,
                context.getGUIRegistry(),
                context.getActions(),
                context.getShortcutManager());
    }

    /**
     * Creates a new CustomizeDialog using the specific context and parent window.
     *
     * @param owner         window used to create the {@link beldetia.marvin.uif.util.swing.AbstractDialog}
     * @param context GUI model
     * @return an instance of the CustomizeDialog
     */
    public static CustomizeDialog create(Window owner, CustomizeGUIModel context) {
        // Any owner that is not a Frame is cast to Dialog, so null ends in the Dialog constructor.
        if (owner instanceof Frame) {
            return new CustomizeDialog((Frame) owner, context);
        } else {
            return new CustomizeDialog((Dialog) owner, context);
        }
    }

    /**
     * Creates a new CustomizeDialog using the specific registries and parent window.
     *
     * @param owner            window used to create the {@link beldetia.marvin.uif.util.swing.AbstractDialog}
     * @param guiRegistry      the gui registry
     * @param actionRegistry   the action registry
     * @param shortcutRegistry the shortcut registry
     * @return an instance of the CustomizeDialog
     */
    public static CustomizeDialog create(Window owner, GUIRegistry guiRegistry,
            ActionRegistry actionRegistry, ShortcutManager shortcutRegistry) {
        // The providers let the customize view open the category, menu move and shortcut editor
        // dialogs.
        return create(owner, new CustomizeGUIModel(
                guiRegistry, actionRegistry, shortcutRegistry,
                CategoriesDialog.PROVIDER, MenuMoveDialog.PROVIDER,
                ShortcutEditorDialog.PROVIDER));
    }

    private void init(CustomizeGUIModel context) {
        bundle = BundleUtil.getBundle(
                "beldetia.marvin.uif.dialog.dialog", getClass());
        // Unlike CategoriesDialog, a missing title key throws here.
        setTitle(bundle.getString("CustomizeDialog.title"));

        this.model = context;
    }

    public void close() {
        super.close();
        // The model is released only after the dialog has closed.
        model.release();
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    protected JComponent buildContentPanel() {
        return new CustomizeView(model).getComponent();
    }
}
