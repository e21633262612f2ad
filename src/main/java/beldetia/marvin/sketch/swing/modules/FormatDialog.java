/*
 * Shows a two-tab dialog for editing a molecule's format and the properties of selected graphical
 * objects, controlled through string commands sent to callback. The caller sets the sketch panel,
 * molecule and objects, then "show" builds a fresh dialog, places it relative to the panel and
 * makes it visible through a one-shot 20 ms timer. OK hides the dialog, applies both tabs, calls
 * historize on the editor and repaints; Cancel only hides it. One ActionListener serves both the
 * timer and the two buttons, told apart by the event source.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

public class FormatDialog implements CallbackIface, ActionListener {
	private static final ResourceBundle RESOURCES;
    	static {
    		ResourceBundle r = null;
			// A missing bundle prints a message and ends the process, so RESOURCES is never null
			// once the class is loaded.
			try {
			    r = SketchPanel.getResourceBundle(FormatDialog.class.getName());
			} catch (MissingResourceException ex) {
			    System.err.println("FormatDialog.properties not found");
				System.exit(1);
			}
			RESOURCES = r;
	}

    private SketchPanel sketchPanel; //host panel

	/**
	 * Stays null until the first "show" command; each later "show" builds a new dialog.
	 */
	private JDialog dialog = null;
	private Object molecule = null;
	private MObject [] mObjects = null;
	private FormatMoleculePanel moleculePanel;
    private MObjectPropertiesPanel mObjPropsPanel;

	private Action okAction;
	private Action cancelAction;
	private String timerTask = null;

	public FormatDialog() {
		okAction = createAction("ok");
		cancelAction = createAction("cancel");
	}

	private Action createAction(String property) {
		DelegatingAction act = new DelegatingAction(property,
		MolPanel.GRESOURCES.getString(property));
		act.addActionListener(this);
		return act;
	}

	/**
	 * "setMObjects" takes a single MObject, wrapped in a one-element array, or an MObject array;
	 * anything else fails the cast. "show" needs the sketch panel set first, because init
	 * dereferences it. Always returns null.
	 */
	public Object callback(String line, Object o) {
		if (line.equals("setSketchPanel"))
			sketchPanel = (SketchPanel)o;
		else if (line.equals("setMolecule"))
			molecule = o;
		else if (line.equals("setMObjects")) {
			if (o instanceof MObject) {
				mObjects = new MObject[1];
				mObjects[0] = (MObject)o;
			} else {
				mObjects = (MObject[])o;
			}
		} else if (line.equals("show")) {
			init();
			dialog.pack();
			// Called through reflection; any failure is printed and the dialog keeps its default
			// position.
			try {
				Method setLocationRelativeTo = JDialog.class.getMethod("setLocationRelativeTo", new Class[] { Component.class});
				setLocationRelativeTo.invoke(dialog, new Object[] { sketchPanel});
			} catch (Exception e) {
				e.printStackTrace();
			}
			timerTask = "show";
			Timer timer = new Timer(20, this);
			timer.setRepeats(false);
			timer.start();
		}
		return null;
	}

	private void init() {
		if( sketchPanel.isParentWindowDialog()){
			dialog = new JDialog( sketchPanel.getParentDialog() );
		}else{
			dialog = new JDialog( sketchPanel.getParentFrame() );
		}
		dialog.addWindowListener( new WindowHandler() );
		final ResourceBundle res = RESOURCES;
		dialog.setTitle(res.getString("FormatDialog"));
		Container con = dialog.getContentPane();
		GridBagLayout gridbag = new GridBagLayout();
		con.setLayout(gridbag);
		GridBagConstraints c = SwingUtil.createTopLeftConstraints();
		c.weightx = 1; c.weighty = 1;
		c.insets.top = 5; c.insets.left = 5; c.insets.right = 5; c.insets.bottom = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.BOTH;
		JTabbedPane tp = new JTabbedPane();
		moleculePanel = new FormatMoleculePanel( sketchPanel, molecule, dialog );
		mObjPropsPanel = new MObjectPropertiesPanel( sketchPanel, mObjects, dialog );
		tp.add(res.getString("Molecule"), moleculePanel);
		tp.add(res.getString("Graphics"), mObjPropsPanel);
		// Without graphical objects the second tab is disabled and the molecule tab stays
		// selected.
		if( mObjects == null ) {
			tp.setEnabledAt(1, false);
			tp.setSelectedIndex(0);
		}
		gridbag.setConstraints(tp, c);
		con.add(tp);

		GridBagLayout molGridbag = new GridBagLayout();
		moleculePanel.setLayout(molGridbag);
		GridBagConstraints mc = new GridBagConstraints();
		mc.gridx = 0;
		mc.gridy = 0;
		mc.anchor = GridBagConstraints.NORTHWEST; mc.fill = GridBagConstraints.VERTICAL;
		molGridbag.setConstraints(moleculePanel, mc);

        c.anchor = GridBagConstraints.SOUTH; c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.top = 2; c.insets.bottom = 1;
		c.weighty = 0;
        // Moves the button row to the grid row below the tabbed pane.
        c.gridy++;
		gridbag.setConstraints(addOkCancelPanel(), c);
	}

    private JPanel addOkCancelPanel() {
		JPanel okCancelPanel = new JPanel();
		// Added before its constraints are set; GridBagLayout reads them when it lays out the
		// container, so the order still works.
		dialog.getContentPane().add(okCancelPanel);
		okCancelPanel.add(new JButton(okAction));
		okCancelPanel.add(new JButton(cancelAction));
		return okCancelPanel;
    }

    public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Timer) {
			if (timerTask.equals("show"))
				showDialog();
		} else {
		    // Compared with the property keys that the ok and cancel actions were created with in
		    // the constructor.
		    final String command = e.getActionCommand();
			if (command.equals("ok"))
			    apply();
			else if (command.equals("cancel"))
			    cancel();
		}
	}

	private void showDialog() {
		dialog.setVisible(true);
    }

	private void cancel () {
		dialog.setVisible(false);
	}

    private void apply() {
		// Both panels are applied before historize, so that call sees the changes from both tabs.
		// performChanges runs even when no objects were given.
		dialog.setVisible(false);
		moleculePanel.applyChanges();
		mObjPropsPanel.performChanges();

		sketchPanel.getEditor().historize();
		sketchPanel.repaint();
    }

    private class WindowHandler extends WindowAdapter {
		/**
		 * Closing from the title bar returns focus to the sketch panel; the OK and Cancel paths
		 * only hide the dialog.
		 */
		public void windowClosing(WindowEvent e) {
		    sketchPanel.requestFocus();
		}
    }
}
