/*
 * Lets the user pick a journal style, either a properties file from the style directory or a file
 * chosen through a browse module, and pushes its font and bond settings to a FormatDialog and/or a
 * FormatMoleculePanel. "show" builds a modal dialog: addJournalPanel fills a combo from
 * readDirectory, which reads each file's StyleName through getStyleName. It then starts a timer
 * whose event runs showDialog. showDialog blocks in setVisible until the dialog is hidden, and it
 * loads the chosen file only when the "ok" command has cleared canceled. Three vectors are kept
 * index-aligned: display names, file names and full paths.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public class LoadJournalStyleDialog implements CallbackIface, ActionListener,
    FocusListener
{
  private SketchPanel sketchPanel;
  
  private FormatDialog formatDialog;
  private FormatMoleculePanel formatMoleculePanel;
  private JDialog dialog = null;
  /**
   * Set to true just before the modal dialog opens and cleared only by the "ok" command;
   * showDialog reads it once setVisible returns.
   */
  private boolean canceled;

  private JComboBox journalStyleCombo;
  /**
   * Display name of the current combo choice; showDialog maps it back to a path by matching it
   * against journalStyleValues.
   */
  private String journalStyleVal;
  /**
   * Full paths, at the same indices as journalStyleValues and journalStyles.
   */
  private Vector journalStyleFiles;

  /**
   * When set, this path takes precedence over the combo selection in showDialog(); it is cleared
   * when a style is picked in the combo.
   */
  private String usrDefJSFileName; // Journal style full path with name
  // defined by UsrDefJournalSyle

  private Action okAction;
  private Action cancelAction;
  private Action browseAction;

  /**
   * If this bundle is missing when the class loads, the JVM exits with status 1.
   */
  private static final ResourceBundle RESOURCES;
  static
  {
    ResourceBundle tmp = null;
    try
    {
      tmp = SketchPanel.getResourceBundle(LoadJournalStyleDialog.class.getName());
    }
    catch (MissingResourceException e)
    {
      System.err.println("LoadJournalStyleDialog.properties not found");
      System.exit(1);
    }
    RESOURCES = tmp;
  }
  
  private String timerTask = null;
  /**
   * Assigned only by the "browse" command, so "setFileFromUsr" relies on browse having run first.
   */
  private CallbackIface loadsavejs;
  /**
   * Bare file names, index-aligned with the display names; used to find default.properties.
   */
  private Vector journalStyles;
  private Vector journalStyleValues;
  /**
   * Resolved once for the class and may be null; readDirectory then yields no entries, and browse
   * falls back to the dot directory.
   */
  private static File styleDir = InstallStyles.getStyleDir();

  /**
   * The actions are built once and reused by every dialog built later. Browse is disabled when
   * Environment.UNTRUSTED is set, and so is the button built on that action.
   */
  public LoadJournalStyleDialog()
  {
    okAction = createAction("ok", "ok");
    cancelAction = createAction("cancel", "cancel");
    browseAction = createAction("browse", "browse");
    browseAction.setEnabled(!Environment.UNTRUSTED);
  }

  private Action createAction(String cmd, String rsrcName)
  {
    DelegatingAction action = new DelegatingAction(cmd, MolPanel.GRESOURCES.getString(rsrcName));
    action.addActionListener(this);
    return action;
  }

/** Implementation of the callback()
 */
  public Object callback(String cmd, Object obj)
  {
    if (cmd.equals("setSketchPanel"))
    {
      sketchPanel = (SketchPanel)obj;
    }
    else if (cmd.equals("setFormatDialog"))
    {
      formatDialog = (FormatDialog)obj;
    }
    else if (cmd.equals("setFormatMoleculePanel"))
    {
      formatMoleculePanel = (FormatMoleculePanel)obj;
    }
    else if (cmd.equals("show"))
    {
      init();
      dialog.pack();
      try
      {
	// The reflective call to setLocationRelativeTo only prints a stack trace on failure.
	JDialog.class.getMethod("setLocationRelativeTo",
	new Class[] {Component.class}).invoke(dialog,
	new Object[] {sketchPanel});
      }
      catch (Exception e){e.printStackTrace();};

      timerTask = "show";
      // The timer lets this callback return before the modal setVisible in showDialog starts
      // blocking.
      Timer initTimer = new Timer(20, this);
      initTimer.setRepeats(false);
      initTimer.start();
    }
    else if (cmd.equals("setFileFromUsr"))
    {
      // Takes the path of the file the browse module chose; this path then overrides the combo
      // choice in showDialog.
      usrDefJSFileName = ((File)loadsavejs.callback("getFile", null)).getPath();
      ActionEvent evt = new ActionEvent(this, 0, "close");
      // Fires okAction, which hands the event on with its own "ok" command, so canceled is
      // cleared and the chosen file is applied.
      okAction.actionPerformed(evt);
    }
    else if(cmd.equals("getStyleDir"))
    {
      // The browse module can ask for the style directory through this command; the answer may be
      // null.
      return styleDir;
    }
    return null;
  }


/**
 * Dialog initialization
 */
  private void init()
  {
    Component container;
    // Walks up the parent chain to the first enclosing Window, or to null.
    for (container = sketchPanel;
      container != null && !(container instanceof Window);
      container = container.getParent());
    if (container instanceof Dialog)
    {
      // Modal (true), which is what makes setVisible in showDialog wait until OK, Cancel or close
      // hides the dialog.
      dialog = new JDialog((Dialog)container, true);
    }
    else if (container instanceof Frame)
    {
      dialog = new JDialog((Frame)container, true);
    }
    dialog.setTitle(RESOURCES.getString("LoadJStyleDialog"));

    Container dialogContent = dialog.getContentPane();
    GridBagLayout gridbag = new GridBagLayout();
    dialogContent.setLayout(gridbag);
    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
    // Both weights are 1, so the journal panel takes any extra space and stretches both ways.
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets.top = 10;
    gbc.insets.left = 5;
    gbc.insets.right = 5;
    gbc.insets.bottom = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(addJournalPanel(dialog), gbc);

    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.top = 2;
    gbc.insets.bottom = 1;
    // Weight 0 keeps the button row at its natural height, pinned to the bottom.
    gbc.weighty = 0;
    gbc.gridy++;
    gridbag.setConstraints(addOkCancelPanel(dialog), gbc);
  } 
//init()


 /**
  * To select journal styles defined in a not-country-specific journal
  * style style file
  */
  private JPanel addJournalPanel(JDialog dialog)
  {
    ResourceBundle resources = RESOURCES ;
    JPanel panel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    panel.setLayout(gridbag);
    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
    gbc.insets.left = 10;
    gbc.fill = GridBagConstraints.BOTH;

//Leftside panel with label
    JLabel label = new JLabel(resources.getString("JournalStyleLabel"));
    panel.add(label);
    gridbag.setConstraints(label, gbc);

//Rightside panel with combobox and button for opening usr-def journal style file

    gbc.gridx++;
    // Besides returning display names, readDirectory fills journalStyles and journalStyleFiles.
    // When it returns null (no style directory), all three vectors are set empty so the size()
    // calls below still work.
    journalStyleValues = readDirectory();
    
    if (journalStyleValues == null)
    {
      journalStyleValues = new Vector();
      journalStyles = new Vector();
      journalStyleFiles = new Vector();
    }

    journalStyleCombo = new JComboBox(journalStyleValues);

    // select the default style (which is at default.properties) :
    // journalStyles contains all the file names
    
    int defjstyle = -1;
    // Searches the bare file names for default.properties; if no entry matches, cnts ends equal to
    // the list size.
    int cnts = 0;
    while (cnts < journalStyles.size())
    {
      if ( ((String)(journalStyles.get(cnts))).compareTo("default.properties") == 0)
        break;
      cnts++;
    }

    // Example: default.properties at index 2 of 5 gives 2; with 5 entries and none matching, cnts
    // is 5, giving 0; an empty list leaves -1, which the combo takes as no selection.
    if( (journalStyleValues.size() > 0) &&  (cnts >= 0 && cnts < journalStyleValues.size()) )
      defjstyle = cnts;
    else if ( (journalStyleValues.size() > 0) && (cnts == journalStyleValues.size() ) )
      defjstyle = 0;

    // The selection is set before this object is added as listener, so this initial choice does
    // not fire a "jstyle" event here.
    journalStyleCombo.setSelectedIndex(defjstyle);
    if(defjstyle >= 0 && defjstyle < journalStyleValues.size())
    {
      // Left null when the list is empty; showDialog then finds no file and reports an
      // unacceptable style.
      journalStyleVal = (String)journalStyleValues.get(defjstyle);
    }
    journalStyleCombo.setActionCommand("jstyle");
    journalStyleCombo.addActionListener(this);
    panel.add(journalStyleCombo);
    gridbag.setConstraints(journalStyleCombo, gbc);

    gbc.gridx++;

    JPanel rpanel = new JPanel();
    GridBagLayout rgridbag = new GridBagLayout();
    rpanel.setLayout(rgridbag);
    GridBagConstraints rgbc = SwingUtil.createTopLeftConstraints();
    rgbc.insets.right = 10;
    rgbc.fill = GridBagConstraints.BOTH;

    JButton addButton = new JButton(browseAction);
    rpanel.add(addButton);
    rgridbag.setConstraints(addButton, rgbc);

    panel.add(rpanel);
    gridbag.setConstraints(rpanel, gbc);
    dialog.getContentPane().add(panel);
    return panel;
  } 
// addJournalPanel(JDialog dialog)



/**
 * Reads the properties files of the style directory.
 * Returns with Vector of their StyleName properties (or file names without
 * extension) in alphabetical order, or null if there is no style directory.
 */
  private Vector readDirectory()
  {
    File[] files;
    Vector displayeddata = null;
    // Fill in the combo box from the directory listing
    if (styleDir != null && styleDir.isDirectory())
    {
      PropertiesFileFilter pprxFileFilter = new PropertiesFileFilter();
      // Only regular files that PropertiesFileFilter accepts become entries.
      files = styleDir.listFiles();
      journalStyles = new Vector(files.length);
      journalStyleFiles = new Vector(files.length);
      
      displayeddata = new Vector(files.length);

      for (int i = 0; i < files.length; i++) 
      {
        if (files[i].isFile() && pprxFileFilter.accept(files[i]))
	{
	  String filepath = files[i].getPath();
	  String stylename = getStyleName(filepath);

	  // Without a StyleName the name falls back to the file name before its last dot, e.g.
	  // journal.properties becomes journal.
	  if (stylename == null)
	  {
	    String fname = files[i].getName();
	    int n = fname.lastIndexOf('.');
	    if (n > 0)
	      stylename = fname.substring(0, n);
	  }

    //Now insert data in alphabet order
	  int l = displayeddata.size();
	  int k = 0;

	  // Insertion by String.compareTo, which is case-sensitive. Example: existing [ACS, RSC] and
	  // new Nature give k = 1, so the list becomes [ACS, Nature, RSC]. An equal name goes before
	  // the existing one.
	  while ((k < l) && (stylename.compareTo(displayeddata.get(k).toString()) > 0))
	  {
	    k++;
	  }
	  // The same index k is used in all three vectors, which keeps them aligned.
	  journalStyleFiles.insertElementAt(filepath, k);
	  displayeddata.insertElementAt(stylename, k);
	  journalStyles.insertElementAt(files[i].getName(), k);
	}
      }
    }
    return displayeddata;
  } 
//readDirectory()

/**
 * Reades the properties file and returns its StyleName property value
 */
  private String getStyleName(String propertyFile)
  {
    // Load errors are shown to the user at once and give null. Because readDirectory calls this
    // for every file while the dialog is built, such messages appear before the dialog opens. A
    // file without a StyleName key also gives null.
    Object res = null;
    PropertyResourceBundle bundle = null;

    if (propertyFile != null)
    {
      try
      {
        File file = new File(propertyFile);
	FileInputStream fileInputStream = new FileInputStream(file);
	bundle = new PropertyResourceBundle(fileInputStream);
      }
      catch (FileNotFoundException e)
      {
	JOptionPane.showMessageDialog(sketchPanel, "File " + propertyFile + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
      }
      catch (IOException e)
      {
	sketchPanel.getErrorDisplay().error("Cannot import file " + propertyFile, e);
      }
      catch (MissingResourceException e)
      {
        JOptionPane.showMessageDialog(sketchPanel, propertyFile + " is not an acceptable journal style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
      }
    }
    if(bundle == null)
      return null;

    try
    {
      res = bundle.getString("StyleName");
    }
    catch (MissingResourceException e)
    {
      res = null;
    }
    return (String)res;
  } 
// getStyleName()



/**
 * Adds OK and Cancel buttons to the dialog
 */
  private JPanel addOkCancelPanel(JDialog dialog)
  {
    JPanel panel = new JPanel();
    Container content = dialog.getContentPane();
    content.add(panel);
    // toBeApplied holds the OK button and ok holds the Cancel button; the actions decide what each
    // one does.
    ActionButton toBeApplied = new ActionButton(okAction);
    panel.add(toBeApplied);

    ActionButton ok = new ActionButton(cancelAction);
    panel.add(ok);
    return panel;
  }

/** Implementation of the actionPerformed()
 */
  public void actionPerformed(ActionEvent evt)
  {
    if(evt.getSource() instanceof Timer)
    {
      if(timerTask.equals("show"))
	showDialog();
    }
    else
    {
      String theAct = evt.getActionCommand();

      if (theAct.equals("ok"))
      {
	// Hiding the modal dialog lets showDialog continue. Clearing canceled then tells it to apply
	// the chosen style.
	dialog.setVisible(false);
	canceled = false;
	sketchPanel.getEditor().historize();
      }
//Leave Button Pressed
      else if (theAct.equals("cancel"))
      {
	// canceled stays true, so showDialog applies nothing.
	dialog.setVisible(false);
      }
//Simpleversion select journalstyle
      else if (theAct.equals("jstyle"))
      {
        // A pick made in the combo drops any browsed file, so the combo choice wins again.
        journalStyleVal =
	  journalStyleValues.get(journalStyleCombo.getSelectedIndex()).toString();
        usrDefJSFileName = null;
      }
//Browse Button
      else if (theAct.equals("browse"))
      {
	// Loads the browse module by name and wires it to the sketch panel, to this dialog and to a
	// start directory (the style directory, or the dot directory when none exists), then sends it
	// the "open" command. Its result comes back through "setFileFromUsr".
	loadsavejs = (CallbackIface)MarvinModule.load(
		"sketch.swing.LoadSaveJSDialog", sketchPanel);
	loadsavejs.callback("setSketchPanel", sketchPanel);
	loadsavejs.callback("setLoadJSDialog", this);
	loadsavejs.callback("setFile",
	    styleDir!=null?styleDir:DotfileUtil.getDotDir());
	String[] bo = new String[1];
	bo[0] ="open";
	loadsavejs.callback("setCommand", bo);
      }
//After Browsing
      else if (theAct.equals("close"))
      {
	// Hides the dialog without clearing canceled, so a "close" event on its own applies no style.
	dialog.setVisible(false);
      }
    }
  }



  public void focusGained(FocusEvent e) {}

  public void focusLost(FocusEvent e) {}


/**
 * Shows format GUI settings dialog.
 */
  private void showDialog()
  {
    // Reset before every opening, so only an "ok" during this opening counts.
    canceled = true;
    dialog.setVisible(true);

    if (!canceled)
    {
      ResourceBundle bundle = null;

      String propertyFile = null;

      // The first path whose display name equals the choice wins, so two files with the same
      // StyleName resolve to the earlier one in sorted order.
      if(journalStyleVal != null && usrDefJSFileName == null)
      {
        int i = 0;
        int n = journalStyleFiles.size();
	while(i < n && propertyFile == null)
	{
	  if(journalStyleValues.elementAt(i).toString().compareTo(journalStyleVal) == 0)
	    propertyFile = journalStyleFiles.elementAt(i).toString();
	  i++;
	}
      }
      else if (usrDefJSFileName != null)
      {
        propertyFile = usrDefJSFileName;
      }

      // After a load failure the bundle stays null, so the user sees this message and then the
      // "not acceptable" message below as well.
      if (propertyFile != null)
	try
	{
	  File file = new File(propertyFile);
	  FileInputStream fileInputStream = new FileInputStream(file);
	  bundle = new PropertyResourceBundle(fileInputStream);
	}
	catch (FileNotFoundException e)
	{
	  JOptionPane.showMessageDialog(sketchPanel, "File " + propertyFile + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
	}
	catch (IOException e)
	{
	  sketchPanel.getErrorDisplay().error("Cannot import file " + propertyFile, e);
	}
	catch (MissingResourceException e)
	{
          JOptionPane.showMessageDialog(sketchPanel, propertyFile + " is not an acceptable journal style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
	}

//Setting FormatMolecule Panel and FormatDialog Panel
      try
      {
        if(bundle == null)
	  throw new MissingResourceException("Style is not selected or invalid", "LoadJournalStyleDialog", "Missing style");

        String token;
        // Slot order: font name, font style, font size (Double), font colour, bond thickness
        // (Double), bond colour.
        Object[] attrs = new Object[6];
        
        // Every key is read before any target is called, so a missing key means neither target
        // receives anything.
        token = bundle.getString("FontName");
	attrs[0] = token;
        token = bundle.getString("FontStyle");
	attrs[1] = token;

        token = bundle.getString("FontSize");
	double fntsize = (new Double(token)).doubleValue();
	attrs[2] = new Double(fntsize);

        token = bundle.getString("FontColor");
	// For a colour, "default" becomes null, integer text becomes an Integer (e.g. "3" gives 3),
	// and any other text is kept as the String.
	if(token.equals("default"))
	  attrs[3] = null;
	else
	{
	  try
	  {
	    int cindex = (new Integer(token)).intValue();
	    attrs[3] = new Integer(cindex);
	  }
	  catch(NumberFormatException e ){attrs[3] = token;}
	}

        token = bundle.getString("BondThickness");
	double bndthick = (new Double(token)).doubleValue();
	attrs[4] = new Double(bndthick);
	
        token = bundle.getString("BondColor");
	if(token.equals("default"))
	  attrs[5] = null;
	else
	{
	  try
	  {
	    int cindex = (new Integer(token)).intValue();
	    attrs[5] = new Integer(cindex);
	  }
	  catch(NumberFormatException e ){attrs[5] = token;}
	}

        // Either target may be unset; the attributes go to whichever ones were supplied.
        if(formatDialog != null)
	  formatDialog.callback("loadAttrPanels", attrs);
        if(formatMoleculePanel != null)
	  formatMoleculePanel.callback("loadAttrPanels", attrs);
      }
      catch (MissingResourceException e)
      {
        JOptionPane.showMessageDialog(sketchPanel, "The selected file is not an acceptable journal style", "Missing Resource", JOptionPane.ERROR_MESSAGE);
      }

    }
  }
//showDialog()
  
}
