/*
 * Builds a modal, tabbed preferences dialog over a MolPanel's user settings, shows it, and applies
 * the chosen values when the user confirms. callback("setMolPanel") must come before
 * callback("show"). "show" runs init, which creates a new dialog and its tabs; each tab builder
 * copies the current settings into widget fields. A one-shot Swing Timer then routes through
 * actionPerformed into showDialog, which blocks on the modal dialog. Afterwards it applies the
 * widget fields to the panel, the settings, the checker configuration file and, on Windows, the
 * registry, unless the canceled flag is still set. Numeric text fields are validated on focus loss
 * into shadow double fields, and the badvalue flag blocks OK while a field holds bad input.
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
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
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
 * Preferences dialog: builds the option panels, shows the dialog
 * and saves the chosen settings.
 */
public class Preferences
         implements CallbackIface, ActionListener, FocusListener,
                    DispOptConsts {
    private static final boolean DEFAULT_SKETCH_VALENCEERR = true;
    private static final boolean DEFAULT_SKETCH_REACTIONERR = true;
    private static final boolean DEFAULT_VIEW_VALENCEERR = false;
    /**
     * Loaded once by the static initializer below; if the bundle is missing the JVM exits, so code
     * that runs after class initialization can rely on it being non-null.
     */
    private static final ResourceBundle RESOURCES;
    private MolPanel molPanel;
    private JDialog dialog = null;
    private JTabbedPane tabbedPane;
    /**
     * showDialog sets this to true before opening the dialog and only the OK branch of
     * actionPerformed clears it, so Cancel, Escape and closing the window all count as cancel and
     * nothing is applied.
     */
    private boolean canceled;
    /**
     * Set by focusLost when a numeric field held a non-positive or unparsable value; while true
     * the OK command leaves the dialog open. It is cleared at the start of every focusLost and
     * after every non-Action, non-Timer event in actionPerformed.
     */
    private boolean badvalue = false;
    private JRadioButton carbonAlwaysRB;
    private JRadioButton carbonNeverRB;
    private JRadioButton carbonVisibleRB;
    private JRadioButton bondsDownWedgeMDLRB;
    private JRadioButton bondsDownWedgeDaylightRB;
    /**
     * Both any-bond arrays run parallel to ANYBOND_STYLES: the button at index i stands for style
     * ANYBOND_STYLES[i], and showDialog maps the first selected index back to that style string.
     */
    private JRadioButton[] bondsViewAnyBondRB;
    private JRadioButton[] bondsSketchAnyBondRB;
    private FontAttrPanel atomFontPanel;
    /**
     * Each numeric setting keeps a last-accepted double beside its text field; focusLost updates
     * or restores it, and showDialog applies the double rather than re-reading the text.
     */
    private double bondSpacingVal;
    private JTextField bondSpacingTF;
    private double wireThicknessVal;
    private JTextField wireThicknessTF;
    private double threedimStickwVal;
    private JTextField threedimStickwTF;
    private double threedimRadiusVal;
    private JTextField threedimRadiusTF;
    private JCheckBox sketchValenceErrCB; //MarvinSketch
    private JCheckBox viewValenceErrCB; //MarvinView
    private JCheckBox sketchBondDraggedAlongCB;
    private JCheckBox lonePairAutoCalcCB;
    private Action okAction;
    private Action cancelAction;
    private Action restoreDefaultsAction;
    private Action helpAction;
    /**
     * Created lazily by getCheckersPanel and kept for the life of this object, so later init
     * calls, restore defaults and the save in showDialog all use the same instance and its edits.
     */
    private CheckerConfigurationPanel checkerConfigurationPanel = null;
    private JCheckBox oleEditNeedConfirmation;
    /**
     * When Environment.JAVAWEBSTART is set, a non-modal warning dialog is shown over the Dialog
     * that contains the event source for as long as registerOLEServer(1) runs, and hidden
     * afterwards; otherwise the call is made directly with no message.
     */
    private final Action registerOLEServerAction = new AbstractAction() {
        private static final long serialVersionUID = -7779488733047327618L;

        public void actionPerformed(ActionEvent e) {
            if (Environment.JAVAWEBSTART) {
                Dialog parentDialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, (Component) e.getSource());
                JOptionPane pane = new JOptionPane("Please wait! This operation may take some time.", JOptionPane.WARNING_MESSAGE);
                // Non-modal so that setVisible returns at once and the registration call below
                // runs while the message is on screen.
                JDialog dialog = new JDialog(parentDialog, false);
                dialog.setContentPane(pane);
                dialog.pack();
                dialog.setLocationRelativeTo(parentDialog);
                dialog.setVisible(true);
                registerOLEServer(1);
                dialog.setVisible(false);
            } else {
                registerOLEServer(1);
            }
        }
    };
    /**
     * Same entry point as the register action but with state 0 and without the waiting message.
     */
    private final Action unregisterOLEServerAction = new AbstractAction() {
        private static final long serialVersionUID = -6923662607197756183L;

        public void actionPerformed(ActionEvent e) {
            registerOLEServer(0);
        }
    };
    private JComboBox appearanceSkinCombo;
    private JComboBox marvinViewLayoutCombo;
    /**
     * Its text is copied into the settings by showDialog only when the custom-location radio
     * button is the one selected at OK time.
     */
    private JTextField locationTextField;
    private ButtonGroup locationRBGroup;
    private JButton saveBrowseButton;
    private JComboBox defaultSaveFormatCombo;
    private JSpinner recentFileEntriesSpinner;
    /**
     * Filled by createSavePanel in the same order as the items of defaultSaveFormatCombo, so the
     * combo's selected index picks the matching filter in the OK and restore-defaults branches.
     */
    private MolFileFilter[] mff = null;
    /**
     * Both skin structures are static and filled once during class initialization: skinIds gives
     * the combo items in installed order, and skinClassNames maps each display name to its
     * look-and-feel class name.
     */
    private static String[] skinIds = null;
    private static Hashtable<String, String> skinClassNames = null;
    /**
     * Set to "show" just before the timer starts; actionPerformed checks it when a Timer event
     * arrives.
     */
    private String timerTask = null;
    /**
     * Captured when this class is initialized, so it is whatever look and feel was active at that
     * moment; the display tab's restore defaults selects its name in the skin combo.
     */
    public final static LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();
    /**
     * The registry key and value name under which the OLE edit-confirmation flag is read as a
     * DWORD in createOLEServerPanel and written back in showDialog.
     */
    private static final String OLE_NEED_CONFIRMATION_REGKEY = "Software\\BeldeTia\\MarvinOLE\\Settings";
    private static final String OLE_NEED_CONFIRMATION_REGVALNAME = "ConfirmationDialog";

    static {
        // Starts as null; if the lookup fails, System.exit runs before RESOURCES would be assigned
        // that null.
        ResourceBundle res = null;

        try {
            res = MolPanel.getResourceBundle(Preferences.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
            System.exit(1);
        }

        RESOURCES = res;

        // With skins disabled the skin structures are empty but non-null, so the combo has no
        // items and addLookAndFeel's loop does nothing.
        if (Environment.isSkinEnabled()) {
            initSkins();
        } else {
            skinIds = new String[0];
            skinClassNames = new Hashtable<String, String>();
        }
    }

    /**
     * Rebuilds both skin structures from the installed look and feels; if two share a display
     * name, skinIds lists both while the map keeps the class name of the later one.
     */
    private static void initSkins() {
        UIManager.LookAndFeelInfo[] skins = UIManager.getInstalledLookAndFeels();
        skinIds = new String[skins.length];
        skinClassNames = new Hashtable<String, String>();

        for (int i = 0; i < skins.length; i++) {
            skinIds[i] = skins[i].getName();
            skinClassNames.put(skins[i].getName(), skins[i].getClassName());
        }
    }

    /**
     * Creates a new Preferences object.
     */
    public Preferences() {
        // Each command string serves as the resource key for the action's label and as the action
        // command that actionPerformed tests in its Action-source branch.
        okAction = createAction("ok");
        cancelAction = createAction("cancel");
        restoreDefaultsAction = createAction("restoreDefaults");
        helpAction = createAction("help");
    }

    /**
     * The action gets this object as a listener, and actionPerformed recognizes ok, cancel,
     * restoreDefaults and help only when the event source is an Action, so events passed on by the
     * DelegatingAction are expected to carry an Action as source.
     */
    private Action createAction(String command) {
        DelegatingAction action = new DelegatingAction(command,
                MolPanel.GRESOURCES.getString(command));
        action.addActionListener(this);

        return action;
    }

    /**
     * "setMolPanel" stores the panel; "show" builds a fresh dialog and defers showing it; any
     * other command is ignored. Every path returns null. "show" needs molPanel to be set already,
     * since init reads from it at once.
     */
    public Object callback(String command, Object arg) {
        if (command.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
        } else if (command.equals("show")) {
            init();

            timerTask = "show";

            // The 20 ms one-shot timer fires later on the event dispatch thread, so callback
            // returns before showDialog blocks in the modal setVisible call.
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        }

        return null;
    }

    /**
     * Every call creates a new modal JDialog and new widgets and overwrites the widget fields, so
     * state from an earlier showing is dropped; only the cached checker panel carries over. The
     * owner is the panel's parent dialog when it has one, otherwise its parent frame.
     */
    private void init() {
        Window parent;
        if (molPanel.isParentWindowDialog()) {
            dialog = new JDialog(molPanel.getParentDialog(), true);
            parent = molPanel.getParentDialog();
        } else {
            dialog = new JDialog(molPanel.getParentFrame(), true);
            parent = molPanel.getParentFrame();
        }

        // Escape only hides the dialog and leaves canceled true, so it behaves like Cancel.
        handleEsc(dialog);

        ResourceBundle res = RESOURCES;
        dialog.setTitle(res.getString("Preferences"));

        dialog.getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(Borders.TABBED_DIALOG_BORDER);

        CellConstraints cc = new CellConstraints();

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        tabbedPane = new JTabbedPane();
        // Each tab panel is named by its builder ("display", "bonds", "structure", "checkers",
        // "save"), and restore defaults uses that name to decide which widgets to reset; the OLE
        // tab is named "oleserver" and has no restore branch.
        tabbedPane.add(res.getString("Display"), createDisplayPanel());
        tabbedPane.add(res.getString("Bonds"), createBondsPanel());
        tabbedPane.add(res.getString("Structure"), createStructurePanel());
        tabbedPane.add(res.getString("Checkers"), getCheckersPanel());
        tabbedPane.add(res.getString("Save"), createSavePanel());

        JPanel oleServerPanel = null;

        // The OLE tab, and with it oleEditNeedConfirmation, exists only on Windows; showDialog
        // writes that checkbox under the same Environment.MSWINDOWS test, so the field is not read
        // elsewhere.
        if (Environment.MSWINDOWS) {
            oleServerPanel = createOLEServerPanel();
            tabbedPane.add(res.getString("OLEServer"), oleServerPanel);
        }

        panel.add(tabbedPane, BorderLayout.NORTH);

        mainPanel.add(panel, BorderLayout.CENTER);
        mainPanel.add(addOkCancelPanel(cc), BorderLayout.SOUTH);

        dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);
        // Not resizable: pack fixes the size from the tabs' preferred sizes, and the dialog is
        // then centered over the owner window.
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    /**
     * Binds Escape in the WHEN_IN_FOCUSED_WINDOW input map, so it works whichever child has focus;
     * the bound action hides the given dialog.
     */
    protected void handleEsc(final JDialog dialog) {
        JRootPane rootPane = dialog.getRootPane();

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");

        rootPane.getActionMap().put("escape",
            new AbstractAction() {
                private static final long serialVersionUID = -1008562546846185747L;

                public void actionPerformed(ActionEvent ae) {
                    dialog.setVisible(false);
                }
            });
    }

    /**
     * The leading glue column takes the spare width and pushes the four buttons to the right;
     * columns 2, 4, 6 and 8 hold help, restore defaults, OK and cancel, with related gaps between
     * them.
     */
    private JPanel addOkCancelPanel(CellConstraints cc) {
        JPanel btnPanel = new JPanel();
        btnPanel.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        btnPanel.setLayout(new FormLayout(new ColumnSpec[] {
                    FormFactory.GLUE_COLSPEC, FormFactory.BUTTON_COLSPEC,
                    FormFactory.RELATED_GAP_COLSPEC, FormFactory.BUTTON_COLSPEC,
                    FormFactory.RELATED_GAP_COLSPEC, FormFactory.BUTTON_COLSPEC,
                    FormFactory.RELATED_GAP_COLSPEC, FormFactory.BUTTON_COLSPEC
                },
                RowSpec.decodeSpecs("pref")));

        JButton helpBtn = new JButton(helpAction);
        btnPanel.add(helpBtn, cc.xy(2, 1));

        JButton restoreDefaultsBtn = new JButton(restoreDefaultsAction);
        btnPanel.add(restoreDefaultsBtn, cc.xy(4, 1));

        JButton okBtn = new JButton(okAction);
        btnPanel.add(okBtn, cc.xy(6, 1));

        JButton cancelBtn = new JButton(cancelAction);
        btnPanel.add(cancelBtn, cc.xy(8, 1));

        // If attaching help to the button throws, the exception is swallowed so the dialog still
        // opens with a help button that does nothing.
        try {
            molPanel.enableHelpOnButton(helpBtn, "Gui.Dialogs.Preferences");
        } catch (Exception e) {
            //ok
        }

        return btnPanel;
    }

    /**
     * Seven columns and seventeen rows, with content on odd rows and gaps on even ones. The
     * helpers share this panel and constraint object and place widgets in fixed cells: atom font
     * in columns 1-5 rows 1-3, draw settings in columns 1 and 3 rows 5-13, object settings and
     * view layout in column 5, and look and feel in columns 1-3 rows 15-17.
     */
    private JPanel createDisplayPanel() {
        JPanel panel = new JPanel();
        panel.setName("display");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        panel.setLayout(new FormLayout(new ColumnSpec[] {
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC, FormFactory.PREF_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC
                }));

        CellConstraints cc = new CellConstraints();

        // Atom symbols
        UserSettings settings = molPanel.getUserSettings();

        String fontFamily = fontName(settings.getAtomFont());

        //it is stored as div 0.4
        double atomsize = settings.getAtomSize() / 0.4;
        atomsize = 12 * atomsize;
        // Only the font family and the point size computed above come from the settings.
        atomFontPanel = new FontAttrPanel(null, 5,
                fontFamily, 0, atomsize, null, 0, 0, null);

        DefaultComponentFactory componentFactory = DefaultComponentFactory.getInstance();
        panel.add(componentFactory.createTitle(RESOURCES.getString("Display.AtomSymbols")),
            cc.xywh(1, 1, 5, 1));
        panel.add(atomFontPanel, cc.xywh(1, 3, 5, 1));

        addDisplayDrawSettings(panel, cc);
        addObjectSettings(panel, cc);
        addLookAndFeel(panel, cc, Environment.isSkinEnabled());
        addMarvinViewLayout(panel, cc);

        return panel;
    }

    /**
     * The combo's item index is the stored layout number itself (0, 1 or 2). The listener is
     * attached before the initial selection, so that selection is reported to actionPerformed and
     * writes the same value back at once. A stored value outside 0-2 makes setSelectedIndex throw
     * IllegalArgumentException.
     */
    private void addMarvinViewLayout(JPanel mainPanel, CellConstraints cc) {
        mainPanel.add(DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString(
                "Display.MarvinViewLayout")), cc.xy(5, 9));
        marvinViewLayoutCombo = new JComboBox();
        marvinViewLayoutCombo.insertItemAt("Automatic", 0);
        marvinViewLayoutCombo.insertItemAt("Molecule matrix", 1);
        marvinViewLayoutCombo.insertItemAt("Spreadsheet", 2);
        mainPanel.add(marvinViewLayoutCombo, cc.xy(5, 11));
        marvinViewLayoutCombo.setActionCommand("marvinViewLayout");
        marvinViewLayoutCombo.addActionListener(this);
        marvinViewLayoutCombo.setSelectedIndex(molPanel.getUserSettings().getViewLayout());
    }

    /**
     * Places its widgets in the structure panel: title in column 1 row 7, buttons in column 3 rows
     * 7, 9 and 11. "on" selects always, "off" selects never, and any other value selects the third
     * button, which showDialog writes back as "inChain". getCarbonVisibility must not return null.
     */
    private void addCarbonLabelSettings(JPanel panel, CellConstraints cc) {
        panel.add(DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString(
                "carbonLabel")), cc.xy(1, 7));

        carbonAlwaysRB = new JRadioButton(RESOURCES.getString("carbonAlways"));
        panel.add(carbonAlwaysRB, cc.xy(3, 7));

        carbonNeverRB = new JRadioButton(RESOURCES.getString("carbonNever"));
        panel.add(carbonNeverRB, cc.xy(3, 9));

        carbonVisibleRB = new JRadioButton(RESOURCES.getString("carbonVisible"));
        panel.add(carbonVisibleRB, cc.xy(3, 11));

        String carbonval = molPanel.getCarbonVisibility();

        if (carbonval.equals("on")) {
            carbonAlwaysRB.setSelected(true);
        } else if (carbonval.equals("off")) {
            carbonNeverRB.setSelected(true);
        } else {
            carbonVisibleRB.setSelected(true);
        }

        ButtonGroup bg = new ButtonGroup();
        bg.add(carbonAlwaysRB);
        bg.add(carbonNeverRB);
        bg.add(carbonVisibleRB);
    }

    /**
     * The settings values are copied into the shadow double fields first, so focusLost has a
     * last-accepted value to restore when the user types something invalid.
     */
    private void addDisplayDrawSettings(JPanel panel, CellConstraints cc) {
        UserSettings settings = molPanel.getUserSettings();

        // Draw settings
        ResourceBundle res = RESOURCES;
        panel.add(DefaultComponentFactory.getInstance().createTitle(res.getString(
                "Display.DrawSettings")), cc.xywh(1, 5, 5, 1));

        bondSpacingVal = settings.getBondSpacing();
        wireThicknessVal = settings.getWireThickness();
        panel.add(new JLabel(res.getString("Display.bondSpacing") + ":"),
            cc.xy(1, 7));

        bondSpacingTF = new JTextField(5);
        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
        // Each numeric field is validated on focus loss, not per keystroke, so an invalid entry is
        // caught when the user tabs or clicks away.
        bondSpacingTF.addFocusListener(this);
        panel.add(bondSpacingTF, cc.xy(3, 7));
        panel.add(new JLabel(res.getString("Display.wireThickness") + ":"),
            cc.xy(1, 9));

        wireThicknessTF = new JTextField(5);
        wireThicknessTF.setText(String.valueOf(wireThicknessVal));
        wireThicknessTF.addFocusListener(this);
        panel.add(wireThicknessTF, cc.xy(3, 9));

        threedimStickwVal = settings.getStickThickness();
        threedimRadiusVal = settings.getBallRadius();
        panel.add(new JLabel(res.getString("Display.stickDiameter") + ":"),
            cc.xy(1, 11));

        threedimStickwTF = new JTextField(5);
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));
        threedimStickwTF.addFocusListener(this);
        panel.add(threedimStickwTF, cc.xy(3, 11));
        panel.add(new JLabel(res.getString("Display.ballRadius") + ":"),
            cc.xy(1, 13));

        threedimRadiusTF = new JTextField(5);
        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
        threedimRadiusTF.addFocusListener(this);
        panel.add(threedimRadiusTF, cc.xy(3, 13));
    }

    /**
     * The checkbox's own action handler only sets it to its current state; the value reaches the
     * panel through setBondDraggedAlong in showDialog, not immediately.
     */
    private void addObjectSettings(JPanel panel, CellConstraints cc) {
        // Object settings
        ResourceBundle res = RESOURCES;
        panel.add(DefaultComponentFactory.getInstance().createTitle(res.getString(
                "Display.ObjectSettings")), cc.xywh(5, 5, 3, 1));

        //sketch
        sketchBondDraggedAlongCB = new JCheckBox(res.getString(
                    "Display.BondInHand"));
        sketchBondDraggedAlongCB.setActionCommand("sketchBondDraggedAlong");
        sketchBondDraggedAlongCB.addActionListener(this);
        setSketchBondDraggedAlong(molPanel.getUserSettings()
                                          .isBondDraggedAlong());
        panel.add(sketchBondDraggedAlongCB, cc.xywh(5, 7, 3, 1));
    }

    /**
     * Preselects the combo entry whose class name equals that of the current look and feel; if
     * none matches, the combo keeps its first item. The listener is already attached, so this
     * selection can reach setLookAndFeelForDialog. With enabled false the combo is greyed out.
     */
    private void addLookAndFeel(JPanel panel, CellConstraints cc,
                                boolean enabled) {
        ResourceBundle res = RESOURCES;

        panel.add(DefaultComponentFactory.getInstance().createTitle(res.getString(
                "Display.LookAndFeel")), cc.xywh(1, 15, 3, 1));

        appearanceSkinCombo = new JComboBox(skinIds);
        panel.add(appearanceSkinCombo, cc.xywh(1, 17, 3, 1));
        appearanceSkinCombo.setActionCommand("appearanceSkin");
        appearanceSkinCombo.addActionListener(this);

        Iterator<String> iter = skinClassNames.keySet().iterator();
        String skinName;

        while (iter.hasNext()) {
            skinName = (String) iter.next();

            if (UIManager.getLookAndFeel().getClass().getName().equals(skinClassNames.get(
                            skinName))) {
                appearanceSkinCombo.setSelectedItem(skinName);
            }
        }

        appearanceSkinCombo.setEnabled(enabled);
    }


    /**
     * Creates the widgets for the Save preferences panel
     *
     * @return  JPanel loaded with save preferences widgets
     */
    private JPanel createSavePanel() {
        DefaultComponentFactory aCompFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();
        UserSettings settings = molPanel.getUserSettings();

        JPanel saveOptPanel = new JPanel();
        saveOptPanel.setName("save");
        saveOptPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        saveOptPanel.setLayout(new FormLayout(new ColumnSpec[] {
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC
                }));



        /*-------------------------------
         * Create the save locations panel 
         * ------------------------------- */
        saveOptPanel.add(aCompFactory.createTitle(
                RESOURCES.getString("Save.defaultLocation")),
                cc.xy(1, 1));

        // custom settings panel
        locationTextField = new JTextField();
        // The field is first filled from the stored working directory; the startup and
        // last-location branches below clear and lock it, while the custom branch keeps it
        // editable.
        if (settings.getLoadWorkingDir() != null)
            locationTextField.setText(settings.
                                      getLoadWorkingDir().
                                      getAbsolutePath());
        else
            locationTextField.setText("");
        saveOptPanel.add(locationTextField, cc.xy(3, 7));

        saveBrowseButton = new JButton(RESOURCES.getString("Save.browseButton"));
        saveBrowseButton.setName("saveBrowseButton");
        saveBrowseButton.setActionCommand("saveBrowseButton");
        saveBrowseButton.addActionListener(this);
        saveOptPanel.add(saveBrowseButton, cc.xy(5, 7));

        
        // radio buttons
        JRadioButton startupLocationRB = new JRadioButton();
        startupLocationRB.setText(RESOURCES.getString("Save.startup"));
        startupLocationRB.setActionCommand("saveStartupLocation");        
        if ("saveStartupLocation".equals(settings.getLoadSaveLocation())) {
            startupLocationRB.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            saveBrowseButton.setEnabled(false);
            locationTextField.setText("");
        }
        startupLocationRB.addActionListener(this);
        saveOptPanel.add(startupLocationRB, cc.xy(3, 1));

        // radio buttons
        JRadioButton prevLocationRB = new JRadioButton();
        prevLocationRB.setText(RESOURCES.getString("Save.lastLocation"));
        prevLocationRB.setActionCommand("saveLastLocation");
        if ("saveLastLocation".equals(settings.getLoadSaveLocation())) {
            prevLocationRB.setSelected(true);        
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            locationTextField.setText("");        
            saveBrowseButton.setEnabled(false);
        }
        prevLocationRB.addActionListener(this);
        saveOptPanel.add(prevLocationRB, cc.xy(3, 3));

        // radio buttons
        JRadioButton customLocationRB = new JRadioButton();
        customLocationRB.setText(RESOURCES.getString("Save.customDir"));
        customLocationRB.setActionCommand("saveCustomLocation");
        if ("saveCustomLocation".equals(settings.getLoadSaveLocation())) {
            customLocationRB.setSelected(true);
            locationTextField.setEnabled(true);
            locationTextField.setEditable(true);
            saveBrowseButton.setEnabled(true);
            if (settings.getLoadWorkingDir() != null) {
                locationTextField.setText(settings.
                                      getLoadWorkingDir().
                                      getAbsolutePath());                
            } else {
                locationTextField.setText("");                            
            }
        }
        customLocationRB.addActionListener(this);
        saveOptPanel.add(customLocationRB, cc.xy(3, 5));

        locationRBGroup = new ButtonGroup();
        locationRBGroup.add(startupLocationRB);
        locationRBGroup.add(prevLocationRB);
        locationRBGroup.add(customLocationRB);

        // The fixed flag arguments choose which formats are offered; mff and filterNames are then
        // built in the same order, so combo index i corresponds to mff[i].
        MFileFormat[] filters = MFileFormatUtil.findFormats(null, 1L,
                1L | 0x80L | 0x100L);

        mff = new MolFileFilter[filters.length];

        String[] filterNames = new String[filters.length];
        int tmod = 0;
        String format = settings.getDefaultSaveFormat();

        // tmod ends on the last filter whose format equals the stored default, or stays 0 when
        // none matches. The stored default format must not be null, since equals is called on it.
        for (int i = 0; i < filters.length; i++) {
            mff[i] = new MolFileFilter(filters[i]);
            filterNames[i] = mff[i].getDescription();

            if (format.equals(mff[i].getFormat())) {
                tmod = i;
            }
        }

        saveOptPanel.add(aCompFactory.createTitle(
            RESOURCES.getString("Save.defaultSaveFormat_Label")),
                cc.xy(1, 9));
        defaultSaveFormatCombo = new JComboBox(filterNames);
        defaultSaveFormatCombo.setSelectedIndex(tmod);
        saveOptPanel.add(defaultSaveFormatCombo, cc.xywh(3, 9, 3, 1));


        saveOptPanel.add(aCompFactory.createTitle(
                        RESOURCES.getString("Save.saveSettingsIntoMRV")), cc.xy(1, 11));

        // This checkbox and the zoom-factor one below act at once through actionPerformed, so
        // toggling them takes effect even if the dialog is then cancelled.
        boolean saveGUISettingsInMRV = settings.getSaveGUIPropertiesInMRV();        
        JCheckBox saveLoadGUISettingsCB = new JCheckBox(RESOURCES.getString("Save.saveLoadGUISettings_CB"), saveGUISettingsInMRV);
        saveLoadGUISettingsCB.setEnabled(true);
        saveLoadGUISettingsCB.setActionCommand("saveLoadGUISettings");
        saveLoadGUISettingsCB.addActionListener(this);
        saveOptPanel.add(saveLoadGUISettingsCB, cc.xy(3, 11));        
        
        boolean saveLoadZooFactorToMRV = settings.getSaveLoadZoomFactorToMRV();
        JCheckBox saveLoadZoomFactorCB = new JCheckBox(RESOURCES.getString("Save.saveLoadZoomFactor_CB"), saveLoadZooFactorToMRV);
        saveLoadZoomFactorCB.setEnabled(true);
        saveOptPanel.add(saveLoadZoomFactorCB, cc.xy(3, 13));        
        saveLoadZoomFactorCB.setActionCommand("saveLoadZoomFactor");
        saveLoadZoomFactorCB.addActionListener(this);
        
        saveOptPanel.add(aCompFactory.createTitle(
        	RESOURCES.getString("Save.recentEntries_Label")),
        	cc.xy(1, 15));

        // Range 1 to 10, step 1, starting from the view or the sketch list size depending on the
        // panel type; a stored size outside 1-10 makes the SpinnerNumberModel constructor throw
        // IllegalArgumentException.
        recentFileEntriesSpinner = new JSpinner();
        if (molPanel instanceof ViewPanel) {
        	recentFileEntriesSpinner.setModel(new SpinnerNumberModel(settings.getViewRecentFileListSize(), 1, 10, 1));
        } else {
        	recentFileEntriesSpinner.setModel(new SpinnerNumberModel(settings.getSketchRecentFileListSize(), 1, 10, 1));
        }
        saveOptPanel.add(recentFileEntriesSpinner, cc.xy(5, 15));
        
        return saveOptPanel;
    }


    /**
     * Five columns and fourteen rows, the last of which takes the spare height; the down-wedge
     * options fill column 1 and the any-bond options fill columns 3 and 5.
     */
    private JPanel createBondsPanel() {
        JPanel bondsOptPanel = new JPanel();
        bondsOptPanel.setName("bonds");
        bondsOptPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        bondsOptPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1)
                }));
        CellConstraints cc = new CellConstraints();

        addBondsDownWedgeComponents(bondsOptPanel, cc);
        addBondsAnyBondComponents(bondsOptPanel, cc);

        return bondsOptPanel;
    }

    /**
     * Each wedge button starts selected if the stored string equals its key. If the stored value
     * is neither, no button is selected, and unless the user picks one showDialog writes
     * "daylight", because it only tests the first button.
     */
    private void addBondsDownWedgeComponents(JPanel panel, CellConstraints cc) {
        UserSettings settings = molPanel.getUserSettings();

        // Wedge down
        DefaultComponentFactory aCompFactory = DefaultComponentFactory.getInstance();

        String wedge = settings.getDownWedge();
        panel.add(aCompFactory.createTitle(RESOURCES.getString("downWedgeTitle")),
            cc.xy(1, 1));

        String text = RESOURCES.getString("downWedgeDesc");

        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        // The read-only description uses a small fixed font and takes its colors from the
        // UIManager title and panel colors, so it reads like a caption rather than an input box.
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xy(1, 3));

        bondsDownWedgeMDLRB = new JRadioButton(RESOURCES.getString(
                    "downWedgeMDL"), wedge.equals("mdl"));
        panel.add(bondsDownWedgeMDLRB, cc.xy(1, 5));

        bondsDownWedgeDaylightRB = new JRadioButton(RESOURCES.getString(
                    "downWedgeDaylight"), wedge.equals("daylight"));
        panel.add(bondsDownWedgeDaylightRB, cc.xy(1, 7));

        ButtonGroup bg = new ButtonGroup();
        bg.add(bondsDownWedgeMDLRB);
        bg.add(bondsDownWedgeDaylightRB);
    }


    /**
     * Builds one button group per column, sketcher in column 3 and viewer in column 5, with button
     * i in row 7 + 2i, so three styles land in rows 7, 9 and 11. labels has three entries and is
     * indexed up to ANYBOND_STYLES.length, so that array may not be longer. A stored style
     * matching none leaves the column with nothing selected.
     */
    private JPanel addBondsAnyBondComponents(JPanel panel, CellConstraints cc) {
        ResourceBundle res = RESOURCES;
        UserSettings settings = molPanel.getUserSettings();
        // Any bond draw
        panel.add(DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("anyBondTitle")),
                cc.xywh(3,1,3,1));
        String text = res.getString("anyBondDesc");

        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xywh(3, 3, 3, 1));

        panel.add(DefaultComponentFactory.getInstance().createTitle(res.getString(
            "InSketcher")), cc.xy(3, 5));
        // Sized from ANYBOND_STYLES so that the index-to-style mapping used in showDialog stays
        // aligned.
        bondsSketchAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];

        String anybond = settings.getSketchAnyBond();

        ButtonGroup bg = new ButtonGroup();

        String[] labels = 
                {res.getString("anyBondAuto"), 
                 res.getString("anyBondDashed"), 
                 res.getString("anyBondSolid") };
        
        for (int i = 0; i < ANYBOND_STYLES.length; i++) {               
            bondsSketchAnyBondRB[i] = new JRadioButton(labels[i], 
                       anybond.equals(ANYBOND_STYLES[i]));
            bg.add(bondsSketchAnyBondRB[i]);
            panel.add(bondsSketchAnyBondRB[i], cc.xy(3, 7 + 2*i)); 
        }        
        
        // VIEWER
        panel.add(DefaultComponentFactory.getInstance().createTitle(res.getString(
            "InViewer")), cc.xy(5, 5));
        anybond = settings.getViewAnyBond();
        bondsViewAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
        bg = new ButtonGroup();
        for (int i = 0; i < ANYBOND_STYLES.length; i++) {               
            bondsViewAnyBondRB[i] = new JRadioButton(labels[i],
                        anybond.equals(ANYBOND_STYLES[i]));
            bg.add(bondsViewAnyBondRB[i]);
            panel.add(bondsViewAnyBondRB[i], cc.xy(5, 7 + 2*i));           
        }
        return panel;
    }

    /**
     * Column 1 has weight 0 and holds the titles; column 3 takes the spare width and holds the
     * checkboxes. The carbon-label helper fills rows 7-11 of this same grid.
     */
    private JPanel createStructurePanel() {
        DefaultComponentFactory aCompFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();
        JPanel structOptPanel = new JPanel();
        structOptPanel.setName("structure");
        structOptPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        structOptPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 0),
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC                            
                }));
        UserSettings settings = molPanel.getUserSettings();

        structOptPanel.add(aCompFactory.createTitle(RESOURCES.getString
                ("MarvinSketch")), cc.xy(1, 1));
        sketchValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrors"),
                settings.isValenceErrorVisible());
        structOptPanel.add(sketchValenceErrCB, cc.xy(3, 1));
        lonePairAutoCalcCB = new JCheckBox(RESOURCES.getString("LonePairsAutoCalc"),
                settings.isLonePairAutoCalc());
        structOptPanel.add(lonePairAutoCalcCB, cc.xy(3, 3));

        structOptPanel.add(aCompFactory.createTitle(RESOURCES.getString
                ("MarvinView")), cc.xy(1, 5));
        viewValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrorsView"),
                settings.isValenceErrorVisibleInView() );
        structOptPanel.add(viewValenceErrCB, cc.xy(3, 5));

        addCarbonLabelSettings(structOptPanel, cc);

        return structOptPanel;
    }

    /**
     * Builds the panel on first use, reading the user's checker configuration file when it opens
     * and otherwise the bundled default resource; if neither stream is available the panel keeps
     * whatever the factory put in it. Later calls return the cached panel without reading again.
     */
    private CheckerConfigurationPanel getCheckersPanel() {
        InputStream is = null;

        if (checkerConfigurationPanel == null) {
            checkerConfigurationPanel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel();
            checkerConfigurationPanel.setName("checkers");
            checkerConfigurationPanel.setPreferredSize(new Dimension(100, 100));

            // load user's config, fall back to the bundled default
            File configFile = null;

            configFile = new File(CheckerConfigurationReader.USER_CHECKERS_CONFIG_PATH);

            try {
                is = new FileInputStream(configFile);
            } catch (FileNotFoundException fnfe) {
                is = getClass()
                             .getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/" + 
                                             "resources/default.xml");
            }

            if (is != null) {
                checkerConfigurationPanel.readCheckers(is);
            }
        }

        return checkerConfigurationPanel;
    }

    /**
     * Returns the parent directory of the registered OLE server path, for example "dir/server.exe"
     * gives "dir", or null when no server path is registered.
     */
    private String getRegisteredOLEServerCodebase() {
        String latestOLEKey = new MarvinOleServer().getRegisteredOLEServerPath();

        if (latestOLEKey != null) {
            return new File(latestOLEKey).getParent();
        } else {
            return null;
        }
    }

    /**
     * Three columns and seven rows; the confirmation checkbox sits in row 7. If reading the
     * registry value fails, confirmation defaults to on and the checkbox stays usable unless
     * Environment.UNTRUSTED is set. If the registry helper itself cannot be created, the box is
     * checked and disabled.
     */
    private JPanel createOLEServerPanel() {
        ResourceBundle res = RESOURCES;
        CellConstraints cc = new CellConstraints();
        JPanel oleSrvPanel = new JPanel();
        oleSrvPanel.setName("oleserver");
        oleSrvPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        oleSrvPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC
                }));

        oleEditNeedConfirmation = new JCheckBox(res.getString("OLEEditNeedConfirmation"));
        oleEditNeedConfirmation.setToolTipText(res.getString("OLEEditNeedConfirmationHelp"));
        try {
            WindowsRegistryUtil regutil = new WindowsRegistryUtil();
            boolean neededconfirmation;
            try {
            neededconfirmation =
                regutil.getBooleanFromDWord(OLE_NEED_CONFIRMATION_REGKEY,
                                            OLE_NEED_CONFIRMATION_REGVALNAME);
            } catch (IOException e) {
                neededconfirmation = true;
            }
            oleEditNeedConfirmation.setEnabled(!Environment.UNTRUSTED);
            oleEditNeedConfirmation.setSelected(neededconfirmation);
        } catch (IOException e1) {
                oleEditNeedConfirmation.setSelected(true);
                oleEditNeedConfirmation.setEnabled(false);
                e1.printStackTrace();
         }
        oleSrvPanel.add(oleEditNeedConfirmation, cc.xy(1, 7));

        return oleSrvPanel;
    }

    private void registerOLEServer(int state) {
    }

    /**
     * Dispatches on the event source. Timer events open the dialog, Action events carry the ok,
     * cancel and restoreDefaults commands, and every other source (combos, checkboxes, radio
     * buttons, the browse button) is handled at once and then clears badvalue.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src instanceof Timer) {
            if (timerTask.equals("show")) {
                showDialog();
            }
        } else if (src instanceof Action) {
            String command = e.getActionCommand();

            // OK with badvalue set does nothing, so the dialog stays open. Otherwise the default
            // save format is written only when the selection differs from the stored one, the
            // dialog is hidden, and canceled is cleared so showDialog applies the rest.
            if (command.equals("ok")) {
                if (!badvalue) {
                    if (mff != null) {
                        int tmod = defaultSaveFormatCombo.getSelectedIndex();
                        String format = mff[tmod].getFormat();
                        if (!format.equals(molPanel.getUserSettings().getDefaultSaveFormat()))
                            molPanel.getUserSettings().setDefaultSaveFormat(format);
                    }

                    dialog.setVisible(false);
                    canceled = false;
                }
            } else if (command.equals("cancel")) {
                // Hides without touching canceled, which showDialog already set to true, so
                // nothing is applied.
                dialog.setVisible(false);
            } else if (command.equals("restoreDefaults")) {
                // Resets only the widgets of the currently selected tab, identified by its
                // component name; nothing reaches the panel or settings until OK.
                Component tab = tabbedPane.getSelectedComponent();
                // Component.getName can return null, so both a missing tab and an unnamed one are
                // turned into "" and match none of the branches below.
                String s = tab != null ? tab.getName() : "";

                if (s == null) {
                    s = "";
                }

                if (s.equals("bonds")) {
                    bondsDownWedgeMDLRB.setSelected(true);
                    bondsDownWedgeDaylightRB.setSelected(false);
                    bondsSketchAnyBondRB[0].setSelected(true);
                    bondsViewAnyBondRB[0].setSelected(true);
                } else if (s.equals("display")) {
                    if (Environment.isSkinEnabled()) {
                        // The default look and feel's name is selected only if it is one of the
                        // combo items; the dialog is then restyled with whatever the combo ends up
                        // showing.
                        appearanceSkinCombo.setSelectedItem(DEFAULT_LOOKANDFEEL
                                                            .getName());
                        setLookAndFeelForDialog();
                    }

                    atomFontPanel.setSelectedFontFamily(fontName(
                            MolPainterCommon.DEFAULT_BASE_FONT));
                    atomFontPanel.setSelectedSize(12.0);
                    // These defaults set the shadow doubles directly as well as the text, so they
                    // take effect without a focusLost round trip and cannot trip badvalue.
                    bondSpacingVal = 0.18;
                    bondSpacingTF.setText(String.valueOf(bondSpacingVal));
                    wireThicknessVal = 0.064;
                    wireThicknessTF.setText(String.valueOf(wireThicknessVal));
                    threedimStickwVal = 0.1;
                    threedimStickwTF.setText(String.valueOf(threedimStickwVal));
                    threedimRadiusVal = 0.5;
                    threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
                    sketchBondDraggedAlongCB.setSelected(true);
                } else if (s.equals("save")) {
                    // This reselects the format currently stored in the settings, which undoes an
                    // unsaved combo change rather than choosing a fixed factory format.
                    String format= molPanel.getUserSettings().getDefaultSaveFormat();
                    for (int i = 0; i < mff.length; i++) {
                        if (mff[i].getFormat().equals(format)) {
                            defaultSaveFormatCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                } else if (s.equals("structure")) {
                    sketchValenceErrCB.setSelected(true);
                    viewValenceErrCB.setSelected(false);
                    lonePairAutoCalcCB.setSelected(true);
                } else if (s.equals("checkers")) {
                    // Reloads the bundled default checker set into the cached panel; it is written
                    // to the user's file only when OK is pressed.
                    getCheckersPanel()
                    .readCheckers(this.getClass()
                                                  .getResourceAsStream("/beldetia/marvin/sketch/swing/modules/" +
                                                              "checker/resources/default.xml"));
                }
            }
        } else {
            String command = e.getActionCommand();

            if (command.equals("appearanceSkin")) {
                if (Environment.isSkinEnabled()) {
                    setLookAndFeelForDialog();
                }
            } else if (command.equals("sketchBondDraggedAlong")) {
                // Sets the checkbox to its own new state; the value is applied to the panel in
                // showDialog.
                setSketchBondDraggedAlong(((JCheckBox) src).isSelected());
            } else if (command.equals("saveLoadGUISettings")) {                      
                // Applied immediately to the panel, independent of OK or Cancel.
                molPanel.setSaveGlobalGUIProperties(((JCheckBox) src).isSelected());
            } else if (command.equals("saveLoadZoomFactor")) {                      
                UserSettings settings = molPanel.getUserSettings();
                if (settings != null) 
                    settings.setSaveLoadZoomFactorToMRV(((JCheckBox) src).isSelected());
            } else if (command.equals("copyHelp")) {
                molPanel.showPage("help/datatransfer.html");
            } else if (command.equals("saveStartupLocation") || command.equals("saveLastLocation")) {
                // Startup and last-location modes need no path, so the field is cleared and locked
                // and browsing is disabled.
                locationTextField.setEditable(false);
                locationTextField.setEnabled(false);
                locationTextField.setText("");        
                saveBrowseButton.setEnabled(false);                                
            } else if (command.equals("saveCustomLocation")) {
                UserSettings settings = molPanel.getUserSettings();                
                // Switching back to the custom mode re-enables editing and refills the field from
                // the stored working directory, or leaves it empty when none is stored.
                locationTextField.setEditable(true);
                locationTextField.setEnabled(true);                
                if (settings != null && settings.getLoadWorkingDir() != null) {
                    locationTextField.setText(settings.
                                              getLoadWorkingDir().
                                              getAbsolutePath());                
                } else {
                    locationTextField.setText("");                            
                }
                saveBrowseButton.setEnabled(true);
            } else if (command.equals("saveBrowseButton")) {
                UserSettings settings = molPanel.getUserSettings();                
                if (settings != null) {
                    // The directory chooser opens at the stored working directory; approving
                    // writes the chosen path both to the field and straight into the settings, so
                    // it is kept even if the dialog is cancelled.
                    JFileChooser aDirChooser = new JFileChooser();
                    aDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    aDirChooser.setCurrentDirectory(settings.getLoadWorkingDir());
                    int returnVal = aDirChooser.showDialog(dialog, RESOURCES.getString("Save.fileChooserOkButtonText"));
                    if(returnVal == JFileChooser.APPROVE_OPTION) {                    
                        locationTextField.setText(aDirChooser.getSelectedFile().getAbsolutePath());
                        settings.setLoadWorkingDir(aDirChooser.getSelectedFile().getAbsolutePath());
                    }                         
                }  
            } else if (command.equals("marvinViewLayout")) {
            	// Stored immediately; for a ViewPanel, showDialog also pushes the combo's index
            	// into the table options on OK.
            	UserSettings settings = molPanel.getUserSettings();
            	settings.setViewLayout(((JComboBox)src).getSelectedIndex());
            }


            // Any widget event of this kind lifts the OK block set by focusLost.
            badvalue = false;
        }
    }

    /**
     * Marks the session as cancelled, remembers the current skin name and blocks in the modal
     * setVisible until the dialog is hidden. Skin previews change the global look and feel, so the
     * previous one is restored first, whatever the outcome. If OK cleared canceled, it then
     * applies the chosen skin, bond, font, display, structure, save and checker settings, and on
     * Windows the OLE confirmation flag.
     */
    private void showDialog() {
        canceled = true;

        String prevSkin = null;

        if (Environment.isSkinEnabled()) {
            prevSkin = UIManager.getLookAndFeel().getName();
        }

        dialog.setVisible(true);

        String skin = null;

        if (Environment.isSkinEnabled()) {
            skin = (String) appearanceSkinCombo.getSelectedItem();

            // Restores the look and feel that was active before the dialog, undoing any preview
            // made through the skin combo.
            String className = (String) skinClassNames.get(prevSkin);

            if (className != null) {
                setLookandFeel(className);
            }
        }

        if (canceled) {
            // Cancelled.
            return;
        }

        if (Environment.isSkinEnabled()) {
            String className = (String) skinClassNames.get(skin);

            // The selected skin is handed to the panel as a class name looked up by its display
            // name.
            molPanel.setSkin(className);
        }

        molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ? "mdl" : 
              "daylight");
        // The first selected any-bond button decides the style for each of sketcher and viewer; if
        // none is selected, that setter is not called. The default any bond is then set from the
        // panel's own default.
        for (int i = 0; i < bondsSketchAnyBondRB.length; i++) {
            if (bondsSketchAnyBondRB[i].isSelected()) {
                molPanel.setSketchAnyBond(ANYBOND_STYLES[i]);
                break;
            }
        }
        for (int i = 0; i < bondsViewAnyBondRB.length; i++) {
            if (bondsViewAnyBondRB[i].isSelected()) {
                molPanel.setViewAnyBond(ANYBOND_STYLES[i]);
                break;
            }
        }                         
        molPanel.setAnyBond(molPanel.getDefaultAnyBond());
        
        
        // The font family is applied at a fixed 12 points; the user's size goes to setAtomsize
        // instead, for example 15 points gives 0.4 * 15 / 12 = 0.5.
        molPanel.setAtomFont(new Font(atomFontPanel.getSelectedFontFamily(),
                                      Font.PLAIN, 12));
        molPanel.setAtomsize(0.4 * atomFontPanel.getSelectedSize() / 12);

        // Maps the radio buttons back to "on", "off" or "inChain", the inverse of
        // addCarbonLabelSettings.
        String carbonval = carbonAlwaysRB.isSelected() ? "on"
                                                       : (carbonNeverRB
                                                                 .isSelected() ? "off" : "inChain");        

        molPanel.setCarbonVisibility(carbonval);
        molPanel.setBondSpacing(bondSpacingVal);
        molPanel.setWireThickness(wireThicknessVal);
        molPanel.setStickThickness(threedimStickwVal);
        molPanel.setBallRadius(threedimRadiusVal);

        molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
        molPanel.setValenceErrorVisibleInView(viewValenceErrCB.isSelected());
        molPanel.setLonePairsAutoCalc(lonePairAutoCalcCB.isSelected());
        molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());

        UserSettings settings = molPanel.getUserSettings();
        // The selected radio button's action command is stored as the location mode; the typed
        // path is saved only in the custom mode.
        settings.setLoadSaveLocation(locationRBGroup.getSelection().getActionCommand());
        if ("saveCustomLocation".equals(locationRBGroup.getSelection().getActionCommand()))
            settings.setLoadWorkingDir(locationTextField.getText());
        if (molPanel instanceof ViewPanel) {
        	// The spinner model holds integers, so parsing its string form gives the list size.
        	// For a viewer, the recent-file menu is rebuilt and the table layout update is queued.
        	settings.setViewRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
        	((ViewPanel) molPanel).updateRecentFileListMenu();
        	((ViewPanel) molPanel).getTableSupport().getTableOptions()
        	.setViewHandlerType(marvinViewLayoutCombo.getSelectedIndex());
            ((ViewPanel) molPanel).getTableSupport().enqueueUpdate();
        } else {
        	settings.setSketchRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
        }
        
        // Writes the checker panel's current state to the user's configuration file, creating
        // missing parent directories first; on a SketchPanel the status bar checker is told to
        // reload. A missing file is reported on standard error and a SecurityException is ignored,
        // so the other settings stay applied.
        try {
            // save curr config in users workspace
            File configFile = new File(CheckerConfigurationReader.USER_CHECKERS_CONFIG_PATH);
            if (configFile.getParentFile() != null)
                configFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(configFile);
            getCheckersPanel().writeCheckers(fos);
            if (molPanel instanceof SketchPanel) {
            	CheckerStatusbarComponent.getInstance((SketchPanel)molPanel).forceCheckerConfigReload();
            }
        } catch (FileNotFoundException ex) {            
            ex.printStackTrace();
        } catch (SecurityException ex) {
            //security error
        }

        // The registry write happens only on Windows, where the OLE tab and its checkbox exist; an
        // IOException is ignored.
        if (Environment.MSWINDOWS) {
            try {
                new WindowsRegistryUtil()
                        .setBooleanAsDword(
                                OLE_NEED_CONFIRMATION_REGKEY,
                                OLE_NEED_CONFIRMATION_REGVALNAME,
                                oleEditNeedConfirmation.isSelected());
            } catch (IOException e) {
            }
        }
    }

    /**
     * Switches the global UIManager look and feel; each failure is printed to standard error and
     * the previous look and feel stays in place.
     */
    private static void setLookandFeel(String skinClassName) {
        try {
            UIManager.setLookAndFeel(skinClassName);
        } catch (ClassNotFoundException ex) {
            System.err.println("The LookAndFeel class could not be found: " +
                               skinClassName);
        } catch (InstantiationException ex) {
            System.err.println(
                    "A new instance of the class couldn't be created: " +
                    skinClassName);
        } catch (IllegalAccessException ex) {
            System.err.println("The class or initializer isn't accessible: " +
                               skinClassName);
        } catch (UnsupportedLookAndFeelException ex) {
            System.err.println(
                    "The Look & Feel depends on special resources or legal agreements that aren't defined for the current platform: " +
                    skinClassName);
        }
    }

    /**
     * Only updates the checkbox; the value is read back in showDialog.
     */
    private void setSketchBondDraggedAlong(boolean value) {
        sketchBondDraggedAlongCB.setSelected(value);
    }

    /**
     * Applies the combo's skin globally, then restyles and repacks only this dialog so the user
     * sees a preview; other windows are not refreshed here, and showDialog later restores or
     * applies the real choice. A name with no class mapping skips the switch but still refreshes.
     */
    private void setLookAndFeelForDialog() {
        String skinName = (String) appearanceSkinCombo.getSelectedItem();

        if (skinClassNames.get(skinName) != null) {
            setLookandFeel((String) skinClassNames.get(skinName));
        }

        SwingUtilities.updateComponentTreeUI(dialog);
        dialog.pack();
    }

    /**
     * Empty because validation happens only on focus loss; the method is required by
     * FocusListener.
     */
    public void focusGained(FocusEvent e) {
    }

    /**
     * Validates the four numeric fields. Text that does not parse becomes -1, and NaN also fails
     * the val > 0 test, so both count as invalid. Other text fields, such as the save-location
     * path, pass through unchanged.
     */
    public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        badvalue = false;

        if (src instanceof JTextField) {
            JTextField ftf = (JTextField) src;
            double val = -1.0;

            try {
                val = Double.valueOf(ftf.getText())
                            .doubleValue();
            } catch (NumberFormatException nfe) {
            }

            if ((ftf == bondSpacingTF) || (ftf == wireThicknessTF) ||
                    (ftf == threedimStickwTF) || (ftf == threedimRadiusTF)) {
                // A positive value is stored and written back in Java's own form, so "0.20"
                // becomes "0.2" and ".5" becomes "0.5".
                if (val > 0) {
                    if (ftf == bondSpacingTF) {
                        bondSpacingVal = val;
                        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
                    } else if (ftf == wireThicknessTF) {
                        wireThicknessVal = val;
                        wireThicknessTF.setText(String.valueOf(
                                wireThicknessVal));
                    } else if (ftf == threedimStickwTF) {
                        threedimStickwVal = val;
                        threedimStickwTF.setText(String.valueOf(
                                threedimStickwVal));
                    } else if (ftf == threedimRadiusTF) {
                        threedimRadiusVal = val;
                        threedimRadiusTF.setText(String.valueOf(
                                threedimRadiusVal));
                    }
                } else {
                    // Invalid input puts back the last accepted value, sets badvalue so OK is
                    // refused, and shows an error message over the dialog.
                    if (ftf == bondSpacingTF) {
                        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
                    } else if (ftf == wireThicknessTF) {
                        wireThicknessTF.setText(String.valueOf(
                                wireThicknessVal));
                    } else if (ftf == threedimStickwTF) {
                        threedimStickwTF.setText(String.valueOf(
                                threedimStickwVal));
                    } else if (ftf == threedimRadiusTF) {
                        threedimRadiusTF.setText(String.valueOf(
                                threedimRadiusVal));
                    }

                    badvalue = true;

                    JOptionPane.showMessageDialog(dialog,
                                                  "Positive number expected.",
                                                  "Invalid value",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Used both when building the display tab and when restoring defaults, so the font panel
     * always receives family names produced the same way.
     */
    private static String fontName(final Font f) {
        return GraphicsUtil.getFontFamily(f);
    }
}
