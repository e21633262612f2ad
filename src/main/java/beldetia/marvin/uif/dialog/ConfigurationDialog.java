/*
 * Shows a configuration view for a GUI module, built over a model that is handed the
 * customize-dialog provider. showDialog picks a constructor by owner type and opens the dialog,
 * while init stores the module and loads the title.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.ConfigurationView;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class ConfigurationDialog extends AbstractDialog {
    private GUIModule module;

    public ConfigurationDialog(Frame owner, GUIModule module) {
        super(owner);
        init(module);
    }

    public ConfigurationDialog(Dialog owner, GUIModule module) {
        super(owner);
        init(module);
    }

    public static void showDialog(Window owner, GUIModule module) {
        AbstractDialog dialog;

        if (owner instanceof Frame) {
            dialog = new ConfigurationDialog((Frame) owner, module);
        } else if (owner instanceof Dialog) {
            dialog = new ConfigurationDialog((Dialog) owner, module);
        } else {
            // Owners that are neither Frame nor Dialog, including null, get a null Dialog owner;
            // the cast selects one constructor, since a bare null would be ambiguous.
            dialog = new ConfigurationDialog((Dialog) null, module);
        }

        dialog.open();
    }

    private void init(GUIModule module) {
        ResourceBundle bundle;

        this.module = module;
        bundle = BundleUtil.getBundle(
                ConfigurationDialog.class.getName(), getClass());
        // Unlike the dialogs that use Utils.getString with a default, a missing key here makes
        // ResourceBundle.getString throw.
        setTitle(bundle.getString("ConfigurationDialog.title"));
    }

    protected JComponent buildContentPanel() {
        return new ConfigurationView(new ConfigurationModel(module, CustomizeDialog.PROVIDER)).getComponent();
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }
}
