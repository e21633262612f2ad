/*
 * Builds and shows a dialog around a FormatMoleculePanel for the molecule passed in, and applies
 * the panel's changes to the sketch editor when OK is pressed. Callers must send "setSketchPanel"
 * and "setMolecule" before "show", because "show" builds a new dialog from those two fields each
 * time. "show" packs and positions the dialog, then starts a one-shot 20 ms Swing Timer. The
 * timer's event comes back through actionPerformed and makes the dialog visible. The same listener
 * also handles the OK and Cancel commands.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

public class FormatMoleculeDialog implements CallbackIface, ActionListener
{
  private SketchPanel sketchPanel;
  private Object molecule = null;
  private JDialog dialog = null;
  private FormatMoleculePanel moleculePanel;

  /**
   * Loaded once, when the class loads, from the bundle named after FormatMoleculePanel. If that
   * bundle is missing the whole JVM exits with status 1, so later getString calls never meet a
   * null bundle.
   */
  private static final ResourceBundle RESOURCES;
  static
  {
    ResourceBundle tmp = null;
    try
    {
      tmp = MolPanel.getResourceBundle(FormatMoleculePanel.class.getName());
    }
    catch (MissingResourceException e)
    {
      System.err.println("FormatMoleculePanel.properties not found");
      System.exit(1);
    }
    RESOURCES = tmp;
  }

  /**
   * Tells actionPerformed what a Timer event means; it is set to "show" just before the timer
   * starts, and no other value is used.
   */
  private String timerTask = null;


/** Implementation of the callback()
 */
  public Object callback(String cmd, Object obj)
  {
    if (cmd.equals("setSketchPanel"))
    {
      sketchPanel = (SketchPanel)obj;
    }  
    else if (cmd.equals("setMolecule"))
    {
      molecule = obj;
    }
    else if (cmd.equals("show"))
    {
      init();
      dialog.pack();
      try
      {	
	// setLocationRelativeTo is reached by reflection; any failure only prints a stack trace, and
	// the dialog keeps its default position.
	JDialog.class.getMethod("setLocationRelativeTo",
	  new Class[] {Component.class}).invoke(dialog, 
	  new Object[] {sketchPanel});
      }
      catch (Exception e){e.printStackTrace();};

      timerTask = "show";
      // One 20 ms shot whose event returns to actionPerformed on the event thread, so the dialog
      // is shown only after this callback has returned.
      Timer initTimer = new Timer(20, this);
      initTimer.setRepeats(false);
      initTimer.start();
    }
    return null;
  }
  
  
/**
 * Dialog initialization
 */  
  private void init()
  {
    // The dialog's owner is the sketch panel's parent dialog when it has one, otherwise its parent
    // frame.
    if (sketchPanel.isParentWindowDialog())
    {
      dialog = new JDialog(sketchPanel.getParentDialog());
    }               
    else
    {
      dialog = new JDialog(sketchPanel.getParentFrame());
    }               
    dialog.addWindowListener(new WindowHandler());
    dialog.setTitle(RESOURCES.getString("FormatMoleculeDialog"));

    Container dialogContent = dialog.getContentPane();
    GridBagLayout gridbag = new GridBagLayout();
    dialogContent.setLayout(gridbag);
    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.weighty = 0;

    moleculePanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
    // Container.add returns the added component, so these constraints place the molecule panel in
    // row 0.
    gridbag.setConstraints(dialogContent.add(moleculePanel), gbc);
  
    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.top = 2;
    gbc.insets.bottom = 1;
    gbc.weighty = 0;
    // Moves to row 1, so the button bar sits below the molecule panel and fills its width.
    gbc.gridy++;
    gbc.gridx = 0;
    gridbag.setConstraints(addOkCancelPanel(dialog), gbc);
  }
  
 
/** 
 * Adds OK and Cancel buttons to the dialog
 */ 
  private JPanel addOkCancelPanel(JDialog dialog)
  {
    JPanel panel = new JPanel();
    Container content = dialog.getContentPane();
    content.add(panel);

    // The variable names run against the labels: cancel holds the OK button and apply holds the
    // Cancel button. Only the command strings decide what a click does.
    JButton cancel = createButton("ok");
    panel.add(cancel);
    JButton apply = createButton("cancel");
    panel.add(apply);

    return panel;
  }
  
  
/**
 * Create <code>JButton</code> with action command
 * <code>cmd<code>. Adds an ActionListener as well.
 */
  private JButton createButton(String cmd)
  {
    // The label comes from the global resources under the command key. This object is added as
    // listener so that actionPerformed can tell the two buttons apart by their command.
    JButton button = new JButton(new DelegatingAction(cmd, 
      MolPanel.GRESOURCES.getString(cmd)));
    button.addActionListener(this);
    return button;
  }


/** Implementation of the actionPerformed()
 */
  public void actionPerformed(ActionEvent evt)
  {
    // Timer events and button clicks share this listener, and the event source decides which path
    // is taken.
    if(evt.getSource() instanceof Timer)
    {
      if(timerTask.equals("show"))
	showDialog();
    }
    else
    {
      String cmd = evt.getActionCommand();
      if (cmd.equals("ok"))
	apply();
      else if (cmd.equals("cancel"))
	cancel();
    }
  }


/**
 * Shows format GUI settings dialog.
 */
  private void showDialog()
  {
    dialog.setVisible(true);
  }
  
  
/**
 * Implementation of "pressed cancel button" event.
 * Hides the dialog.
 */
  private void cancel()
  {
    dialog.setVisible(false);
  }

 
/**
 * Implementation of "pressed ok button" event.
 * Applies the selected format attributes to the selected molecule.
 * Copies the current settings to the default color attributes.
 */
  private void apply()
  {
    // The dialog is hidden first. historize then runs both before and after the panel's changes
    // and the default-colour copy, so it brackets the edit on each side.
    dialog.setVisible(false);
    sketchPanel.getEditor().historize();
    sketchPanel.repaint();
    moleculePanel.applyChanges();
    ColorSetUtil.copyDefaultSetColor(sketchPanel.getEditor().getDocument(), sketchPanel.getEditor().getPiece());
    sketchPanel.getEditor().historize();
  }

  
/**
 * To handle the window closing event.
 */
  private class WindowHandler extends WindowAdapter
  {
    public void windowClosing(WindowEvent e)
    {
      // OK and Cancel only hide the dialog; closing it from the window frame also hands keyboard
      // focus back to the sketch panel.
      sketchPanel.requestFocus();
    }
  }
  
}
