/*
 * Modal dialog that asks for a file or directory path and registers it as a template set with the
 * sketch panel's template handler. The path can be typed or picked with a chooser. Pressing OK
 * turns it into a file URL, names the set after the last path segment and then closes the dialog
 * through doOk.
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
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddTemplateSetDialogImpl extends AbstractDialog {

    
    private static final String TITLE = "Add Template Set";
    
    private JTextField pathTextField;
    
    private SketchPanel sketchPanel;
    
    public AddTemplateSetDialogImpl(Frame owner, SketchPanel panel) {
        super(owner, TITLE, true);
        this.sketchPanel = panel;
    }
    
    public AddTemplateSetDialogImpl(Dialog owner, SketchPanel panel) {
        super(owner, TITLE, true);
        this.sketchPanel = panel;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    protected JComponent buildContentPanel() {
        JPanel panel = new JPanel();
        final DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        final CellConstraints cc = new CellConstraints();
        // Five columns: a label, a gap, a text field that grows from at least 150dlu, a gap, and
        // the browse button; everything is placed in row 1.
        panel.setLayout(new FormLayout(new ColumnSpec[] {
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec("max(default;150dlu):grow"),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
        }, new RowSpec[] {
        		FormFactory.DEFAULT_ROWSPEC,
        		FormFactory.LINE_GAP_ROWSPEC,
        		FormFactory.DEFAULT_ROWSPEC
        }));

        panel.add(factory.createLabel("Location:"), cc.xy(1, 1));
        pathTextField = new JTextField();
        panel.add(pathTextField, cc.xy(3, 1));
        
        JButton browseButton = new JButton();
        browseButton.setText("Browse...");
        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(false);
                // Allows a single selection of either a file or a directory; cancelling leaves the
                // typed path unchanged.
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                
                // The content panel is the chooser's parent, so the chooser is placed relative to
                // this dialog.
                if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                    pathTextField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        
        panel.add(browseButton, cc.xy(5, 1));
        return panel;
    }

    protected Action getOKAction() {
        return new OKAction();
    }
    
    private class OKAction extends AbstractAction {
        
        private static final long serialVersionUID = 1L;

        public OKAction() {
            super("OK");
        }

        public void actionPerformed(ActionEvent e) {
            String path = pathTextField.getText();
            // The regex matches one backslash, so Windows separators become forward slashes:
            // C:\tpl\rings becomes C:/tpl/rings.
            path = path.replaceAll("\\\\", "/");
            
            int lastSlash = path.lastIndexOf("/");
            if (lastSlash != -1) {
                String title = path.substring(lastSlash + 1);
                sketchPanel.getTemplateHandler().addTemplateSet(title, "file:///" + path);
            } else {
                // A path with no slash at all uses a fixed set name instead.
                sketchPanel.getTemplateHandler().addTemplateSet("Custom Templates", "file:///" + path);
            }
            
            
            // Runs only after the set has been registered.
            doOk();
        }
    }

}
