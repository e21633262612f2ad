/*
 * Collects the attributes of a data Sgroup (field name, value, query operator, units, tag,
 * placement and display limits) and applies them in the sketch editor. buildContentPanel lays
 * every control out in one FormLayout grid and then fills the controls from the group set through
 * setDataSgroup, or resets them to defaults when none is set. Each key release and field-name
 * selection rechecks the inputs and enables OK only while they are valid. On OK, a new group is
 * created if a selection object was set; the inputs are then packed into one separated string by
 * fillValues and passed to the editor with the action code from setEditorAction.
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
import java.awt.GridBagConstraints;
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

/**
 * The dialog registers itself as the key listener on several inputs, so keyReleased can revalidate
 * after each keystroke.
 */
public class AttachDataDialogImpl extends AbstractDialog implements AttachDataDialog, Serializable, KeyListener {    
    private ResourceBundle bundle;
    
    /* Eszközök */
    private SketchPanel sketchpanel;
   
    /**
     * query operátorok listája
     */
    private static final String[] QUERYVALUES = {"none",
            "<", ">", "<=", ">=", "<>", "between",
            "like", "contains", "="};
    
    /**
     * Static, so every dialog instance shares these lists. The combo boxes are built directly on
     * them, so a name or unit added during one use is offered in later dialogs.
     */
    private static Vector<String> fieldNameValues = new Vector<String>();
    private static Vector<String> unitValues = new Vector<String>();

    /**
     * The field-name and units combos are editable, so they can hold text that is not yet in the
     * shared lists; the query combo only offers QUERYVALUES.
     */
    private JComboBox fieldnameCombo;
    private JTextArea fieldvalueTextArea;
    private JComboBox queryCombo;

    private JComboBox unitsCombo;

    private JTextField tagTextField;
    /**
     * The three placement buttons share a ButtonGroup, so exactly one is selected; fillValues and
     * fillControls map them onto the absolute-placement and detached flags.
     */
    private JRadioButton absPlButton;
    private JRadioButton relPlButton;
    private JRadioButton attPlButton;
    private JCheckBox dispUnitsChBox;
    /**
     * The lines and chars fields hold either an integer or the bundle's "dispAllValue" text, which
     * stands for 0.
     */
    private JTextField dispLinesTextField;
    private JTextField dispCharsTextField;

    /** mezõholhely megjelenítésére használt DataSgroup */
    private DataSgroup dsg = null;
    
    /**
     * Opaque action code, passed unchanged to MolEditor.edit when OK is pressed.
     */
    private int editorAction;
    private Action dialogOKAction;
    /**
     * Selection that the new group is attached to (atom, bond, bracket or bracket corner point);
     * it is cleared after each OK.
     */
    private Object object;

    /**
     * Both constructors create a non-modal dialog; controls are not built here but later, in
     * buildContentPanel.
     */
    public AttachDataDialogImpl(Dialog owner, SketchPanel sketchpanel) {
        super(owner, "", false);
        this.sketchpanel = sketchpanel;
        init();        
    }
    
    public AttachDataDialogImpl(Frame owner, SketchPanel sketchpanel) {
        super(owner, "", false);
        this.sketchpanel = sketchpanel;
        init();        
    }
    
    /**
     * Loads the bundle and seeds the shared lists; the controls themselves do not exist yet at
     * this point.
     */
    private void init() {
        bundle = MolPanel.getResourceBundle(getClass().getName());
        
        setTitle(bundle.getString("title"));
        
        String fnValues = bundle.getString("defaultNames");
        // The blank entry is added only once and so stays at index 0, which fillControls selects
        // for a fresh group.
        if (fieldNameValues.isEmpty()) {
            fieldNameValues.add("");
        }
        // Names from the bundle are whitespace-separated; duplicates are skipped, so repeated
        // dialog creation does not grow the list.
        StringTokenizer st = new StringTokenizer(fnValues);
        while (st.hasMoreTokens()) {
            String val = st.nextToken();
            if (!fieldNameValues.contains(val)) {
                fieldNameValues.add(val);
            }
        }
        
        if (unitValues.isEmpty()) {
            unitValues.add("");
        }
    }

    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildButtonBar()
     */
    @Override
    protected JComponent buildButtonBar() {
        // Standard OK/Cancel bar; OK runs OKAction through getOKAction.
        return buildOKCancelButtonBar();
    }
    
    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildContentPanel()
     */
    @Override
    protected JComponent buildContentPanel() {
        // Fõ panel
        JPanel mainPanel = new JPanel();
        // Columns 1–5 hold the field controls (label, narrow 20dlu column, growing fill column)
        // and columns 7–9 the placement and display controls; odd rows carry components and even
        // rows are gaps, with the last row absorbing extra height.
        mainPanel.setLayout(new FormLayout(new ColumnSpec[] {
                FormFactory.PREF_COLSPEC, FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(Sizes.dluX(20)), FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1), FormFactory.UNRELATED_GAP_COLSPEC,
                FormFactory.PREF_COLSPEC, FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec("max(pref;20dlu)")},
            new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0), FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0), FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0), FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0)}));
        CellConstraints cc = new CellConstraints();
        DefaultComponentFactory dcf = DefaultComponentFactory.getInstance();
        // Mezõ panel
        createFieldPanel(mainPanel, cc, dcf);

        // Kinézet panel
        createAppearancePanel(mainPanel, cc, dcf);
        
        // Must run after both create methods, since it writes into every control and
        // validateDialog reads them.
        fillControls();
        
        return mainPanel;
    }
    
    /**
     * Beálítja az sketcherben végrehajtand mûveletet.
     * @param editorAction a mûvelet kódja
     */
    public void setEditorAction(int editorAction) {
        this.editorAction = editorAction;
    }

    /**
     * Visszaadja a dialógusban létrehozott vagy módosított mezõholhely
     * információkat tároló DataSgroup-t.
     * @return a visszaadott DataSgroup
     */
    public DataSgroup getDataSgroup() {
        return dsg;
    }
    
    /**
     * Beállítja a dialógus számára a módosítandó mezõholhelyet.
     * @param dsg a mezõholhely 
     */
    public void setDataSgroup(DataSgroup dsg) {
        this.dsg = dsg;
    }
    
    /**
     * Beállítja a dialógusban létrehozandó mezõholhely kapcsolódó objektumát
     */
    public void setSelection(Object object) {
        this.object = object;
    }
    
    /**
     * A dialógus mezõit feldolgozva kialakítja az sketcherben
     * végrehajtandó mûvelet paramétereit tartalmazó sztringet,
     * majd ezt visszaadja.
     * A sztring az attribútum értékekbõl áll, melyeket speciális kódú
     * elválasztó karakter választ el egymástól.
     * @return az paramétereket tartalmazó sztring
     */
    private String fillValues() {
        StringBuffer sb = new StringBuffer(300);
        // absolute placement
        sb.append('\u9999');
        // Appended as "true" or "false"; the same holds for the detached and display-units
        // entries.
        sb.append(absPlButton.isSelected());
        // value
        sb.append('\u9999');
        sb.append(fieldvalueTextArea.getText());
        // detached
        sb.append('\u9999');
        // Detached is true for both the absolute and the relative button, so relative placement is
        // detached without absolute placement.
        sb.append(!attPlButton.isSelected());
        // displayed chars
        sb.append('\u9999');
        String text = dispCharsTextField.getText();
        // "All" value of displayedChars is 0
        String allValueString = bundle.getString("dispAllValue");
        // Relies on isValidDialog having disabled OK for non-numeric text; for example, "5" yields
        // 5 and the all-value text (compared case-insensitively) yields 0.
        int value = 0;
        if (!text.equalsIgnoreCase(allValueString)) {
            value = Integer.parseInt(text);
        }
        sb.append(value);
        // displayed lines
        sb.append('\u9999');
        text = dispLinesTextField.getText();
        value = 0;
        if (!text.equalsIgnoreCase(allValueString)) {
            value = Integer.parseInt(text);
        }
        sb.append(value);
        // field name
        sb.append('\u9999');
        // The chosen name is also added to the shared list so later dialogs offer it.
        String fieldName = (String) fieldnameCombo.getSelectedItem(); 
        if (!fieldNameValues.contains(fieldName)) {
            fieldNameValues.add(fieldName);
        }
        sb.append(fieldName);
        // queried
        sb.append('\u9999');
        text = (String) queryCombo.getSelectedItem();
        // The queried flag is "none" when no operator is chosen and "mQ" otherwise; the operator
        // itself follows as the next value.
        sb.append(text.equals("none") ? "none" : "mQ");
        // query
        sb.append('\u9999');
        sb.append(text);
        // tag
        sb.append('\u9999');
        text = tagTextField.getText();
        // Only the first character is used, and an empty field becomes a space.
        char tagValue = text.length() == 0 ? ' ' : text.charAt(0);
        sb.append(tagValue);
        // display units
        sb.append('\u9999');
        sb.append(dispUnitsChBox.isSelected());
        // units
        sb.append('\u9999');
        String dataUnit = (String) unitsCombo.getSelectedItem();
        if (dataUnit != null) {
            if (!unitValues.contains(dataUnit)) {
                unitValues.add(dataUnit);
            }
        }
        sb.append((dataUnit == null || dataUnit.length() == 0) ? "\u9998" : dataUnit);
        
        return sb.toString();
    }
    
    /**
     * A megadott mezõholhely alapján feltölti a kezelõszervek értékeit.
     */
    private void fillControls() {
        // With no group to edit, the controls reset to defaults: absolute placement, units shown,
        // and "all" lines and chars. validateDialog is called on both paths, so the OK state
        // always matches the filled controls.
        if (dsg == null) {
            // nincs megadva mezõholhely -- üres mezõket adunk vissza
            fieldnameCombo.setSelectedIndex(0);
            // Selecting the editor text lets the user overwrite the name by typing.
            fieldnameCombo.getEditor().selectAll();
            fieldvalueTextArea.setText("");
            queryCombo.setSelectedIndex(0);
            unitsCombo.setSelectedIndex(0);
            tagTextField.setText("");
            relPlButton.setSelected(false);
            attPlButton.setSelected(false);
            absPlButton.setSelected(true);
            dispUnitsChBox.setSelected(true);
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
            dispCharsTextField.setText(bundle.getString("dispAllValue"));
            validateDialog();
        } else {
            // The group's name must be in the shared list before setSelectedItem, so the combo
            // shows it as an entry.
            if (!fieldNameValues.contains(dsg.getFieldName())) {
                fieldNameValues.add(dsg.getFieldName());
            }
            fieldnameCombo.setSelectedItem(dsg.getFieldName());
            fieldnameCombo.getEditor().selectAll();
            fieldvalueTextArea.setText(dsg.getData());

            if (dsg.getQueryOp() != null) {
                queryCombo.setSelectedItem(dsg.getQueryOp());
            } else {
                queryCombo.setSelectedIndex(0);
            }
            if (dsg.getUnits() != null) {
                if (!unitValues.contains(dsg.getUnits())) {
                    unitValues.add(dsg.getUnits());
                }
                unitsCombo.setSelectedItem(dsg.getUnits());
            } else {
                unitsCombo.setSelectedIndex(0);
            }
            tagTextField.setText(String.valueOf(dsg.getTag()));
            // Maps the two flags back to the buttons: detached+absolute → absolute, detached only
            // → relative, not detached → attached; exactly one case is true.
            relPlButton.setSelected(dsg.isDataDetached() && !dsg.isAbsolutePlacement());
            attPlButton.setSelected(!dsg.isDataDetached());
            absPlButton.setSelected(dsg.isDataDetached() && dsg.isAbsolutePlacement());
            dispUnitsChBox.setSelected(dsg.isUnitDisplayed());            
            // A stored 0 is shown as the all-value text, the inverse of fillValues.
            if (dsg.getDisplayedLines() == 0) {
                dispLinesTextField.setText(bundle.getString("dispAllValue"));
            } else {
                dispLinesTextField.setText(String.valueOf(dsg.getDisplayedLines()));
            }
            if (dsg.getDisplayedChars() == 0) {
                dispCharsTextField.setText(bundle.getString("dispAllValue"));
            } else {
                dispCharsTextField.setText(String.valueOf(dsg.getDisplayedChars()));
            }
            validateDialog();            
        }
    }
    
    /**
     * Engedélyezõdjön-e az OK gomb.
     */
    private void validateDialog() {
        // Sets the enabled state on the single lazily created OK action.
        getOKAction().setEnabled(isValidDialog());
    }
    
    /**
     * Kialakítja a dialógus mezõ panelét.
     */  
    private void createFieldPanel(JPanel panel, CellConstraints cc, DefaultComponentFactory dcf) {
        panel.add(dcf.createSeparator(bundle.getString("fieldLabel")), cc.xywh(1, 1, 5, 1));

        //Név, Érték
        panel.add(new JLabel(bundle.getString("nameLabel")), cc.xy(1, 3));

        // The editable combo's action event fires on selection or commit, so validation follows
        // those as well as keystrokes.
        fieldnameCombo = new JComboBox(fieldNameValues);
        fieldnameCombo.setEditable(true);
        fieldnameCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                validateDialog();
            }            
        });
        // Key events come from the combo's editor component, not the combo itself, so the listener
        // must be attached there.
        fieldnameCombo.getEditor().getEditorComponent().addKeyListener(this);
        panel.add(fieldnameCombo, cc.xywh(3, 3, 3, 1));

        // The value label spans rows 5–13, matching the text area's height in the grid.
        panel.add(new JLabel(bundle.getString("valueLabel")), cc.xywh(1, 5, 1, 9));

        fieldvalueTextArea = new JTextArea(4, 16);
        fieldvalueTextArea.addKeyListener(this);
        panel.add(new JScrollPane(fieldvalueTextArea,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), cc.xywh(3, 5, 3, 9));

        //Query, Units
        panel.add(new JLabel(bundle.getString("queryLabel")), cc.xy(1, 17));

        // The array is copied into a fresh Vector, so the combo cannot change QUERYVALUES; "none"
        // at index 0 is the reset choice.
        Vector<String> qvv = new Vector<String>(QUERYVALUES.length);
        qvv.addAll(Arrays.asList(QUERYVALUES));
        queryCombo = new JComboBox(qvv);
        panel.add(queryCombo, cc.xywh(3, 17, 3, 1));

        panel.add(new JLabel(bundle.getString("unitsLabel")), cc.xy(1, 19));

        unitsCombo = new JComboBox(unitValues);
        unitsCombo.setEditable(true);
        panel.add(unitsCombo, cc.xywh(3, 19, 3, 1));

        //Tag
        panel.add(new JLabel(bundle.getString("tagLabel")), cc.xy(1, 21));
        tagTextField = new JTextField(1);
        // Keeps typing to one character: once the field holds a character, any typed key other
        // than backspace, delete, enter or tab is consumed.
        tagTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char keyChar = e.getKeyChar();
                if (keyChar != KeyEvent.VK_BACK_SPACE && keyChar != KeyEvent.VK_DELETE &&
                        keyChar != KeyEvent.VK_ENTER &&
                        keyChar != KeyEvent.VK_TAB &&
                        tagTextField.getText().length() != 0) {
                    e.consume();
                }
            }
        });
        panel.add(tagTextField, cc.xy(3, 21));
    }
    
    /**
     * Kialakítja a dialógus megjelenítési/pozicionálási beállítások panelét.
     */
    private JPanel createAppearancePanel(JPanel panel, CellConstraints cc,
            DefaultComponentFactory dcf) {
        // Placement and display controls go straight into the shared form panel in columns 7–9;
        // the returned sub-panel holds none of them.
        JPanel appearancePanel = SwingUtil.createSubPanel(bundle.getString("appearanceLabel"));
        appearancePanel.setLayout(new GridBagLayout());
        
        GridBagConstraints c = SwingUtil.createTopLeftConstraints();
        c.insets.right = 10;
        
        //Elhelyezési kapcsolók
        createPlacementBox(panel, cc, dcf);
        
        //Megjelenítési kapcsolók
        createDisplayBox(panel, cc, dcf);
        
        return appearancePanel;
    }
    
    /**
     * Kialakítja a Megjelenítési panelt.
     */
    private void createDisplayBox(JPanel panel, CellConstraints cc,
            DefaultComponentFactory dcf) {
        // The display section starts at row 9, below the three placement buttons in rows 3–7.
        panel.add(dcf.createSeparator(bundle.getString("displayLabel")), cc.xywh(7, 9, 3, 1));
        
        JPanel displayBox = SwingUtil.createSubPanel(bundle.getString("displayLabel"));
        displayBox.setLayout(new GridBagLayout());
        
        GridBagConstraints c = SwingUtil.createTopLeftConstraints();
        c.insets.right = 10;
        
        // These inputs register the dialog as key listener, so editing them revalidates OK.
        dispUnitsChBox = new JCheckBox(bundle.getString("dUnitsLabel"));
        dispUnitsChBox.setSelected(true);
        dispUnitsChBox.addKeyListener(this);
        panel.add(dispUnitsChBox, cc.xy(7, 15));

        panel.add(new JLabel(bundle.getString("dispLinesLabel")), cc.xy(7, 11));
        // Starts with the all-value text; fillControls overwrites it when the content is built.
        dispLinesTextField = new JTextField(bundle.getString("dispAllValue"));
        dispLinesTextField.addKeyListener(this);
        panel.add(dispLinesTextField, cc.xy(9, 11));
        
        panel.add(new JLabel(bundle.getString("dispCharsLabel")), cc.xy(7, 13));
        dispCharsTextField = new JTextField(bundle.getString("dispAllValue"));
        dispCharsTextField.addKeyListener(this);
        panel.add(dispCharsTextField, cc.xy(9, 13));
    }
    
    /**
     * Kialakítja az elhelyezési panelt.
     */    
    private void createPlacementBox(JPanel panel, CellConstraints cc,
            DefaultComponentFactory dcf) {
        // placement
        panel.add(dcf.createSeparator(bundle.getString("placementLabel")), cc.xywh(7, 1, 3, 1));
        absPlButton = new JRadioButton(bundle.getString("absolutePlLabel"));
        absPlButton.setSelected(true);
        // The placement buttons are not focusable, so keyboard focus moves only between the text
        // inputs.
        absPlButton.setFocusable(false);
        panel.add(absPlButton, cc.xy(7, 3));
        
        relPlButton = new JRadioButton(bundle.getString("relativePlLabel"));
        relPlButton.setFocusable(false);
        panel.add(relPlButton, cc.xy(7, 5));
        
        attPlButton = new JRadioButton(bundle.getString("attachedPlLabel"));
        attPlButton.setFocusable(false);
        panel.add(attPlButton, cc.xy(7, 7));
        
        // Grouping makes the buttons mutually exclusive; fillControls relies on this when it sets
        // all three.
        ButtonGroup bg = new ButtonGroup();
        bg.add(absPlButton);
        bg.add(relPlButton);
        bg.add(attPlButton);
    }
    
    @Override
    protected Action getOKAction() {
        // Created once and reused, so validateDialog and the button bar share one enabled state.
        if (dialogOKAction == null) {
            dialogOKAction = new OKAction();
        }
        return dialogOKAction;
    }

    private class OKAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        
        public OKAction() {
            super("OK");
        }

        /**
         * Three cases: a bracket or bracket point gets a new group nested in the containing
         * Sgroup; an atom or bond in a molecule gets a new group holding it; otherwise dsg stays
         * whatever setDataSgroup supplied, so an existing group is edited.
         */
        public void actionPerformed(ActionEvent e) {
            // a dialog bezárása elõtt még végre kell hajtani a 
            // szerkesztési mûveletet
            MolEditor sketcheditor = sketchpanel.getEditor();
            if (object == null || !(object instanceof MBracket ||
                    object instanceof MRectanglePoint)) {
                if (object instanceof MolAtom) {
                    MolAtom selatom = (MolAtom) object;
                    if (selatom.getParent().isMolecule()) {
                        Molecule mol = (Molecule) selatom.getParent();                        
                        // The new group replaces dsg, so getDataSgroup afterwards returns the
                        // created group.
                        dsg = new DataSgroup(mol);

                        sketcheditor.addToSgroupHierarchy(dsg.getParentMolecule(), dsg);
                        mol.setSgroupParent(selatom, dsg, true);
                        // The label starts offset by 0.77 on each axis; an atom at (1.0, 2.0, 0.0)
                        // gives (1.77, 2.77, 0.77).
                        dsg.setAbsoluteXY(new DPoint3(
                                              selatom.getLocation().x + 0.77,
                                              selatom.getLocation().y + 0.77,
                                              selatom.getLocation().z + 0.77));
                    }
                } else if (object instanceof MolBond) {
                    MolBond selbond = (MolBond) object;
                    if (selbond.getParent().isMolecule()) {
                        Molecule mol = (Molecule) selbond.getParent();                        
                        dsg = new DataSgroup(mol);

                        // Both bond atoms join the group, but the label is placed relative to the
                        // first atom only.
                        MolAtom selatom = selbond.getAtom1();
                        sketcheditor.addToSgroupHierarchy(dsg.getParentMolecule(), dsg);
                        mol.setSgroupParent(selatom, dsg, true);
                        mol.setSgroupParent(selbond.getAtom2(), dsg, true);
                        dsg.setAbsoluteXY(new DPoint3(
                                              selatom.getLocation().x + 0.77,
                                              selatom.getLocation().y + 0.77,
                                              selatom.getLocation().z + 0.77));
                    }
                }
            } else { //ha mező
                // A rectangle point is resolved to its parent bracket, so both selection kinds
                // share the lookup below.
                MBracket parentBracket = (MBracket) (object instanceof MBracket ?
                        object :
                        ((MRectanglePoint) object).getParentRect());
                // The new group is added to the same molecule as the containing group and recorded
                // as that group's child.
                Sgroup parentSgroup = sketcheditor.findContainingSgroup(parentBracket);
                Molecule mol = parentSgroup.getParentMolecule();
                dsg = new DataSgroup(mol);
                mol.addSgroup(dsg, true);
                parentSgroup.addChildSgroup(dsg);
            }

            // Values are read from the controls only after dsg is settled, since the editor
            // applies them to the object set next.
            String values = fillValues();

            // The editor's data-group object and moving flag are set only around the edit call and
            // reset after it, and object is cleared, so a later OK without a new selection edits
            // dsg.
            sketcheditor.setDataSgroupLabelMoving(false);
            sketcheditor.setDataSgroupObject(dsg);
            sketcheditor.edit(editorAction, values);
            sketcheditor.setDataSgroupLabelMoving(false);
            sketcheditor.setDataSgroupObject(null);
            object = null;
            doOk();
        }
    }
    
    private boolean isValidDialog() {
        // Reads the editor's current text rather than the selected item, so a name still being
        // typed is checked.
        String item = (String) fieldnameCombo.getEditor().getItem();
        if (item == null || item.length() == 0) {
            return false;            
        } else {
            String s = fieldvalueTextArea.getText();
            if (s == null || s.length() == 0) {
                return false;
            }
            String text = dispCharsTextField.getText();
            // "All" value of displayedChars is 0
            String allValueString = bundle.getString("dispAllValue");
            // Same rule as fillValues: the all-value text (any case) or an integer passes; empty
            // or non-numeric text fails.
            if (!text.equalsIgnoreCase(allValueString)) {
                try {
                    Integer.parseInt(text);
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
            text = dispLinesTextField.getText();
            if (!text.equalsIgnoreCase(allValueString)) {
                try {
                    Integer.parseInt(text);
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
            return true;
        }
    }
    
    public void keyPressed(KeyEvent e) {
    }
    
    public void keyReleased(KeyEvent e) {
        // Revalidates after every key release on the registered inputs; the other two key
        // callbacks do nothing.
        validateDialog();
    }
    
    public void keyTyped(KeyEvent e) {
    }
}
