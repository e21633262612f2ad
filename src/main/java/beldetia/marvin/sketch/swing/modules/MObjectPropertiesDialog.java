/*
 * Shows a non-modal dialog that edits the properties of one or more MObjects through an
 * MObjectPropertiesPanel. Callers send "setSketchPanel" and "setMObjects" before "show"; "show"
 * builds a new dialog from them, packs and positions it, and starts a 20 ms one-shot timer. That
 * timer's event returns through actionPerformed to make the dialog visible. OK applies the panel's
 * changes and closes the dialog only when the panel reports no bad value; otherwise the dialog
 * stays open.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

public class MObjectPropertiesDialog implements CallbackIface, ActionListener
{
  private SketchPanel sketchPanel;
  private JDialog dialog = null;
  /**
   * Always stored as an array; a single object is wrapped into one element.
   */
  private MObject[] mObjects;
  private boolean canceled;
  private MObjectPropertiesPanel mObjPropsPanel;
  private Action okAction;
  private Action cancelAction;

  private String timerTask = null;


  public MObjectPropertiesDialog()
  {
    okAction = createAction("ok");
    cancelAction = createAction("cancel");
  }


  private Action createAction(String cmd)
  {
    DelegatingAction action = new DelegatingAction(cmd, MolPanel.GRESOURCES.getString(cmd));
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
    else if (cmd.equals("setMObjects"))
    {
      // A single MObject becomes a one-element array. Any other non-null type fails the array cast
      // with a ClassCastException, and null leaves mObjects null.
      if (obj instanceof MObject)
      {
        mObjects = new MObject[1];
	mObjects[0] = (MObject)obj;
      }
      else
        mObjects = (MObject[])obj;
  
    }
    else if (cmd.equals("show"))
    {
      init();
      dialog.pack();
      try
      {
	// Failure of the reflective positioning is ignored without any output, and the dialog keeps
	// its default position.
	JDialog.class.getMethod("setLocationRelativeTo",
	  new Class[] {Component.class}).invoke(dialog,
	  new Object[] {sketchPanel});
      }
      catch (Exception e)
      {
      };

      timerTask = "show";
      // Delays showing until after this callback returns; the event comes back to actionPerformed.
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
    Component container;
    // Walks up the parent chain to the first enclosing Window, which becomes the owner.
    for (container = sketchPanel;
      container != null && !(container instanceof Window);
      container = container.getParent());
    if (container instanceof Dialog)
    {
      // The one-argument constructor gives a non-modal dialog, so setVisible in showDialog returns
      // at once.
      dialog = new JDialog((Dialog)container);
    }
    else if (container instanceof Frame)
    {
      dialog = new JDialog((Frame)container);
    }

    dialog.addWindowListener(new WindowHandler());
    dialog.setTitle(MObjectPropertiesPanel.TITLE);

    Container dialogContent = dialog.getContentPane();
    GridBagLayout gridbag = new GridBagLayout();
    dialogContent.setLayout(gridbag);
    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

    mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
    // add returns the panel itself, so these constraints apply to the properties panel.
    gridbag.setConstraints(dialogContent.add(mObjPropsPanel), gbc);

    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.insets.top = 2;
    gbc.insets.bottom = 1;
    gbc.weighty = 0;
    // Moves to the next row, so the button bar sits below the panel and fills its width.
    gbc.gridy++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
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

    JButton ok = new JButton(okAction);
    panel.add(ok);

    JButton cancel = new JButton(cancelAction);
    panel.add(cancel);

    return panel;
  }


/** Implementation of the actionPerformed()
 */
  public void actionPerformed(ActionEvent evt)
  {
    if(evt.getSource() instanceof Timer)
    {
      if(timerTask.equals("show"))
      {
        showDialog();
      }
    }
    else
    {
      String cmd = evt.getActionCommand();
      if (cmd.equals("ok"))
      {
        apply();
      }
      else if (cmd.equals("cancel"))
      {
        cancel();
      }
    }
  }


/**
 * Shows MObject property dialog.
 */
  private void showDialog()
  {
    dialog.setVisible(true);
  }


/**
 * Implementation of "pressed ok button" event.
 */
  private void apply()
  {
    // While the panel reports a bad value, OK does nothing and the dialog stays open for
    // correction.
    if (!mObjPropsPanel.hasBadValue())
    {
      dialog.setVisible(false);
      // Changes are performed before historize and the repaint, so both see the updated objects.
      mObjPropsPanel.performChanges();
      sketchPanel.getEditor().historize();
      sketchPanel.repaintMolComponent(0);
    }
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
 * To handle the window closing event.
 */
  private class WindowHandler extends WindowAdapter
  {
    public void windowClosing(WindowEvent e)
    {
      // OK and Cancel only hide the dialog; closing it from the window frame also returns keyboard
      // focus to the sketch panel.
      sketchPanel.requestFocus();
    }
  }

}
