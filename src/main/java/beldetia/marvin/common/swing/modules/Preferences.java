/*
 * Builds and runs a modal, tabbed preferences dialog for a MolPanel and writes the accepted
 * choices back to that panel, its UserSettings, a checker configuration file and, on Windows, the
 * registry. A caller first hands over the panel through callback("setMolPanel"). Then
 * callback("show") builds every tab from the current settings and schedules showDialog on a
 * one-shot timer. While the dialog is open, actionPerformed and focusLost keep the edited numbers
 * in fields such as bondSpacingVal, and they raise badvalue for rejected entries, which holds off
 * OK. After the modal call returns, showDialog restores the look and feel that was active before.
 * Unless the dialog was cancelled, it then pushes the collected values to the panel.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.win.MarvinOleServer;
import beldetia.marvin.modules.win.WindowsRegistryUtil;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanelFactory;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.view.swing.ViewPanel;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Serves as its own listener for the dialog button actions, the tab components, the show timer and
 * text field focus; DispOptConsts supplies ANYBOND_STYLES, which the bond tab and showDialog index
 * in step with their radio buttons.
 */
public class Preferences implements CallbackIface, ActionListener, FocusListener, DispOptConsts {
   /**
    * Defaults for the valence-error check boxes, applied when Restore Defaults is pressed on the
    * structure tab.
    */
   final private static boolean DEFAULT_SKETCH_VALENCEERR = true;
   final private static boolean DEFAULT_SKETCH_REACTIONERR = true;
   final private static boolean DEFAULT_VIEW_VALENCEERR = false;

   /**
    * Loaded once in the static block; if the bundle is missing the process exits before this is
    * ever used.
    */
   private static final ResourceBundle RESOURCES;
   private MolPanel molPanel;
   private JDialog dialog = null;
   private JTabbedPane tabbedPane;
   /**
    * Set true when showDialog opens the dialog and set false only by an accepted OK, so closing by
    * Cancel or Escape leaves it true and nothing is applied.
    */
   private boolean canceled;
   /**
    * Raised by focusLost when a numeric field held a non-positive or unparsable value; while it is
    * true, OK leaves the dialog open. Any event from a tab component clears it again.
    */
   private boolean badvalue = false;
   private JRadioButton carbonAlwaysRB, carbonNeverRB, carbonVisibleRB;
   private JRadioButton bondsDownWedgeMDLRB, bondsDownWedgeDaylightRB;
   /**
    * One radio button per ANYBOND_STYLES entry, index i standing for ANYBOND_STYLES[i], kept
    * separately for the sketcher and the viewer.
    */
   private JRadioButton bondsViewAnyBondRB[], bondsSketchAnyBondRB[];
   private FontAttrPanel atomFontPanel;
   /**
    * Last accepted value of each numeric field; a rejected entry is replaced by it, and showDialog
    * applies these values rather than re-reading the text fields.
    */
   private double bondSpacingVal;
   private JTextField bondSpacingTF;
   private double wireThicknessVal;
   private JTextField wireThicknessTF;
   private double threedimStickwVal;
   private JTextField threedimStickwTF;
   private double threedimRadiusVal;
   private JTextField threedimRadiusTF;

   private JCheckBox sketchValenceErrCB;
   private JCheckBox viewValenceErrCB;
   private JCheckBox sketchBondDraggedAlongCB;
   private JCheckBox lonePairAutoCalcCB;
   private Action okAction;
   private Action cancelAction;
   private Action restoreDefaultsAction;
   private Action helpAction;
   /**
    * Created lazily by getCheckersPanel and kept across shows, unlike the other tabs, which init
    * rebuilds each time.
    */
   private CheckerConfigurationPanel checkerConfigurationPanel = null;

   private JCheckBox oleEditNeedConfirmation;

   /**
    * Runs registerOLEServer(1); when Environment.JAVAWEBSTART is set it first shows a non-modal
    * wait notice owned by the Dialog that contains the event source, and it hides that notice once
    * the call returns.
    */
   private final Action registerOLEServerAction = new AbstractAction() {
         private static final long serialVersionUID = -7779488733047327618L;

		public void actionPerformed(ActionEvent e) {
            if (Environment.JAVAWEBSTART) {
                // Walks up from the clicked component to its enclosing Dialog so the notice can be
                // owned by it and centred on it.
                Dialog parent = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, (Component)e.getSource());
                JDialog dialog = new JDialog(parent, false);
                dialog.setContentPane(new JOptionPane("Please wait! This operation may take some time.", JOptionPane.WARNING_MESSAGE));
                dialog.pack();
                dialog.setLocationRelativeTo(parent);
                dialog.setVisible(true);
                registerOLEServer(1);
                dialog.setVisible(false);
            } else {
                registerOLEServer(1);
            }
        }
    };
    /**
     * Runs registerOLEServer(0) directly, with no wait notice.
     */
    private final Action unregisterOLEServerAction = new AbstractAction() {
        private static final long serialVersionUID = -6923662607197756183L;

		public void actionPerformed(ActionEvent e) {
            registerOLEServer(0);
        }
    };

    private JComboBox appearanceSkinCombo;
    private JComboBox marvinViewLayoutCombo;
    private JTextField locationTextField;
    private ButtonGroup locationRBGroup;
    private JButton saveBrowseButton;
    private JComboBox defaultSaveFormatCombo;
    private JSpinner recentFileEntriesSpinner;
    /**
     * One filter per export format offered on the save tab, in the same order as the combo items,
     * so a combo index selects the matching format; null until createSavePanel has run.
     */
    private MolFileFilter[] mff = null;

    // look&feel stuff
    private static String[] skinIds = null;
    // maps skin names to look and feel class names
    private static Hashtable<String, String> skinClassNames = null;

    /**
     * Tells the timer branch of actionPerformed what to do; callback sets it to "show" just before
     * starting the timer.
     */
    private String timerTask = null;

    /**
     * Captured at class load, before any skin from this dialog is applied, and used by Restore
     * Defaults on the display tab to reselect that look and feel by name.
     */
    public final static LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();

    static {
        // Loads the resource bundle and ends the process with status 1 if it is missing, then
        // builds the skin tables; with skins disabled both tables stay empty, so the combo has no
        // entries and every lookup returns null.
        ResourceBundle res = null;
        try {
            res = MolPanel.getResourceBundle(Preferences.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
            System.exit(1);
        }
        RESOURCES = res;
        if (Environment.isSkinEnabled()) {
            initSkins();
        } else {
            skinIds = new String[0];
            skinClassNames = new Hashtable<String, String>();
        }
    }

    /**
     * Fills skinIds with the display names of the installed look and feels and maps each name to
     * its class; a repeated name would overwrite the earlier class in the map while still
     * appearing twice in skinIds.
     */
    private static void initSkins() {
        UIManager.LookAndFeelInfo[] lfinfos = UIManager.getInstalledLookAndFeels();
        skinIds = new String[lfinfos.length];
        skinClassNames = new Hashtable<String, String>();
        for (int i = 0; i < lfinfos.length; i++) {
            skinIds[i] = lfinfos[i].getName();
            skinClassNames.put(lfinfos[i].getName(), lfinfos[i].getClassName());
        }
    }

    /**
     * Creates the four dialog button actions once, so addOkCancelPanel can bind them to new
     * buttons on every init.
     */
    public Preferences() {
        this.okAction = createAction("ok");
        this.cancelAction = createAction("cancel");
        this.restoreDefaultsAction = createAction("restoreDefaults");
        this.helpAction = createAction("help");
    }

    /**
     * Wraps the command code in a DelegatingAction labelled from the shared resources, with this
     * object as listener; actionPerformed relies on these events having an Action as source and
     * the code as command.
     */
    private Action createAction(final String code) {
        final DelegatingAction a = new DelegatingAction(code, MolPanel.GRESOURCES.getString(code));
        a.addActionListener(this);
        return a;
    }

    /**
     * Handles two ids. "setMolPanel" stores the panel and must come first, since init reads it.
     * "show" builds the dialog and starts a one-shot 20 ms timer whose event runs showDialog, so
     * this call returns before the modal dialog blocks. Other ids do nothing, and the result is
     * always null.
     */
    public Object callback(String id, Object data) {
        if (id.equals("setMolPanel")) {
            molPanel = (MolPanel)data;
        } else if (id.equals("show")) {
            init();
            timerTask = "show";
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        }
        return null;
    }

    /**
     * Builds a new modal dialog on each call, owned by the panel's parent dialog if it has one and
     * otherwise by its parent frame. It fills the tabs from the current settings, fixes the size
     * with pack and centres the dialog on its owner.
     */
    private void init() {
        Window parentWin;
        if (molPanel.isParentWindowDialog()) {
        	dialog = new JDialog(molPanel.getParentDialog(), true);
        	parentWin = molPanel.getParentDialog();
        } else {
        	dialog = new JDialog(molPanel.getParentFrame(), true);
        	parentWin = molPanel.getParentFrame();
        }
        handleEsc(dialog);
        dialog.setTitle(RESOURCES.getString("Preferences"));
        dialog.getContentPane().setLayout(new BorderLayout());

        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(Borders.TABBED_DIALOG_BORDER);

        final CellConstraints cc = new CellConstraints();

        final JPanel tabPanel = new JPanel();
        tabPanel.setLayout(new BorderLayout());
        tabbedPane = new JTabbedPane();
        tabbedPane.add(RESOURCES.getString("Display"), createDisplayPanel());
        tabbedPane.add(RESOURCES.getString("Bonds"), createBondsPanel());
        tabbedPane.add(RESOURCES.getString("Structure"), createStructurePanel());
        tabbedPane.add(RESOURCES.getString("Checkers"), getCheckersPanel());
        tabbedPane.add(RESOURCES.getString("Save"), createSavePanel());
        // The OLE server tab exists only on Windows; showDialog writes its check box back only
        // under the same condition.
        if (Environment.MSWINDOWS) {
            JPanel dndPanel = createOLEServerPanel();
            tabbedPane.add(RESOURCES.getString("OLEServer"), dndPanel);
        }
        tabPanel.add(tabbedPane, BorderLayout.NORTH);
        mainPanel.add(tabPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = addOkCancelPanel(cc);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parentWin);
    }

    /**
     * Binds Escape anywhere inside the dialog to hiding it; canceled stays true, so this has the
     * same effect as Cancel.
     */
    protected void handleEsc(final JDialog dl) {
        final JRootPane rootPane = dl.getRootPane();
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(escapeKeyStroke, "escape");
        rootPane.getActionMap().put("escape", new AbstractAction() {
        	private static final long serialVersionUID = -1008562546846185747L;
			public void actionPerformed(ActionEvent e) {
        		dl.setVisible(false);
        	}
        });
	}

	/**
	 * Lays out Help, Restore Defaults, OK and Cancel in the even columns after a glue column that
	 * pushes them to the right edge.
	 */
	private JPanel addOkCancelPanel(CellConstraints cc) {
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        buttonsPanel.setLayout(new FormLayout(
        		new ColumnSpec[] {
        				FormFactory.GLUE_COLSPEC,
        				FormFactory.BUTTON_COLSPEC,
        				FormFactory.RELATED_GAP_COLSPEC,
        				FormFactory.BUTTON_COLSPEC,
        				FormFactory.RELATED_GAP_COLSPEC,
        				FormFactory.BUTTON_COLSPEC,
        				FormFactory.RELATED_GAP_COLSPEC,
        				FormFactory.BUTTON_COLSPEC, },
        		RowSpec.decodeSpecs("pref")));
        final JButton helpButton = new JButton(helpAction);
        buttonsPanel.add(helpButton, cc.xy(2, 1));
        buttonsPanel.add(new JButton(restoreDefaultsAction), cc.xy(4, 1));
        buttonsPanel.add(new JButton(okAction), cc.xy(6, 1));
        buttonsPanel.add(new JButton(cancelAction), cc.xy(8, 1));
        // A failure to attach help is swallowed, so the dialog still opens with its Help button.
        try {
			molPanel.enableHelpOnButton(helpButton, "Gui.Dialogs.Preferences");
		} catch (Exception ex) {}

        return buttonsPanel;
	}

	/**
	 * Builds the display tab on a seven-column grid whose odd columns hold components and whose
	 * even columns are gaps. The atom font occupies rows 1 to 3, the numeric drawing fields
	 * columns 1 to 3, the object settings and view layout column 5, and the look and feel rows 15
	 * to 17. The name "display" is what Restore Defaults matches.
	 */
	private JPanel createDisplayPanel() {
        JPanel displayPanel = new JPanel();
        displayPanel.setName("display");
        displayPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        displayPanel.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.UNRELATED_GAP_COLSPEC, FormFactory.PREF_COLSPEC,
				FormFactory.UNRELATED_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1) },
				new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.UNRELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC }));
        final CellConstraints cc = new CellConstraints();
        UserSettings us = molPanel.getUserSettings();

        String atomFontFamily = fontName(us.getAtomFont());
        // Converts the stored atom size to a point size, with 0.4 equal to 12 pt; for example, 0.5
        // gives 12 * 0.5 / 0.4 = 15 pt. showDialog applies the inverse.
        double atomSize = 12 * (us.getAtomSize() / 0.4);
        atomFontPanel = new FontAttrPanel(null, 5, atomFontFamily, Font.PLAIN, atomSize, null, 0, 0, null);
        displayPanel.add(DefaultComponentFactory.getInstance().createTitle(
				RESOURCES.getString("Display.AtomSymbols")), cc.xywh(1, 1, 5, 1));
        displayPanel.add(atomFontPanel, cc.xywh(1, 3, 5, 1));
        addDisplayDrawSettings(displayPanel, cc);
        addObjectSettings(displayPanel, cc);
        addLookAndFeel(displayPanel, cc, Environment.isSkinEnabled());
        addMarvinViewLayout(displayPanel, cc);

        return displayPanel;
    }

    /**
     * Adds a three-entry layout combo whose index is the stored view layout. Each selection change
     * is written to the settings at once, and showDialog also passes the index to a ViewPanel's
     * table on OK.
     */
    private void addMarvinViewLayout(JPanel displayPanel, CellConstraints cc) {
        displayPanel.add(DefaultComponentFactory.getInstance().createTitle(
        		RESOURCES.getString("Display.MarvinViewLayout")), cc.xy(5, 9) );
        marvinViewLayoutCombo = new JComboBox();
        marvinViewLayoutCombo.insertItemAt("Automatic", 0);
        marvinViewLayoutCombo.insertItemAt("Molecule matrix", 1);
        marvinViewLayoutCombo.insertItemAt("Spreadsheet", 2);
        displayPanel.add(marvinViewLayoutCombo, cc.xy(5, 11) );
        marvinViewLayoutCombo.setActionCommand("marvinViewLayout");
        marvinViewLayoutCombo.addActionListener(this);
        // The listener is attached before this initial selection, so it may fire once and store
        // the same index back.
        marvinViewLayoutCombo.setSelectedIndex(molPanel.getUserSettings().getViewLayout());
    }

    /**
     * Adds three mutually exclusive carbon label choices. The panel's carbon visibility "on"
     * selects Always, "off" selects Never, and any other value selects Visible, which showDialog
     * writes back as "inChain".
     */
    private void addCarbonLabelSettings(JPanel displayPanel, CellConstraints cc) {
        displayPanel.add(DefaultComponentFactory.getInstance().createTitle(
                RESOURCES.getString("carbonLabel")), cc.xy(1, 7));

        carbonAlwaysRB = new JRadioButton(RESOURCES.getString("carbonAlways"));
        displayPanel.add(carbonAlwaysRB, cc.xy(3, 7));
        carbonNeverRB = new JRadioButton(RESOURCES.getString("carbonNever"));
        displayPanel.add(carbonNeverRB, cc.xy(3, 9));
        carbonVisibleRB = new JRadioButton(
                RESOURCES.getString("carbonVisible"));
        displayPanel.add(carbonVisibleRB, cc.xy(3, 11));

        String carbonVisibility = null;
        carbonVisibility = molPanel.getCarbonVisibility();

        if (carbonVisibility.equals("on"))
            carbonAlwaysRB.setSelected(true);
        else if (carbonVisibility.equals("off"))
            carbonNeverRB.setSelected(true);
        else
            carbonVisibleRB.setSelected(true);

        ButtonGroup carbonLabelRBG = new ButtonGroup();
        carbonLabelRBG.add(carbonAlwaysRB);
        carbonLabelRBG.add(carbonNeverRB);
        carbonLabelRBG.add(carbonVisibleRB);

    }

    /**
     * Adds the four numeric drawing fields. Each starts from the stored value and is checked by
     * focusLost when it loses focus, and focusLost also updates the matching Val field.
     */
    private void addDisplayDrawSettings(JPanel displayPanel, CellConstraints cc) {
        UserSettings us = molPanel.getUserSettings();
        displayPanel.add(DefaultComponentFactory.getInstance()
        		.createTitle(RESOURCES.getString("Display.DrawSettings")), cc
				.xywh(1, 5, 5, 1));

        bondSpacingVal = us.getBondSpacing();
        wireThicknessVal = us.getWireThickness();
        displayPanel.add(new JLabel(RESOURCES.getString("Display.bondSpacing") + ":"), cc.xy(1, 7));
        bondSpacingTF = new JTextField(5);
        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
        bondSpacingTF.addFocusListener(this);
        displayPanel.add(bondSpacingTF, cc.xy(3, 7));
        displayPanel.add(new JLabel(RESOURCES.getString("Display.wireThickness") + ":"), cc.xy(1, 9));
        wireThicknessTF = new JTextField(5);
        wireThicknessTF.setText(String.valueOf(wireThicknessVal));
        wireThicknessTF.addFocusListener(this);
        displayPanel.add(wireThicknessTF, cc.xy(3, 9));

        threedimStickwVal = us.getStickThickness();
        threedimRadiusVal = us.getBallRadius();
        displayPanel.add(new JLabel(RESOURCES.getString("Display.stickDiameter") + ":"), cc.xy(1, 11));
        threedimStickwTF = new JTextField(5);
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));
        threedimStickwTF.addFocusListener(this);
        displayPanel.add(threedimStickwTF, cc.xy(3, 11));
        displayPanel.add(new JLabel(RESOURCES.getString("Display.ballRadius") + ":"), cc.xy(1, 13));
        threedimRadiusTF = new JTextField(5);
        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
        threedimRadiusTF.addFocusListener(this);
        displayPanel.add(threedimRadiusTF, cc.xy(3, 13));
    }

    /**
     * Adds the bond-in-hand check box. Its listener only mirrors the box's own state; the value
     * takes effect through showDialog.
     */
    private void addObjectSettings(JPanel displayPanel, CellConstraints cc) {
    	displayPanel.add(DefaultComponentFactory.getInstance()
    			.createTitle(RESOURCES.getString("Display.ObjectSettings")), cc
				.xywh(5, 5, 3, 1));

    	sketchBondDraggedAlongCB = new JCheckBox(RESOURCES.getString("Display.BondInHand"));
    	sketchBondDraggedAlongCB.setActionCommand("sketchBondDraggedAlong");
    	sketchBondDraggedAlongCB.addActionListener(this);
    	setSketchBondDraggedAlong(molPanel.getUserSettings().isBondDraggedAlong());
    	displayPanel.add(sketchBondDraggedAlongCB, cc.xywh(5, 7, 3, 1));
    }

    /**
     * Fills the combo with skin names and selects the one whose class is the active look and feel;
     * with no match, the first entry stays selected. The isenabled flag only greys the combo out.
     */
    private void addLookAndFeel(JPanel displayPanel, CellConstraints cc,
            boolean isenabled) {
    	displayPanel.add(DefaultComponentFactory.getInstance()
        		.createTitle(RESOURCES.getString("Display.LookAndFeel")), cc
				.xywh(1, 15, 3, 1));
    	appearanceSkinCombo = new JComboBox(skinIds);
    	displayPanel.add(appearanceSkinCombo, cc.xywh(1, 17, 3, 1));
    	appearanceSkinCombo.setActionCommand("appearanceSkin");
    	appearanceSkinCombo.addActionListener(this);

    	// Checks every skin, so if several names map to the active class, the last one visited is
    	// selected.
    	for (String key : skinClassNames.keySet()) {
    		if (UIManager.getLookAndFeel().getClass().getName().equals(
    				skinClassNames.get(key))) {
    			appearanceSkinCombo.setSelectedItem(key);
    		}
    	}

    	appearanceSkinCombo.setEnabled(isenabled);
    }

    /**
     * Builds the save tab. It holds three location radio buttons whose action commands are the
     * values stored as the load/save location, a directory field with Browse that only the custom
     * choice enables, the default export format combo, two MRV check boxes and the recent file
     * spinner.
     */
    private JPanel createSavePanel() {
        final DefaultComponentFactory compfact = DefaultComponentFactory.getInstance();
        final CellConstraints cc = new CellConstraints();
        final UserSettings us = molPanel.getUserSettings();
        final JPanel panel = new JPanel();
        panel.setName("save");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        final FormLayout layout = new FormLayout(
                new ColumnSpec[] {
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                },
                new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC
                });

        panel.setLayout(layout);
        panel.add(compfact.createTitle(RESOURCES.getString("Save.defaultLocation")), cc.xy(1, 1));

        locationTextField = new JTextField();
        // The field is pre-filled with the working directory, then cleared again below if the
        // stored choice is startup or last.
        if (us.getLoadWorkingDir() != null) {
            locationTextField.setText(us.getLoadWorkingDir().getAbsolutePath());
        } else {
            locationTextField.setText("");
        }
        panel.add(locationTextField, cc.xy(3, 7));

        saveBrowseButton = new JButton(RESOURCES.getString("Save.browseButton"));
        saveBrowseButton.setName("saveBrowseButton");
        saveBrowseButton.setActionCommand("saveBrowseButton");
        saveBrowseButton.addActionListener(this);
        panel.add(saveBrowseButton, cc.xy(5, 7));

        final JRadioButton startup = new JRadioButton();
        startup.setText(RESOURCES.getString("Save.startup"));
        startup.setActionCommand("saveStartupLocation");
        // The stored location string is compared with each button's action command; if it matches
        // none, no button starts selected and the field stays enabled.
        if ("saveStartupLocation".equals(us.getLoadSaveLocation())) {
            startup.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            saveBrowseButton.setEnabled(false);
            locationTextField.setText("");
        }
        startup.addActionListener(this);
        panel.add(startup, cc.xy(3, 1));

        final JRadioButton last = new JRadioButton();
        last.setText(RESOURCES.getString("Save.lastLocation"));
        last.setActionCommand("saveLastLocation");
        if ("saveLastLocation".equals(us.getLoadSaveLocation())) {
            last.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            locationTextField.setText("");
            saveBrowseButton.setEnabled(false);
        }
        last.addActionListener(this);
        panel.add(last, cc.xy(3, 3));

        final JRadioButton custom = new JRadioButton();
        custom.setText(RESOURCES.getString("Save.customDir"));
        custom.setActionCommand("saveCustomLocation");
        if ("saveCustomLocation".equals(us.getLoadSaveLocation())) {
            custom.setSelected(true);
            locationTextField.setEnabled(true);
            locationTextField.setEditable(true);
            saveBrowseButton.setEnabled(true);
            if (us.getLoadWorkingDir() != null) {
                locationTextField.setText(us.getLoadWorkingDir().getAbsolutePath());
            } else {
                locationTextField.setText("");
            }
        }
        custom.addActionListener(this);
        panel.add(custom, cc.xy(3, 5));

        locationRBGroup = new ButtonGroup();
        locationRBGroup.add(startup);
        locationRBGroup.add(last);
        locationRBGroup.add(custom);

        //---- create the file save format selector
        final long formatFlags = MFileFormat.F_EXPORT;
        // Export is passed as the required flags, and the mask also covers the archive and
        // graphics bits; both go to findFormats as they are.
        final long formatMask = formatFlags | MFileFormat.F_ARCHIVE | MFileFormat.F_GRAPHICS;
        final MFileFormat[] formats = MFileFormatUtil.findFormats(null, formatFlags, formatMask);
        mff = new MolFileFilter[formats.length];
        final String[] formatDescs = new String[formats.length];
        int selectionIndex = 0;
        final String defaultSaveFormat = us.getDefaultSaveFormat();
        // Picks the index whose format string equals the stored default save format; with no
        // match, index 0 is shown.
        for (int i = 0; i < formats.length; ++i) {
            mff[i] = new MolFileFilter(formats[i]);
            formatDescs[i] = mff[i].getDescription();
            if (defaultSaveFormat.equals(mff[i].getFormat())) {
                selectionIndex = i;
            }
        }

        //---- add the selector's label
        panel.add(compfact.createTitle(RESOURCES.getString("Save.defaultSaveFormat_Label")), cc.xy(1, 9));

        this.defaultSaveFormatCombo = new JComboBox(formatDescs);
        this.defaultSaveFormatCombo.setSelectedIndex(selectionIndex);
        panel.add(this.defaultSaveFormatCombo, cc.xywh(3, 9, 3, 1));

        //---- create checkbox for saving gui properties into mrv
        panel.add(compfact.createTitle(RESOURCES.getString("Save.saveSettingsIntoMRV")), cc.xy(1,11));
        // This check box and the zoom factor box below write their state the moment they are
        // clicked, not on OK, so Cancel does not undo them.
        final boolean isSaveLoadGUISettings = us.getSaveGUIPropertiesInMRV();
        final JCheckBox guisettingsSaveLoad = new JCheckBox(RESOURCES.getString("Save.saveLoadGUISettings_CB"), isSaveLoadGUISettings);
        guisettingsSaveLoad.setEnabled(true);
        guisettingsSaveLoad.setActionCommand("saveLoadGUISettings");
        guisettingsSaveLoad.addActionListener(this);
        panel.add(guisettingsSaveLoad, cc.xy(3, 11));

        //---- create checkbox for saving zoom factor
        final boolean isSaveLoadZoomFactor = us.getSaveLoadZoomFactorToMRV();
        final JCheckBox saveLoadZoomFactor = new JCheckBox(RESOURCES.getString("Save.saveLoadZoomFactor_CB"), isSaveLoadZoomFactor);
        saveLoadZoomFactor.setEnabled(true);
        panel.add(saveLoadZoomFactor, cc.xy(3, 13));
        saveLoadZoomFactor.setActionCommand("saveLoadZoomFactor");
        saveLoadZoomFactor.addActionListener(this);

        //---- create the spinner for settings recent file entries
        panel.add(compfact.createTitle(RESOURCES.getString("Save.recentEntries_Label")), cc.xy(1, 15));
        recentFileEntriesSpinner = new JSpinner();
        // A ViewPanel edits the viewer's recent file list size and any other panel edits the
        // sketcher's; each uses its own bounds from UserSettings with step 1, and showDialog
        // writes to the matching setting.
        if (molPanel instanceof ViewPanel){
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(us.getViewRecentFileListSize(),
                    UserSettings.MIN_VIEW_RECENT_FILE_LIST_SIZE, UserSettings.MAX_VIEW_RECENT_FILE_LIST_SIZE, 1));
        } else {
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(us.getSketchRecentFileListSize(),
                    UserSettings.MIN_SKETCH_RECENT_FILE_LIST_SIZE, UserSettings.MAX_SKETCH_RECENT_FILE_LIST_SIZE, 1));
        }
        panel.add(recentFileEntriesSpinner, cc.xy(5, 15));

        return panel;
    }


    /**
     * Builds the "bonds" tab, with the down-wedge choices in column 1 and the any-bond choices for
     * sketcher and viewer in columns 3 and 5.
     */
    private JPanel createBondsPanel() {
        final JPanel panel = new JPanel();
        panel.setName("bonds");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        final FormLayout layout = new FormLayout(
                new ColumnSpec[] {
                FormFactory.DEFAULT_COLSPEC,
                        FormFactory.UNRELATED_GAP_COLSPEC,
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.UNRELATED_GAP_COLSPEC,
                        new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                },
                new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1),
                });

        panel.setLayout(layout);

        final CellConstraints cc = new CellConstraints();

        addBondsDownWedgeComponents(panel, cc);
        addBondsAnyBondComponents(panel, cc);
        return panel;
    }


    /**
     * Selects the radio button whose value, "mdl" or "daylight", equals the stored down-wedge
     * setting. If the setting is neither, no button is selected, and showDialog then writes
     * "daylight" because it only tests the first button.
     */
    private void addBondsDownWedgeComponents(JPanel panel, CellConstraints cc) {
        final UserSettings us = molPanel.getUserSettings();
        panel.add(DefaultComponentFactory.getInstance()
        		.createTitle(RESOURCES.getString("downWedgeTitle")), cc.xy(1, 1));

        String downWedgeDesc = RESOURCES.getString("downWedgeDesc");
        // A read-only text area styled with the title colour on the panel background, so the
        // explanation reads as a label rather than an input.
        JTextArea explanation = new JTextArea(downWedgeDesc);
        explanation.setEditable(false);
        explanation.setFont(new Font("Tahoma", 0, 9));
        explanation.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        explanation.setBackground(UIManager.getColor("Panel.background"));
        panel.add(explanation, cc.xy(1, 3));

        String downWedge = us.getDownWedge();
        this.bondsDownWedgeMDLRB = new JRadioButton(
        		RESOURCES.getString("downWedgeMDL"), downWedge.equals("mdl"));
        panel.add(this.bondsDownWedgeMDLRB, cc.xy(1, 5));
        this.bondsDownWedgeDaylightRB = new JRadioButton(
        		RESOURCES.getString("downWedgeDaylight"), downWedge.equals("daylight"));
        panel.add(this.bondsDownWedgeDaylightRB, cc.xy(1, 7));

        final ButtonGroup downWedgeRBG = new ButtonGroup();
        downWedgeRBG.add(this.bondsDownWedgeMDLRB);
        downWedgeRBG.add(this.bondsDownWedgeDaylightRB);
    }


    /**
     * Builds one radio group per target. Button i is labelled label[i] and is selected when the
     * stored style equals ANYBOND_STYLES[i]. Because label has three entries, this relies on
     * ANYBOND_STYLES holding at most three styles. Row 7 + 2i skips the gap rows, so for example i
     * = 2 lands on row 11.
     */
    private JPanel addBondsAnyBondComponents(final JPanel panel, final CellConstraints cc) {
        final UserSettings us = molPanel.getUserSettings();

        final DefaultComponentFactory compfact = DefaultComponentFactory.getInstance();
        panel.add(compfact.createTitle(RESOURCES.getString("anyBondTitle")), cc.xywh(3, 1, 3, 1));

        String anyBondDesc = RESOURCES.getString("anyBondDesc");
        final JTextArea explanation = new JTextArea(anyBondDesc);
        explanation.setEditable(false);
        explanation.setFont(new Font("Tahoma", 0, 9));
        explanation.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        explanation.setBackground(UIManager.getColor("Panel.background"));
        panel.add(explanation, cc.xywh(3, 3, 3, 1));

        panel.add(compfact.createTitle(RESOURCES.getString("InSketcher")),cc.xy(3, 5));

        bondsSketchAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
        String anyBond = us.getSketchAnyBond();
        ButtonGroup anyBondRBG = new ButtonGroup();
        String[] label = new String[3];
        label[0] = RESOURCES.getString("anyBondAuto");
        label[1] = RESOURCES.getString("anyBondDashed");
        label[2] = RESOURCES.getString("anyBondSolid");
        for (int i = 0; i < ANYBOND_STYLES.length; ++i) {
            bondsSketchAnyBondRB[i] = new JRadioButton(label[i], anyBond.equals(ANYBOND_STYLES[i]));
            anyBondRBG.add(bondsSketchAnyBondRB[i]);
            panel.add(bondsSketchAnyBondRB[i], cc.xy(3, 7 + i * 2));
        }

        panel.add(compfact.createTitle(RESOURCES.getString("InViewer")),cc.xy(5, 5));

        anyBond = us.getViewAnyBond();
        bondsViewAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
        // A fresh group keeps the viewer choices independent of the sketcher ones.
        anyBondRBG = new ButtonGroup();
        for (int i = 0; i < ANYBOND_STYLES.length; ++i) {
            bondsViewAnyBondRB[i] = new JRadioButton(label[i], anyBond.equals(ANYBOND_STYLES[i]));
            anyBondRBG.add(bondsViewAnyBondRB[i]);
            panel.add(bondsViewAnyBondRB[i], cc.xy(5, 7 + i * 2));
        }

        return panel;
    }


    /**
     * Builds the "structure" tab. A title column on the left faces check boxes for sketcher
     * valence errors, lone pair calculation and viewer valence errors on the right, followed by
     * the carbon label radios in rows 7 to 11.
     */
    private JPanel createStructurePanel() {

        final DefaultComponentFactory componentFactory = DefaultComponentFactory.getInstance();
        final CellConstraints cc = new CellConstraints();

        final JPanel p = new JPanel();
        p.setName("structure");
        p.setBorder(Borders.TABBED_DIALOG_BORDER);
        final FormLayout layout = new FormLayout(new ColumnSpec[] {
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 0),
                        FormFactory.UNRELATED_GAP_COLSPEC,
                        new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                },
                new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.UNRELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.UNRELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                });

        p.setLayout(layout);
        final UserSettings us = molPanel.getUserSettings();
        p.add(componentFactory.createTitle(RESOURCES.getString("MarvinSketch")), cc.xy(1, 1));
        sketchValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrors"), us.isValenceErrorVisible());
        p.add(sketchValenceErrCB, cc.xy(3, 1));
        this.lonePairAutoCalcCB = new JCheckBox(RESOURCES.getString("LonePairsAutoCalc"), us.isLonePairAutoCalc());
        p.add(this.lonePairAutoCalcCB, cc.xy(3, 3));

        p.add(componentFactory.createTitle(RESOURCES.getString("MarvinView")), cc.xy(1, 5));
        viewValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrorsView"),us.isValenceErrorVisibleInView());
        p.add(viewValenceErrCB, cc.xy(3, 5));

        addCarbonLabelSettings(p, cc);

        return p;
    }


    /**
     * Creates the checker panel on first use and fills it from the user checker file, or from the
     * bundled default.xml resource if that file cannot be opened; later calls return the same
     * panel. If neither source opens, the panel stays empty.
     */
    private CheckerConfigurationPanel getCheckersPanel() {
        if (this.checkerConfigurationPanel == null) {
            this.checkerConfigurationPanel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel();
            this.checkerConfigurationPanel.setName("checkers");
            this.checkerConfigurationPanel.setPreferredSize(new Dimension(100, 100));
            InputStream in = null;
            // showDialog writes this same path on OK, so accepted checker settings are read back
            // the next time the panel is created.
            final File userDefinedConf = new File(CheckerConfigurationReader.USER_CHECKERS_CONFIG_PATH);
            try {
                in = new FileInputStream(userDefinedConf);
            } catch (FileNotFoundException e) {
                in = this.getClass().getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml");
            }
            // In normal situations this part should not be reached at all.
            // If default checker configuration can not be found in the build, just checkers panel will be empty.
            if (in != null) {
                this.checkerConfigurationPanel.readCheckers(in);                
            }
        }
        return this.checkerConfigurationPanel;
    }

    /**
     * Returns the directory that holds the registered OLE server, or null when no path is
     * registered.
     */
    private String getRegisteredOLEServerCodebase() {
        String path = new MarvinOleServer().getRegisteredOLEServerPath();
        if (path != null) {
            path = new File(path).getParent();
        }
        return path;
    }

    /**
     * Builds the OLE server tab with one confirmation check box backed by a registry DWORD. If
     * reading the value fails, the box is shown selected. If the registry helper cannot be
     * created, the box is shown selected and disabled. Otherwise it is enabled unless
     * Environment.UNTRUSTED is set.
     */
    private JPanel createOLEServerPanel() {
        final CellConstraints cc = new CellConstraints();
        final JPanel panel = new JPanel();
        panel.setName("oleserver");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        final FormLayout layout = new FormLayout(new ColumnSpec[] {
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        FormFactory.DEFAULT_COLSPEC,
                },
                new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                });
        panel.setLayout(layout);
        this.oleEditNeedConfirmation = new JCheckBox(RESOURCES.getString("OLEEditNeedConfirmation"));
        this.oleEditNeedConfirmation.setToolTipText(RESOURCES.getString("OLEEditNeedConfirmationHelp"));

        try {
            final WindowsRegistryUtil wru = new WindowsRegistryUtil();
            boolean isenabled;
            try {
                isenabled = wru.getBooleanFromDWord(OLE_NEED_CONFIRMATION_REGKEY, OLE_NEED_CONFIRMATION_REGVALNAME);
            } catch (final IOException e) {
                isenabled = true;
            }
            this.oleEditNeedConfirmation.setEnabled(!Environment.UNTRUSTED);
            this.oleEditNeedConfirmation.setSelected(isenabled);
        } catch (final IOException e) {
            this.oleEditNeedConfirmation.setSelected(true);
            this.oleEditNeedConfirmation.setEnabled(false);
            e.printStackTrace();
        }

        panel.add(this.oleEditNeedConfirmation, cc.xy(1, 7));
        return panel;
    }

    /**
     * Registry key and value name that createOLEServerPanel reads and showDialog writes.
     */
    private static final String OLE_NEED_CONFIRMATION_REGKEY = "Software\\BeldeTia\\MarvinOLE\\Settings";
    private static final String OLE_NEED_CONFIRMATION_REGVALNAME = "ConfirmationDialog";

    private void registerOLEServer(int register) {
    }

    /**
     * Dispatches on the event source: the show timer opens the dialog, Action events come from the
     * four dialog buttons, and all other events come from tab components identified by their
     * action command.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof Timer) {
            if ((timerTask).equals("show")) {
                showDialog();
            }
        } else if (source instanceof Action) {
            String cmd = e.getActionCommand();
            if (cmd.equals("ok")) {

                // OK is ignored while badvalue is set, leaving the dialog open on the rejected
                // field. The default save format is the only setting stored here; everything else
                // is applied by showDialog once the modal call returns.
                if (badvalue == false) {
                    if (mff != null) {
                        final int idx = this.defaultSaveFormatCombo.getSelectedIndex();
                        // mff and the combo share indices, so idx picks the filter the user saw.
                        final String formatStr = mff[idx].getFormat();
                        if (!formatStr.equals(this.molPanel.getUserSettings().getDefaultSaveFormat())) {
                            this.molPanel.getUserSettings().setDefaultSaveFormat(formatStr);
                        }
                    }

                    dialog.setVisible(false);
                    canceled = false;
                }
            } else if (cmd.equals("cancel")) {
                // Cancel only hides the dialog; canceled is still true, so showDialog applies
                // nothing.
                dialog.setVisible(false);
            } else if (cmd.equals("restoreDefaults")) {
                // Restore Defaults acts only on the visible tab, identified by the name set when
                // that tab was built. A tab with no name or an unmatched name, such as the OLE
                // tab, is left unchanged.
                Component display = tabbedPane.getSelectedComponent();
                String n = display != null ? display.getName() : "";
                if(n == null) n = "";
                if (n.equals("bonds")) {
                    bondsDownWedgeMDLRB.setSelected(true);
                    bondsDownWedgeDaylightRB.setSelected(false);
                    bondsSketchAnyBondRB[0].setSelected(true);
                    bondsViewAnyBondRB[0].setSelected(true);
                } else if (n.equals("display")) {
                    if (Environment.isSkinEnabled()) {
                        // Reselects, by name, the look and feel captured at class load and
                        // previews it at once.
                        appearanceSkinCombo.setSelectedItem(DEFAULT_LOOKANDFEEL.getName());
                        setLookAndFeelForDialog();
                    }
                    atomFontPanel.setSelectedFontFamily(fontName(MolPainterCommon.DEFAULT_BASE_FONT));
                    // 12 pt corresponds to atom size 0.4 under the conversion in
                    // createDisplayPanel, since 0.4 * 12 / 12 = 0.4.
                    atomFontPanel.setSelectedSize(12.0);

                    // Each value field and its text are set together, keeping them in step as
                    // focusLost does for a typed entry.
                    bondSpacingVal = 0.18;
                    bondSpacingTF.setText(String.valueOf(bondSpacingVal));
                    wireThicknessVal = 0.064;
                    wireThicknessTF.setText(String.valueOf(wireThicknessVal));

                    threedimStickwVal = 0.1;
                    threedimStickwTF.setText(String.valueOf(threedimStickwVal));
                    threedimRadiusVal = 0.5;
                    threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
                    sketchBondDraggedAlongCB.setSelected(true);
                } else if (n.equals("save")) {
                    // On the save tab only the format combo is reset, to the format currently
                    // stored in the settings; the loop stops at the first match.
                    final String defaultSaveFormat = this.molPanel.getUserSettings().getDefaultSaveFormat();
                    for (int i = 0; i < this.mff.length; ++i) {
                        if (this.mff[i].getFormat().equals(defaultSaveFormat)) {
                            this.defaultSaveFormatCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                } else if (n.equals("structure")) {
                    sketchValenceErrCB.setSelected(DEFAULT_SKETCH_VALENCEERR);
                    viewValenceErrCB.setSelected(DEFAULT_VIEW_VALENCEERR);
                    lonePairAutoCalcCB.setSelected(true);
                }
                else if (n.equals("checkers")) {
                	// Reloads the bundled default checker configuration, ignoring the user file.
                	getCheckersPanel().readCheckers(this.getClass().getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml"));
                }
            }
        } else {
            String cmd = e.getActionCommand();
            // Previews the chosen look and feel on the dialog immediately; showDialog undoes it
            // after closing and applies it to the panel only on OK.
            if (cmd.equals("appearanceSkin")) {
                if (Environment.isSkinEnabled()) {
                    setLookAndFeelForDialog();
                }
            } else if (cmd.equals("sketchBondDraggedAlong")) {
                setSketchBondDraggedAlong(((JCheckBox) e.getSource())
                        .isSelected());
            } else if (cmd.equals("saveLoadGUISettings")) {
                this.molPanel.setSaveGlobalGUIProperties(((JCheckBox) e.getSource())
                        .isSelected());
            } else if (cmd.equals("saveLoadZoomFactor")) {
                final UserSettings us = this.molPanel.getUserSettings();
                if(us != null){
                    us.setSaveLoadZoomFactorToMRV(((JCheckBox) e.getSource())
                                                  .isSelected());
                }
            } else if (cmd.equals("copyHelp")) {
                molPanel.showPage("help/datatransfer.html");
            } else if (cmd.equals("saveStartupLocation") || cmd.equals("saveLastLocation")) {
                locationTextField.setEditable(false);
                locationTextField.setEnabled(false);
                locationTextField.setText("");
                saveBrowseButton.setEnabled(false);
            } else if (cmd.equals("saveCustomLocation")) {
                UserSettings us = this.molPanel.getUserSettings();
                locationTextField.setEditable(true);
                locationTextField.setEnabled(true);
                if (us != null && us.getLoadWorkingDir() != null) {
                    locationTextField.setText(us.getLoadWorkingDir().getAbsolutePath());
                } else {
                    locationTextField.setText("");
                }
                saveBrowseButton.setEnabled(true);
            } else if (cmd.equals("saveBrowseButton")) {
                UserSettings us = this.molPanel.getUserSettings();
                if (us != null) {
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fileChooser.setCurrentDirectory(us.getLoadWorkingDir());
                    int returnVal = fileChooser.showDialog(dialog, RESOURCES.getString("Save.fileChooserOkButtonText"));
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        locationTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
                        us.setLoadWorkingDir(fileChooser.getSelectedFile().getAbsolutePath());
                    }
                }
            } else if (cmd.equals("marvinViewLayout")) {
                UserSettings us = this.molPanel.getUserSettings();
                us.setViewLayout(((JComboBox)e.getSource()).getSelectedIndex());
            }

            // Every tab component event clears the bad-value flag, so after any such change OK is
            // accepted again.
            badvalue = false;
        }

    }

    /**
     * Shows the modal dialog and, once it closes, puts back the look and feel that was active
     * before any preview. Only when OK has set canceled to false does it push the collected
     * choices, in order, to the panel, its settings, the checker file and the registry.
     */
    private void showDialog() {
        canceled = true;
        String oldLookAndFeel = null;
        if (Environment.isSkinEnabled()) {
            oldLookAndFeel = UIManager.getLookAndFeel().getName();
        }
        dialog.setVisible(true); // modal; returns when the dialog is closed

        String selectedLookAndFeel = null;
        if (Environment.isSkinEnabled()) {
            selectedLookAndFeel = (String) appearanceSkinCombo
                    .getSelectedItem();
            // restore the look and feel that was active before the dialog
            String skinClass = skinClassNames.get(oldLookAndFeel);
            if (skinClass != null) {
                setLookandFeel(skinClass);
            }
        }

        if (!canceled) {
            if (Environment.isSkinEnabled()) {
                String selectedLafClass = skinClassNames
                        .get(selectedLookAndFeel);
                // The class is looked up by the combo's display name; a name without an entry
                // passes null.
                molPanel.setSkin(selectedLafClass);
            }

            molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ? "mdl" : "daylight");

            // Takes the first selected button of each group and stores its style; if no button is
            // selected, no setter is called for that target.
            for (int i = 0; i < bondsSketchAnyBondRB.length; ++i) {
                if (bondsSketchAnyBondRB[i].isSelected()) {
                    molPanel.setSketchAnyBond(ANYBOND_STYLES[i]);
                    break;
                }
            }
            for (int i = 0; i < bondsViewAnyBondRB.length; ++i) {
                if (bondsViewAnyBondRB[i].isSelected()) {
                    molPanel.setViewAnyBond(ANYBOND_STYLES[i]);
                    break;
                }
            }
            molPanel.setAnyBond(molPanel.getDefaultAnyBond());

            // The family is applied at a fixed 12 pt base while the size goes to setAtomsize; for
            // example, 15 pt gives 0.4 * 15 / 12 = 0.5.
            molPanel.setAtomFont(new Font(atomFontPanel.getSelectedFontFamily(), Font.PLAIN, 12));
            molPanel.setAtomsize(0.4 * atomFontPanel.getSelectedSize() / 12.0);

            String carbonVisibility;
            if (carbonAlwaysRB.isSelected()) {
                carbonVisibility = "on";
            } else if (carbonNeverRB.isSelected()) {
                carbonVisibility = "off";
            } else {
                carbonVisibility = "inChain";
            }
            molPanel.setCarbonVisibility(carbonVisibility);

            molPanel.setBondSpacing(bondSpacingVal);
            molPanel.setWireThickness(wireThicknessVal);

            molPanel.setStickThickness(threedimStickwVal);
            molPanel.setBallRadius(threedimRadiusVal);

            molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
            molPanel.setValenceErrorVisibleInView(viewValenceErrCB.isSelected());
            molPanel.setLonePairsAutoCalc(this.lonePairAutoCalcCB.isSelected());
            molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());
            final UserSettings us = molPanel.getUserSettings();
            // Stores the selected radio button's action command as the location choice; only the
            // custom choice also stores the typed directory.
            us.setLoadSaveLocation(locationRBGroup.getSelection().getActionCommand());
            if("saveCustomLocation".equals(locationRBGroup.getSelection().getActionCommand())){
                us.setLoadWorkingDir(locationTextField.getText());
            }
            // A ViewPanel also refreshes its recent file menu and passes the layout index to its
            // table options before queueing a table update.
            if(this.molPanel instanceof ViewPanel){
                // The spinner holds integers, which are parsed here from their text form.
                us.setViewRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
                ((ViewPanel)molPanel).updateRecentFileListMenu();
                ((ViewPanel)molPanel).getTableSupport().getTableOptions()
                    .setViewHandlerType(marvinViewLayoutCombo.getSelectedIndex());
                ((ViewPanel)molPanel).getTableSupport().enqueueUpdate();
            } else {
                us.setSketchRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
            }

            // Writes the checker configuration to the user path, creating parent directories
            // first, and then a SketchPanel's status bar component reloads it. A file that cannot
            // be opened is printed and a SecurityException is ignored; the settings above stay
            // applied either way.
            final File userDefinedConf = new File(CheckerConfigurationReader.USER_CHECKERS_CONFIG_PATH);
            try {
                // getParentFile is null for a bare file name, in which case no directories are
                // created.
                if (userDefinedConf.getParentFile() != null) {
                    userDefinedConf.getParentFile().mkdirs();
                }
                final FileOutputStream out = new FileOutputStream(userDefinedConf);
                this.getCheckersPanel().writeCheckers(out);
                // Also need to reload the configuration in all the related CheckerStatusbarComponent in the MolPanel
                if (this.molPanel instanceof SketchPanel) {
                    CheckerStatusbarComponent.getInstance((SketchPanel) this.molPanel).forceCheckerConfigReload();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) { 
            }

            // Writes the confirmation check box back to the registry; a failure is ignored.
            if (Environment.MSWINDOWS) {
                try {
                    final WindowsRegistryUtil wru = new WindowsRegistryUtil();
                    wru.setBooleanAsDword(OLE_NEED_CONFIRMATION_REGKEY, OLE_NEED_CONFIRMATION_REGVALNAME, this.oleEditNeedConfirmation.isSelected());
                } catch (final IOException e) {}
            }
        }
    }

    /**
     * Sets the global look and feel from a class name. Each kind of failure is reported to stderr,
     * and the current look and feel stays in place.
     */
    private static void setLookandFeel(String lookAndFeelClass) {
        try {
            UIManager.setLookAndFeel(lookAndFeelClass);
        } catch (ClassNotFoundException e) {
            System.err.println("The LookAndFeel class could not be found: "
                    + lookAndFeelClass);

        } catch (InstantiationException e) {

            System.err
                    .println("A new instance of the class couldn't be created: "
                            + lookAndFeelClass);
        } catch (IllegalAccessException e) {
            System.err.println("The class or initializer isn't accessible: "
                    + lookAndFeelClass);
        } catch (UnsupportedLookAndFeelException e) {
            System.err
                    .println("The Look & Feel depends on special resources or"
                            + " legal agreements that aren't defined for the current platform: "
                            + lookAndFeelClass);
        }

    }

    private void setSketchBondDraggedAlong(boolean b) {
        sketchBondDraggedAlongCB.setSelected(b);
    }

    /**
     * Applies the combo's look and feel globally as a preview, skipping names that have no class,
     * then restyles and repacks the dialog so the new look shows while it is open.
     */
    private void setLookAndFeelForDialog() {
        String lookAndFeel = (String) appearanceSkinCombo.getSelectedItem();
        if (skinClassNames.get(lookAndFeel) != null) {
            Preferences.setLookandFeel(skinClassNames.get(lookAndFeel));
        }

        SwingUtilities.updateComponentTreeUI(dialog);
        dialog.pack();
    }

    /**
     * Nothing to do on focus gain; validation happens when focus leaves.
     */
    public void focusGained(FocusEvent e) {
    }

    /**
     * Validates the four numeric fields when they lose focus. Unparsable text becomes -1, so it
     * fails the same positive test as zero or negative entries. A positive value is stored in the
     * matching Val field and its text rewritten in canonical form, for example "0.20" becomes
     * "0.2". Otherwise the text reverts to the last accepted value, badvalue is raised and an
     * error box is shown.
     */
    public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        double val;
        // Cleared first, so only the field just left decides whether OK is blocked.
        badvalue = false;
        if (src instanceof JTextField) {
            JTextField tf = (JTextField) src;
            val = -1.f;
            try {
                val = Double.valueOf(tf.getText()).doubleValue();
            } catch (NumberFormatException ex) {
            }
            // Other text fields, such as the save location, reach this listener only if
            // registered, and are parsed but never checked or stored here.
            if (tf == bondSpacingTF || tf == wireThicknessTF
                    || tf == threedimStickwTF || tf == threedimRadiusTF) {
                if (val > 0) {
                    if (tf == bondSpacingTF) {
                        bondSpacingVal = val;
                        bondSpacingTF.setText(String.valueOf(val));
                    } else if (tf == wireThicknessTF) {
                        wireThicknessVal = val;
                        wireThicknessTF.setText(String.valueOf(val));
                    } else if (tf == threedimStickwTF) {
                        threedimStickwVal = val;
                        threedimStickwTF.setText(String.valueOf(val));
                    } else if (tf == threedimRadiusTF) {
                        threedimRadiusVal = val;
                        threedimRadiusTF.setText(String.valueOf(val));
                    }
                } else {
                    if (tf == bondSpacingTF)
                        tf.setText(String.valueOf(bondSpacingVal));
                    else if (tf == wireThicknessTF)
                        tf.setText(String.valueOf(wireThicknessVal));
                    else if (tf == threedimStickwTF)
                        tf.setText(String.valueOf(threedimStickwVal));
                    else if (tf == threedimRadiusTF)
                        tf.setText(String.valueOf(threedimRadiusVal));
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Returns the font family name through GraphicsUtil, in the form the font panel selects by.
     */
    private static String fontName(Font font) {
        return GraphicsUtil.getFontFamily(font);
    }
}
