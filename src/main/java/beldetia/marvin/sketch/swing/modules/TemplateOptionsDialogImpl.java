package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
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
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The template setting dialog window.
 */
public class TemplateOptionsDialogImpl extends AbstractDialog
{
    /** The dialog title, shown in the window title bar. */
    private static final String TITLE = "Template Options";

    /**
     * A reference to JSketcher's panel.
     */
    private SketchPanel sketchPanel;

    /** Spinner for setting the maximum number of loaded molecules. */
    private JSpinner maxTemplateCountSpinner;
    
    /** Spinner for setting the maximum number of buttons. */
    private JSpinner maxToolbarTemplateCountSpinner;
    
    /** Spinner for setting the size of the template images. */
    private JSpinner templateSizeSpinner;

    /** Combo for the different behaviors after placing a template. */
    private JComboBox behaviorComboBox;

    /**
     * Constructor for the template options window.
     *
     * @param frame JFrame in which the dialog is centered.
     * @param panel JSketcher's panel.
     */
    public TemplateOptionsDialogImpl(Frame frame, SketchPanel panel) {
        super(frame, TITLE, true);
        sketchPanel = panel;
    }

    /**
     * Constructor for the template options window. This is to be used if you needed
     * to popup the dialog from another dialog window.
     *
     * @param dialog JDialog in which the dialog is centered.
     * @param panel JSketcher's panel.
     */
    public TemplateOptionsDialogImpl(Dialog dialog, SketchPanel panel) {
        super(dialog, TITLE, true);
        sketchPanel = panel;
    }

    /**
     * Creates an OK/Cancel button bar.
     */
    protected JComponent buildButtonBar() {
		return buildOKCancelButtonBar();
    }
    
    /**
     * Creates the content panel of the dialog window.
     */
    protected JComponent buildContentPanel() {
        JPanel panel = new JPanel();
        CellConstraints cc = new CellConstraints();
        panel.setLayout(new FormLayout(
            	new ColumnSpec[] {
            		FormFactory.DEFAULT_COLSPEC,
            		FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
            		new ColumnSpec("max(default;30dlu)"),
            		FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
            		new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)            	
            	},
            	new RowSpec[] {
            		FormFactory.DEFAULT_ROWSPEC,
            		FormFactory.UNRELATED_GAP_ROWSPEC,
            		FormFactory.DEFAULT_ROWSPEC,
            		FormFactory.UNRELATED_GAP_ROWSPEC,
            		FormFactory.DEFAULT_ROWSPEC,
            		FormFactory.UNRELATED_GAP_ROWSPEC,
            		FormFactory.DEFAULT_ROWSPEC,
            	}
            ));

        // Adding a title that describes what this Spinner is about.
        panel.add(new JLabel("Maximum number of loaded molecules:"),cc.xy(1,1));
        
        // Adding the spinner for setting the maximum number of loaded molecules.
        maxTemplateCountSpinner = new JSpinner();
        // Minimum 10 and step 10 with no upper bound; the current count is the start value, so a
        // stored count below 10 would fall outside the model's range.
        maxTemplateCountSpinner.setModel(new SpinnerNumberModel(sketchPanel.getTemplatePresentationModel().getMaxTemplateCount(), 10, null, 10));
        panel.add(maxTemplateCountSpinner, cc.xy(3,1));
        
        // Adding a title that describes what the combo is about.
        panel.add(new JLabel("Behavior of coordinates:"), cc.xy(1,3));
        
        // The different behavior of the template set the combo model and set the current one.
        behaviorComboBox = new JComboBox();
        // The order of these entries must match the behavior codes of the template handler, since
        // the selected index is stored and restored as the behavior value.
        behaviorComboBox.setModel(new DefaultComboBoxModel(
        		new String[] {
        			"As in the original structures",
        			"Always perform Clean2D",
        			"Always perform Clean3D",
        		}
        	));
        // The stored behavior is used directly as an index, so it must lie between 0 and 2.
        behaviorComboBox.setSelectedIndex(sketchPanel.getTemplateHandler().getTemplateBehavior());
        panel.add(behaviorComboBox, cc.xywh(3, 3, 3, 1));
        
        // Label for the spinner for setting the template thumbnail image size.
        panel.add(new JLabel("Size of template images (pixels):"), cc.xy(1,5));
        
        // Adding the spinner for setting the thumbnail size.
        templateSizeSpinner = new JSpinner();
        // Thumbnail size is limited to 20 to 500 pixels in steps of 10, starting from the
        // handler's current size.
        templateSizeSpinner.setModel(
        	new SpinnerNumberModel(sketchPanel.getTemplateHandler().getTemplateLabelSize(), 20, 500, 10)
        );
        panel.add(templateSizeSpinner, cc.xy(3, 5));
        
        // Adding a title that describes what this Spinner is about.
        panel.add(new JLabel("Maximum number of buttons:"),cc.xy(1,7));
        
        // Adding the spinner for setting the maximum number of collection buttons.
        maxToolbarTemplateCountSpinner = new JSpinner();
        // One to fifty toolbar buttons, changed by one; the start value is read from the
        // presentation model while the OK action writes it through the template handler.
        maxToolbarTemplateCountSpinner.setModel(
        	new SpinnerNumberModel(
        		sketchPanel.getTemplatePresentationModel().getMaxToolBarActionCount(),
        		1, 50, 1
        	));
        panel.add(maxToolbarTemplateCountSpinner, cc.xy(3,7));
 
        return panel;
    }

    
    /**
     * Creates the action for the OK functionality. It also applies the values.
     */
    protected Action getOKAction() {
        return new OKAction();
    }

    // OK Action for the Template Options dialog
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
            // Applying the new maximum number of loaded molecules.
            Integer maxTemplateCount = (Integer)maxTemplateCountSpinner.getValue();
            // The spinner models are numeric models built with Integer bounds and steps, so their
            // values can be cast to Integer.
            sketchPanel.getTemplateHandler().setMaxTemplateCount(maxTemplateCount.intValue());
            
            // Applying the new maximum number of buttons setting.
            Integer maxToolBarActionCount = (Integer)maxToolbarTemplateCountSpinner.getValue();
            // The Integer is auto-unboxed here; the spinner never yields null, since its model
            // always holds a value.
            sketchPanel.getTemplateHandler().setMaxToolBarActionCount(maxToolBarActionCount);

            // Applies the new combo setting.
            sketchPanel.getTemplateHandler().setTemplateBehavior(behaviorComboBox.getSelectedIndex());
            
            // Applies the new template size.
            Integer templateLabelSize = (Integer) templateSizeSpinner.getValue();
            sketchPanel.getTemplateHandler().setTemplateLabelSize(templateLabelSize);

            // doOk runs only after every setting has been applied, so the dialog closes with the
            // new values already in effect.
            doOk();
        }
    }
}
