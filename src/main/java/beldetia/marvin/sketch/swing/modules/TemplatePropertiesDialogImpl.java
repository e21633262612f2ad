package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for editing a template's name and left abbreviation.
 */
public class TemplatePropertiesDialogImpl extends AbstractDialog
{
    // The dialog title, shown in the window title bar.
    private static final String TITLE = "Template Properties";

    /** The action this dialog instance belongs to. */
    private TemplateAction templateAction;
    
    /** Field in which the user can enter the name. */
	private JTextField name;
    
    /** Field in which the user can enter the left abbreviation. */
	private JTextField leftAbbreviation;

    /** Field for the right abbreviation. */
	private JTextField rightAbbreviation;
	
    /**
     * A reference to JSketcher's panel. 
     */
    private SketchPanel sketchPanel;

    /**
     * Constructor
     *
     * @param frame JFrame in which the dialog is centered.
     * @param panel JSketcher's panel.
     * @param action the template action
     */
    public TemplatePropertiesDialogImpl(Frame frame, SketchPanel panel, TemplateAction action) {
        super(frame, TITLE, true);
        sketchPanel = panel;
        templateAction = action;
    }

    /**
     * Constructor
     *
     * @param dialog JDialog in which the dialog is centered.
     * @param panel JSketcher's panel.
     * @param action the template action
     */
    public TemplatePropertiesDialogImpl(Dialog dialog, SketchPanel panel, TemplateAction action) {
        super(dialog, TITLE, true);
        sketchPanel = panel;
        templateAction = action;
    }

    /**
     * Creates an OK/Cancel button bar.
     */
    protected JComponent buildButtonBar() {
		return buildOKCancelButtonBar();
    }
    
    /**
     * Creates the content panel of the template properties dialog.
     */
    protected JComponent buildContentPanel() {
        JPanel panel = new JPanel();
        CellConstraints cc = new CellConstraints();
        panel.setLayout(new FormLayout(
            	new ColumnSpec[] {
            		FormFactory.DEFAULT_COLSPEC,
            		FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
            		new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)            	
            	},
            	new RowSpec[] {
            		FormFactory.DEFAULT_ROWSPEC,
            		FormFactory.LINE_GAP_ROWSPEC,
            		FormFactory.DEFAULT_ROWSPEC,
            	}
            ));

        // Adding a label for the name of the specific template.
        panel.add(new JLabel("Name:"),cc.xy(1,1));
        
        // Adding the field for editing the name.
        name = new JTextField();
        // The field is filled with the template's long name, while the OK action writes the text
        // back through the action's setName.
        name.setText(templateAction.getTemplate().getLongName());
        panel.add(name, cc.xy(3, 1));
        
        // Adding a title that describes the abbreviation of the specific template.
        panel.add(new JLabel("Abbreviation:"),cc.xy(1,3));
        
        // Adding the field for editing the abbreviation.
        leftAbbreviation = new JTextField();
        // Only the left abbreviation gets a field here; the right abbreviation field is declared
        // but never created.
        leftAbbreviation.setText(templateAction.getTemplate().getLeftAbbreviation());
        panel.add(leftAbbreviation, cc.xy(3, 3));
        
        return panel;
    }

    
    /**
     * Creates the action for the OK functionality. It also applies the values.
     */
    protected Action getOKAction() {
        return new OKAction();
    }

    // OK Action for the Template Properties dialog
    private class OKAction extends AbstractAction
    {
    	private static final long serialVersionUID = 1L;

		public OKAction()
        {
            super("OK");
        }

        // OK button was pressed, set the new values
        public void actionPerformed(ActionEvent e)
        {
            // Assigns the new name to the template.
            templateAction.setName(name.getText());
            
            // Assigns the new abbreviation to the template.
            templateAction.getTemplate().setLeftAbbreviation(leftAbbreviation.getText());
            
            // Resets the My Templates collection.
            sketchPanel.getTemplateHandler().resetMyTemplates();
            doOk();
        }
    }
}
