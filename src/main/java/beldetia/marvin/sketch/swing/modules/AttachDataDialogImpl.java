/*
 * Collects the attributes of a data s-group (field name, value, query operator, units, tag,
 * placement and display limits) and hands them to the sketch editor when OK is pressed.
 * buildContentPanel lays every control out on one FormLayout grid and then calls fillControls,
 * which shows defaults or the values of the DataSgroup set earlier through setDataSgroup. Callers
 * also set the editor action and the selected object; the OK action reads both, may create a new
 * DataSgroup for that selection, and passes the editor a separator-joined string built by
 * fillValues. The name and unit combo models are static, so names and units entered in one dialog
 * show up in later ones. Key releases in the text controls re-run validation, which enables OK
 * only when a name and a value are present and both display limits are the "all" token or an
 * integer.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.Serializable;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * Implementation of AttachDataDialog interface.
 *
 */
public class AttachDataDialogImpl extends AbstractDialog implements AttachDataDialog, Serializable, KeyListener {
    
   
    /**
     * Loaded in init from the class name; it supplies the title, every label, the default field
     * names and the "all" token used by both display-limit fields.
     */
    private ResourceBundle bundle;
    /**
     * Index 0, "none", is the default that fillControls selects; fillValues treats only this entry
     * as "no query operator".
     */
    private static final String[] QUERYVALUES = {"none", "<", ">","<=", ">=", "<>", "between","like", "contains", "="};
    /**
     * Static model of fieldNameCombo, shared by every instance; it grows with bundle defaults,
     * names of edited groups and names confirmed with OK, and nothing here removes entries.
     */
    private static Vector<String> fieldNameValues = new Vector<String>();
    /**
     * Static model of unitsCombo with the same sharing and growth rules as fieldNameValues.
     */
    private static Vector<String> unitValues = new Vector<String>();
    
    private SketchPanel sketchPanel;
    private JComboBox fieldNameCombo;
    private JTextArea fieldValueTextArea;
    private JComboBox queryCombo;
    private JComboBox unitsCombo;
    private JTextField tagTextField;
    private JRadioButton absPlButton;
    private JRadioButton relPlButton;
    private JRadioButton attPlButton;
    private JCheckBox dispUnitsChBox;
    private JTextField dispLinesTextField;
    private JTextField dispCharsTextField;
    
    /**
     * Group being edited; fillControls reads it, and the OK action replaces it whenever the
     * selection is a bracket, rectangle point, atom or bond.
     */
    private DataSgroup dsg = null;
    /**
     * Passed unchanged to editor.edit when OK is pressed.
     */
    private int editorAction;
    /**
     * Selected sketch object; the OK action decides from its type which new group to build, then
     * clears it.
     */
    private Object object;
	/**
	 * Created lazily by getOKAction so that every caller gets the same instance.
	 */
	private Action dialogOKAction;
	

    /**
     * Non-modal with an empty title; init sets the localized title.
     */
    public AttachDataDialogImpl(Dialog parent, SketchPanel sketchPanel) {
    	super(parent, "", false);
        this.sketchPanel = sketchPanel;
        init();
    }
    
    /**
     * Same as the Dialog-owned constructor, but owned by a Frame.
     */
    public AttachDataDialogImpl(Frame parent, SketchPanel sketchPanel) {
    	super(parent, "", false);
        this.sketchPanel = sketchPanel;
        init();
    }
    
    
    /**
     * Init dialog
     */
    private void init() {
        // The bundle has to be loaded first because setTitle and the default-name list below both
        // read it.
        bundle = MolPanel.getResourceBundle(getClass().getName());
        setTitle(bundle.getString("title"));
        
        // A blank first entry makes index 0 an empty name; the isEmpty check keeps the shared
        // static list from getting a second blank entry from later instances.
        if(fieldNameValues.isEmpty()) {
            fieldNameValues.add("");
        }
        
        // Default names are whitespace-separated; the contains check stops a repeated dialog from
        // duplicating them in the shared list.
        StringTokenizer tokenizer = new StringTokenizer(bundle.getString("defaultNames"));
        
        while(tokenizer.hasMoreTokens()) {
            String val = tokenizer.nextToken();
            if(!fieldNameValues.contains(val)) {
                fieldNameValues.add(val);
            }
        }

        
        // Blank first unit, so selecting index 0 in fillControls means "no unit".
        if(unitValues.isEmpty()) {
            unitValues.add("");
        }
        
    }

    /**
     * Returning one cached action means that enabling or disabling it in validateDialog reaches
     * whatever component holds this instance.
     */
    protected Action getOKAction() {
    	if(dialogOKAction == null) {
    		dialogOKAction = new OKAction();
    	}
    	return dialogOKAction;
    }
    
	@Override
	protected JComponent buildButtonBar() {
		return buildOKCancelButtonBar();
	}

	@Override
	protected JComponent buildContentPanel() {
		JPanel panel = new JPanel();
		// Nine columns and twenty-three rows; CellConstraints uses 1-based indices, so "//4" above
		// is column 5 in cc calls. Field controls sit in columns 1 to 5, placement and display
		// controls in columns 7 to 9.
		panel.setLayout(new FormLayout(
				new ColumnSpec[] {
						FormFactory.PREF_COLSPEC, //0 
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC, //1
						new ColumnSpec(Sizes.dluX(20)), //2
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC, //3
						new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT,1.0), //4
						FormFactory.UNRELATED_GAP_COLSPEC, //5
						FormFactory.PREF_COLSPEC, //6
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC, //7
						new ColumnSpec("max(pref;20dlu)"), //8
				},
				new RowSpec[] {
						FormFactory.DEFAULT_ROWSPEC,               //0
						FormFactory.RELATED_GAP_ROWSPEC,           //1
						new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), // 2 
                        FormFactory.LINE_GAP_ROWSPEC,		       //3
                        new RowSpec(RowSpec.FILL, Sizes.DEFAULT,0), // 4 
                        FormFactory.LINE_GAP_ROWSPEC,              //5
                        new RowSpec(RowSpec.FILL, Sizes.DEFAULT,0), //6
                        FormFactory.UNRELATED_GAP_ROWSPEC,	       //7
                        FormFactory.DEFAULT_ROWSPEC,               //8
                        FormFactory.LINE_GAP_ROWSPEC,              //9
                        FormFactory.DEFAULT_ROWSPEC,               //10
                        FormFactory.LINE_GAP_ROWSPEC,              //11
                        FormFactory.DEFAULT_ROWSPEC,               //12
                        FormFactory.LINE_GAP_ROWSPEC,              //13
                        new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), //14
                        FormFactory.LINE_GAP_ROWSPEC,              //15
                        new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), //16
                        FormFactory.LINE_GAP_ROWSPEC,		       //17
                        new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), //18
                        FormFactory.LINE_GAP_ROWSPEC,		       //19
                        new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), //20
                        
                        FormFactory.UNRELATED_GAP_ROWSPEC,
						new RowSpec(RowSpec.CENTER,Sizes.DEFAULT,1.0), // 22
				}
				
		));
        
        CellConstraints cc = new CellConstraints();
        DefaultComponentFactory defaultFactory = DefaultComponentFactory.getInstance();
        createFieldPanel(panel,cc,defaultFactory);
        createAppearancePanel(panel,cc,defaultFactory);
        // Must come after both create calls because fillControls writes into every control they
        // build.
        fillControls(); //set default values and values of this.dsg
		return panel;
	}

    public void setEditorAction(int editorAction) {
        this.editorAction = editorAction;
    }
    
    public DataSgroup getDataSgroup() { 
        return dsg; 
    }

    /**
     * fillControls reads this field when the content panel is built, so the value present then
     * decides whether the controls show defaults or this group's values.
     */
    public void setDataSgroup(DataSgroup dsg) {
        this.dsg = dsg; 
    }

    /**
     * Read only when OK is pressed.
     */
    public void setSelection(Object selection) {
        this.object = selection; 
    }
    
    
    /**
     * Fill all necessary values for string commands 
     * @return Values of dataSgroup in a String
     */
    private String fillValues() {
        
        //Create the string
        StringBuffer buffer = new StringBuffer(300);
       
        //fields separator
        char sepChar = '\u9999';
        
        //Create the value string
        buffer.append(sepChar);
        // The string begins with a separator, and every value follows its own separator in this
        // fixed order: absolute flag, data, detached flag, chars, lines, field name, query
        // operator, query value, tag, unit display, units.
        buffer.append(absPlButton.isSelected());//Abs dispLoc
        buffer.append(sepChar);
        buffer.append(fieldValueTextArea.getText()); //Data
        buffer.append(sepChar);
        // Detached is true for both the absolute and the relative placement and false only for
        // attached.
        buffer.append(!attPlButton.isSelected()); //Dettached
        buffer.append(sepChar);
        
        
        String chars = dispCharsTextField.getText();
        String allVal = bundle.getString("dispAllValue");
        
        // The "all" token, in any case, becomes 0, and any other text is parsed, so "12" is
        // written as 12; isValidDialog accepts exactly these two forms.
        buffer.append(chars.equalsIgnoreCase(allVal) ? 0: Integer.parseInt(chars)); //DisplayedChars
        buffer.append(sepChar);
        
        String lines = dispLinesTextField.getText();

        buffer.append(lines.equalsIgnoreCase(allVal)? 0: Integer.parseInt(lines));    //DisplayedLines
        buffer.append(sepChar);
        
        // A name typed into the editable combo is kept in the shared list so later dialogs offer
        // it.
        String tmp = (String)fieldNameCombo.getSelectedItem();
        if(!fieldNameValues.contains(tmp)) {
            fieldNameValues.add(tmp);
        }
        buffer.append(tmp);                            //field name
        buffer.append(sepChar);
        tmp = (String)queryCombo.getSelectedItem();
        // For example "<=" produces "mQ" followed by "<=", while "none" produces "none" twice.
        buffer.append(tmp.equals("none") ? "none" : "mQ");//Query op
        buffer.append(sepChar);
        buffer.append(tmp);                            //Query value
        buffer.append(sepChar);
        tmp = tagTextField.getText();
        
        // Only the first character of the tag is used; an empty tag becomes a space.
        buffer.append(tmp.length() == 0 ? ' ' : tmp.charAt(0)); //Tag
        buffer.append(sepChar);
        buffer.append(dispUnitsChBox.isSelected());       //Unit display
        buffer.append(sepChar);
        tmp = (String)unitsCombo.getSelectedItem();
        if(tmp != null) {
            if(!unitValues.contains(tmp)) {
                unitValues.add(tmp);
            }
        }
        buffer.append(tmp == null || tmp.length() == 0 ? "\u9998" : tmp);

        return buffer.toString();
    }
    
    
    /**
     * Fill controls according to values of this.dsg
     */
    private void fillControls() {
        // With no existing group the controls get their defaults; the OK button is re-validated
        // on both paths.
        if (this.dsg == null) {
            // Default state: blank name and unit, query "none", absolute placement, units shown
            // and both limits set to "all".
            fieldNameCombo.setSelectedIndex(0);
            fieldNameCombo.getEditor().selectAll();
            fieldValueTextArea.setText("");
            queryCombo.setSelectedIndex(0);
            unitsCombo.setSelectedIndex(0);
            tagTextField.setText("");
            relPlButton.setSelected(false);
            attPlButton.setSelected(false);
            absPlButton.setSelected(true);
            dispUnitsChBox.setSelected(true);
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
            dispCharsTextField.setText(bundle.getString("dispAllValue"));
            // Run here and on the other branch because the defaults (empty name and value) leave
            // OK disabled.
            validateDialog();
        } else {
            //Name field
            if (!fieldNameValues.contains(dsg.getFieldName())) {
                // The name is added to the model first so setSelectedItem can select a listed
                // entry.
                fieldNameValues.add(dsg.getFieldName());
            }        
            fieldNameCombo.setSelectedItem(dsg.getFieldName());
            fieldNameCombo.getEditor().selectAll();
    
            //Value field
            fieldValueTextArea.setText(dsg.getData());
            
            //Query field
            if (dsg.getQueryOp() != null) {
                // An operator missing from QUERYVALUES cannot be selected in this non-editable
                // combo.
                queryCombo.setSelectedItem(dsg.getQueryOp());
            } else {
                queryCombo.setSelectedIndex(0);
            }
            
            //Unit field
            if(dsg.getUnits() != null) {
                if (!unitValues.contains(dsg.getUnits())) {
                    unitValues.add(dsg.getUnits());
                }
                unitsCombo.setSelectedItem(dsg.getUnits());
            } else {
                unitsCombo.setSelectedIndex(0);
            }
            
            //Tag field
            tagTextField.setText(String.valueOf(dsg.getTag()));

            //Placement controlgroup
            relPlButton.setSelected(dsg.isDataDetached()
                    && !dsg.isAbsolutePlacement());
            // Exactly one button is true: not detached gives attached, detached and absolute gives
            // absolute, detached and not absolute gives relative.
            attPlButton.setSelected(!dsg.isDataDetached());
            absPlButton.setSelected(dsg.isDataDetached()
                    && dsg.isAbsolutePlacement());

            //Display controlgroup
            dispUnitsChBox.setSelected(dsg.isUnitDisplayed());

            // A stored 0 maps back to the "all" token, matching fillValues; 5 is shown as "5".
            if (dsg.getDisplayedLines() == 0) {
                dispLinesTextField.setText(bundle.getString("dispAllValue"));
            } else {
                dispLinesTextField.setText(String.valueOf(dsg.getDisplayedLines()));
            }
            
            // Same 0-means-all mapping as for lines.
            if(dsg.getDisplayedChars() == 0) {
                dispCharsTextField.setText(bundle.getString("dispAllValue"));
            } else {
                dispCharsTextField.setText(String.valueOf(dsg.getDisplayedChars()));
            }
            
            validateDialog();
        }
        
    }
    
    /**
     * Validate ok button
     */
    private void validateDialog() {
    	// Called after every change that can affect isValidDialog, such as key releases, combo
    	// selections and control filling.
    	getOKAction().setEnabled(isValidDialog());
    }
        
    
    /**
     * Creates field panel, including atributes
     */
    private void createFieldPanel(JPanel parent,CellConstraints cc, DefaultComponentFactory defaultFactory) {
        
        // Separator across columns 1 to 5 of the first row; the fields below start in column 3.
        parent.add(defaultFactory.createSeparator(bundle.getString("fieldLabel")), cc.xywh(1,1,5,1));

        //Name
        parent.add(new JLabel(bundle.getString("nameLabel")),cc.xy(1,3));
        fieldNameCombo = new JComboBox(fieldNameValues);
        fieldNameCombo.setEditable(true);
        // The action listener covers picking a name from the list; the key listener on the editor
        // component covers typing.
        fieldNameCombo.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		validateDialog();
        	}
        });
        fieldNameCombo.getEditor().getEditorComponent().addKeyListener(this);
        parent.add(fieldNameCombo,cc.xywh(3,3,3,1));

        //Value
        parent.add(new JLabel(bundle.getString("valueLabel")),cc.xywh(1, 5, 1,9));
        fieldValueTextArea = new JTextArea(4, 16);
        // Typing in the value area re-runs validation, because an empty value disables OK.
        fieldValueTextArea.addKeyListener(this);
        parent.add(new JScrollPane(fieldValueTextArea, 
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),cc.xywh(3, 5, 3,9));
        
        //Query
        parent.add(new JLabel(bundle.getString("queryLabel")),cc.xy(1,17));    
        // Not editable, so fillValues only ever sees one of these ten strings.
        Vector comboItems = new Vector(QUERYVALUES.length);
        comboItems.addAll(Arrays.asList(QUERYVALUES));
        queryCombo = new JComboBox(comboItems);

        parent.add(queryCombo,cc.xywh(3, 17, 3, 1));
        
        //Units
        parent.add(new JLabel(bundle.getString("unitsLabel")),cc.xy(1,19));
        // Editable, so the user can type a unit that is not listed.
        unitsCombo = new JComboBox(unitValues);
        unitsCombo.setEditable(true);
        parent.add(unitsCombo,cc.xywh(3, 19, 3, 1));
        
        //Tag
        parent.add(new JLabel(bundle.getString("tagLabel")),cc.xy(1,21));    
        tagTextField = new JTextField(1);
        tagTextField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char actchar = e.getKeyChar();
                
                // Backspace, delete, enter and tab always pass through so the tag can still be
                // cleared or focus moved.
                if(actchar=='\b'
                     || actchar==KeyEvent.VK_DELETE
                     || actchar==KeyEvent.VK_ENTER
                     || actchar==KeyEvent.VK_TAB) {
                    return;
                }
                // A character is accepted only while the field is empty; with "A" present, typing
                // "B" is consumed.
                if(tagTextField.getText().length()==0) {
                    return;
                }
                e.consume();
            }
          });
        parent.add(tagTextField,cc.xy(3,21));
    }

    
    
    /**
     * Creates appearance panel; the placement and display boxes are added to the parent panel
     * Implements Dta s-group's display attributes
     */
    private JPanel createAppearancePanel(JPanel parent,CellConstraints cc, DefaultComponentFactory defaultFactory) {

        // The placement and display controls are added straight into the parent grid, columns 7 to
        // 9.
        JPanel panel = SwingUtil.createSubPanel(bundle.getString("appearanceLabel"));
        panel.setLayout(new GridBagLayout());
        SwingUtil.createTopLeftConstraints().insets.right=10;

        createPlacementBox(parent,cc, defaultFactory);
        createDisplayBox(parent,cc, defaultFactory);
        return panel;
    }
    
    /**
     * Create display box
     */
    private void createDisplayBox(JPanel parent,CellConstraints cc, DefaultComponentFactory defaultFactory) {

        // Display section starts at row 9, below the three placement buttons in rows 3 to 7.
        parent.add(defaultFactory.createSeparator(bundle.getString("displayLabel")), cc.xywh(7,9,3,1));
        
        // display box
        JPanel displayBox = SwingUtil.createSubPanel(bundle.getString("displayLabel"));
        displayBox.setLayout(new GridBagLayout());
        SwingUtil.createTopLeftConstraints().insets.right=10;
        
        //Show units chk box
        dispUnitsChBox = new JCheckBox(bundle.getString("dUnitsLabel"));
        // Units shown by default, matching the default state in fillControls.
        dispUnitsChBox.setSelected(true);    
        dispUnitsChBox.addKeyListener(this);
        parent.add(dispUnitsChBox,cc.xy(7,15));
        
        //maximum line to show
        parent.add(new JLabel(bundle.getString("dispLinesLabel")),cc.xy(7,11));
        // Starts as the "all" token, which isValidDialog accepts without parsing.
        dispLinesTextField = new JTextField(bundle.getString("dispAllValue"));
        dispLinesTextField.addKeyListener(this);
        parent.add(dispLinesTextField,cc.xy(9,11));
        
        //maximum char to show
        parent.add(new JLabel(bundle.getString("dispCharsLabel")),cc.xy(7,13));
        // Same "all" default and validation as the lines field.
        dispCharsTextField = new JTextField(bundle.getString("dispAllValue"));
        dispCharsTextField.addKeyListener(this);
        parent.add(dispCharsTextField,cc.xy(9,13));
    }

    
    /**
     * Create placement box
     */
    private void createPlacementBox(JPanel parent,CellConstraints cc, DefaultComponentFactory defaultFactory) {
        parent.add(defaultFactory.createSeparator(bundle.getString("placementLabel")), cc.xywh(7,1,3,1));
        
        //Abolute placement
        absPlButton = new JRadioButton(bundle.getString("absolutePlLabel"));
        // Absolute placement is the initial choice, as in fillControls.
        absPlButton.setSelected(true);
        absPlButton.setFocusable(false);
        parent.add(absPlButton,cc.xy(7,3));
        
        //Relative placement
        relPlButton = new JRadioButton(bundle.getString("relativePlLabel"));
        relPlButton.setFocusable(false);
        parent.add(relPlButton,cc.xy(7,5));

        //Attached placement
        attPlButton = new JRadioButton(bundle.getString("attachedPlLabel"));
        attPlButton.setFocusable(false);
        parent.add(attPlButton,cc.xy(7,7));

        // The group keeps exactly one placement button selected, so the placement flags in
        // fillValues never conflict.
        ButtonGroup group = new ButtonGroup();
        group.add(absPlButton);    
        group.add(relPlButton);
        group.add(attPlButton);
    }

    
	/**
	 * Creates or reuses the data group, sends the dialog's values to the editor and then closes
	 * the dialog.
	 */
	private class OKAction extends AbstractAction  {
		private static final long serialVersionUID = 1L;
		
		public OKAction() {
			super("OK");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			            
            MolEditor editor = sketchPanel.getEditor();
            // Bracket selection: a new DataSgroup is created in the molecule of the s-group that
            // contains the bracket, added to it and linked as a child of that s-group.
            if(object != null && (object instanceof MBracket || object instanceof MRectanglePoint)) {
                Sgroup parSgroup;
                if(object instanceof MBracket) {
                    parSgroup = editor.findContainingSgroup(((MBracket)object));
                } else {
                    // A rectangle point stands for its parent rectangle, which is cast to MBracket
                    // for the lookup.
                    parSgroup = editor.findContainingSgroup((MBracket)((MRectanglePoint)object).getParentRect());
                }

                Molecule mol  = parSgroup.getParentMolecule();
                dsg = new DataSgroup(mol);

                mol.addSgroup(dsg, true);
                parSgroup.addChildSgroup(dsg);
            } else if(object instanceof MolAtom) { //=> Dta on atom
                MolAtom atom = (MolAtom)object;
                // Only atoms whose parent is a Molecule get a new group; otherwise dsg keeps its
                // earlier value.
                if(atom.getParent().isMolecule()) {
                    Molecule mol = (Molecule)atom.getParent();
                    dsg = new DataSgroup(mol);
                    editor.addToSgroupHierarchy(dsg.getParentMolecule(), dsg);
                    mol.setSgroupParent(atom, dsg, true);
                    // The label is offset 0.77 on each axis from the atom, so an atom at (1, 2, 0)
                    // puts it at (1.77, 2.77, 0.77).
                    dsg.setAbsoluteXY(new DPoint3(atom.getLocation().x+0.77,atom.getLocation().y+0.77,atom.getLocation().z+0.77));
                }
            } else if(object instanceof MolBond) {
                MolBond bond = (MolBond)object;
                if(bond.getParent().isMolecule()) {
                    Molecule mol = (Molecule)bond.getParent();
                    dsg = new DataSgroup(mol);
                    MolAtom bas = bond.getAtom1();

                    editor.addToSgroupHierarchy(dsg.getParentMolecule(), dsg);
                    // Both bond atoms join the group, and the label position is taken from atom 1
                    // with the same 0.77 offset.
                    mol.setSgroupParent(bas, dsg, true);
                    mol.setSgroupParent(bond.getAtom2(), dsg, true);
                    dsg.setAbsoluteXY(new DPoint3(bas.getLocation().x+0.77,bas.getLocation().y+0.77,bas.getLocation().z+0.77));
                }
            }

            // Runs before the editor calls: it reads every control and records new names and units
            // in the shared lists.
            String tmp = fillValues();
            editor.setDataSgroupLabelMoving(false);
            // The editor gets dsg as its current data group only for the edit call, and the
            // reference is cleared right after.
            editor.setDataSgroupObject(dsg);
            editor.edit(editorAction,tmp);
            editor.setDataSgroupLabelMoving(false);
            editor.setDataSgroupObject(null);
		           
            // Cleared so that a later OK without a new setSelection does not build another group
            // on the same object.
            object = null;
			doOk();
		}

	}

	/**
	 * Uses the combo editor's item rather than the selected item, so text typed but not yet
	 * committed is checked.
	 */
	private boolean isValidDialog() {
		String item = (String) fieldNameCombo.getEditor().getItem();
		if(item == null || item.length() == 0) {
			return false;
		}
		
		item = fieldValueTextArea.getText();
		if(item == null || item.length() == 0) {
			return false;
		}
		
        String chars = dispCharsTextField.getText();
        String allVal = bundle.getString("dispAllValue");

        // The "all" token is accepted without parsing; any other text must parse as an int, so
        // "abc" or an empty field disables OK.
        if (!chars.equalsIgnoreCase(allVal)) {
            try {
                Integer.parseInt(chars);
            } catch (NumberFormatException exc) {
            	return false;
            }
        }
        
        String lines = dispLinesTextField.getText();

        if (!lines.equalsIgnoreCase(allVal)) {
            try {
                Integer.parseInt(lines);
            } catch (NumberFormatException exc) {
                return false;
            }
        }

        return true;
	}

	/**
	 * Validation runs on release, after the key has already changed the text, so the check sees
	 * the new content.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		validateDialog();
		
	}

	@Override
	public void keyPressed(KeyEvent e) {
		
		
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
		
	}

}
