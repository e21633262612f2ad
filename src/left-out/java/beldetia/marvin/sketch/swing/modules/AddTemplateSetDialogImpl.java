/*
 * Modal dialog that asks for a template set location, typed in or picked with a file chooser, and
 * registers it with the sketch panel's template handler when OK is pressed. The content is a
 * one-row form with a label, a growing text field and a Browse button. The OK action turns
 * backslashes into forward slashes, takes the text after the last slash as the set name, builds a
 * file URL from the path, and then calls doOk.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Implements the Add Template Set dialog.
 */
public class AddTemplateSetDialogImpl extends AbstractDialog {

    private static final String TITLE = "Add Template Set";

    private JTextField pathTextField;
    private SketchPanel sketchPanel;


    public AddTemplateSetDialogImpl(Frame frame, SketchPanel sketchPanel) {
        super(frame, TITLE, true);
        this.sketchPanel = sketchPanel;

    }

    public AddTemplateSetDialogImpl(Dialog dialog, SketchPanel sketchPanel) {
        super(dialog, TITLE, true);
        this.sketchPanel = sketchPanel;
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        final JPanel panel = new JPanel();
        final DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        final CellConstraints cc = new CellConstraints();
        // Columns: label, gap, a field at least 150dlu wide that takes the extra width, gap,
        // button. Components are placed only in row 1.
        panel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec("max(default;150dlu):grow"),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC,
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                }));

        final JLabel locationLabel = compFactory.createLabel("Location:");
        panel.add(locationLabel, cc.xy(1, 1));

        pathTextField = new JTextField();
        panel.add(pathTextField, cc.xy(3, 1));

        final JButton browseButton = new JButton();
        browseButton.setText("Browse...");
        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setMultiSelectionEnabled(false);
                // Both files and directories can be chosen, so a set can be a folder or a single
                // file.
                fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                final int returnValue = fileChooser.showOpenDialog(panel);
                // Cancelling the chooser leaves the typed text unchanged.
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    pathTextField.setText(fileChooser.getSelectedFile().getPath());
                }
            }
            
        });
        panel.add(browseButton, cc.xy(5, 1));

        return panel;
    }

    /**
     * A new OKAction is returned on each call and replaces the default OK behaviour with
     * registration of the set.
     */
    @Override
    protected Action getOKAction() {
        return new OKAction();
    }


    private class OKAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public OKAction() {
            super("OK");
        }

        public void actionPerformed(ActionEvent e) {
            final String path = pathTextField.getText().replaceAll("\\\\", "/");
            final int index = path.lastIndexOf("/");
            if (index != -1) {
                final String setName = path.substring(index + 1);
                sketchPanel.getTemplateHandler().addTemplateSet(setName, "file:///" + path);
            }
            else {
                sketchPanel.getTemplateHandler()
                        .addTemplateSet("Custom Templates", "file:///" + path);
            }
            // Runs after the set is registered, in both branches.
            doOk();
        }

    }

}
