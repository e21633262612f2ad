/*
 * Builds and runs a Swing window that edits playback settings of the MViewPlayer it is given: auto
 * play, the delay at next, frames per second, the maximum dummy cycles and which stream source is
 * active. The constructor lays out the whole window at once. It fills each control from the
 * player's current values and restores the window bounds from the player's UserSettings. Every
 * control routes to actionPerformed, which dispatches on the action command, checks and rounds
 * typed numbers, pushes them into the player and writes the accepted value back into the field.
 * exit stores the bounds under the same keys init reads, so it must run before the frame is thrown
 * away.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Acts as the single ActionListener for all of its controls, so actionPerformed can tell them
 * apart only by the action command string.
 */
class MViewSettings implements Runnable, ActionListener {
	/**
	 * Player whose values the controls show and change; its settings map also holds the window
	 * bounds.
	 */
	private final MViewPlayer	viewPlayer;

	// gui
	JFrame									settingsFrame				= null;
	/**
	 * Controls kept as fields so setDefaults, loadSettings and the auto play handler can update
	 * them after init; the same-named locals in init shadow them until they are assigned.
	 */
	private JCheckBox				autoPlayCheckBox		= null;
	private JTextField			nextDelayMessage		= null;
	private JTextField			nextDelayTextField	= null;
	private JTextField			fpsTextField				= null;
	private JTextField			dummyCycleTextField	= null;
	/**
	 * The source label and chooser are the controls sourceSelectionChanged updates when the
	 * player's source names change.
	 */
	private JTextField			sourceChooserMessage	= null;
	private JComboBox			sourceChooser				= null;

	/**
	 * Builds the window at once through init, so the player must already hold its settings, source
	 * names and values when this runs.
	 */
	public MViewSettings(MViewPlayer viewPlayer) {
		this.viewPlayer = viewPlayer;
		init();
	}

	public void run() {

	}

	/**
	 * Lays out rows in a GridBagLayout. Each row sets gridx back to the label column and bumps
	 * gridy, and the control that follows uses RELATIVE so it lands just right of its label.
	 */
	private void init() {
		settingsFrame = new JFrame("MVPlayer settings");
		settingsFrame.setResizable(true);

		JPanel settingsPanel = new JPanel(new GridBagLayout());
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		settingsPanel.setBorder(emptyBorder);
		GridBagConstraints constraints = new GridBagConstraints();
		// BOTH fill with equal weights lets every cell stretch when the resizable frame grows.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;

		// Labels are non-editable text fields with focus turned off, so they share the look of the
		// input fields but tabbing skips them.
		JTextField autoPlayMessage = new JTextField("Start playing automatically:");
		autoPlayMessage.setEditable(false);
		constraints.gridy = 0;
		constraints.gridx = 21;
		autoPlayMessage.setBorder(emptyBorder);
		autoPlayMessage.setFocusable(false);
		settingsPanel.add(autoPlayMessage, constraints);

		JCheckBox autoPlayCheckBox = new JCheckBox();
		// This action command is how actionPerformed recognises the check box.
		autoPlayCheckBox.setActionCommand("autoPlay");
		autoPlayCheckBox.setHorizontalTextPosition(JCheckBox.LEADING);
		autoPlayCheckBox.setFocusPainted(false);
		autoPlayCheckBox.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		autoPlayCheckBox.setBorder(emptyBorder);
		autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
		settingsPanel.add(autoPlayCheckBox, constraints);
		this.autoPlayCheckBox = autoPlayCheckBox;

		JTextField nextDelayMessage = new JTextField("Delay at next:");
		nextDelayMessage.setEditable(false);
		nextDelayMessage.setFocusable(false);
		constraints.gridy++;
		constraints.gridx = 21;
		nextDelayMessage.setBorder(emptyBorder);
		this.nextDelayMessage = nextDelayMessage;
		settingsPanel.add(nextDelayMessage, constraints);

		JTextField nextDelayTextField = new JTextField(Double.toString(viewPlayer
				.getNextDelay()), 5);
		nextDelayTextField.setEditable(true);
		nextDelayTextField.setActionCommand("viewPlayerNextDelay");
		nextDelayTextField.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		Border bevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		nextDelayTextField.setBorder(bevel);
		settingsPanel.add(nextDelayTextField, constraints);
		this.nextDelayTextField = nextDelayTextField;
		// The delay at next only matters in auto play, so its label and field start disabled
		// otherwise; the autoPlay handler toggles them later.
		if (!viewPlayer.isAutoPlay()) {
			this.nextDelayMessage.setEnabled(false);
			this.nextDelayTextField.setEnabled(false);
		}

		JTextField fpsMessage = new JTextField("Frame per second:");
		fpsMessage.setEditable(false);
		fpsMessage.setFocusable(false);
		constraints.gridy++;
		constraints.gridx = 21;
		fpsMessage.setBorder(emptyBorder);
		settingsPanel.add(fpsMessage, constraints);

		JTextField fpsTextField = new JTextField(Double.toString(viewPlayer.getFps()),
				5);
		fpsTextField.setEditable(true);
		fpsTextField.setActionCommand("viewPlayerFPS");
		fpsTextField.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		bevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		fpsTextField.setBorder(bevel);
		settingsPanel.add(fpsTextField, constraints);
		this.fpsTextField = fpsTextField;

		JTextField dummyCycleMessage = new JTextField("Max. number of dummy cycles:");
		dummyCycleMessage.setEditable(false);
		dummyCycleMessage.setFocusable(false);
		constraints.gridy++;
		constraints.gridx = 21;
		dummyCycleMessage.setBorder(emptyBorder);
		settingsPanel.add(dummyCycleMessage, constraints);

		JTextField dummyCycleTextField = new JTextField(Integer.toString(viewPlayer
				.getDummyCycles()), 5);
		dummyCycleTextField.setEditable(true);
		dummyCycleTextField.setActionCommand("viewPlayerDummyCycles");
		dummyCycleTextField.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		dummyCycleTextField.setBorder(bevel);
		settingsPanel.add(dummyCycleTextField, constraints);
		this.dummyCycleTextField = dummyCycleTextField;

		JTextField sourceChooserMessage = new JTextField("Stream source:");
		sourceChooserMessage.setEditable(false);
		sourceChooserMessage.setFocusable(false);
		constraints.gridy++;
		constraints.gridx = 21;
		sourceChooserMessage.setBorder(emptyBorder);
		this.sourceChooserMessage = sourceChooserMessage;
		settingsPanel.add(sourceChooserMessage, constraints);

		// Copies the player's source names into an array for the first combo model;
		// sourceSelectionChanged below replaces that model with one built over the names
		// collection itself.
		String[] strArr = new String[viewPlayer.sourceIteratorNames.size()];
		viewPlayer.sourceIteratorNames.toArray(strArr);
		JComboBox sourceChooser = new JComboBox(strArr);
		sourceChooser.setEditable(false);
		sourceChooser.addActionListener(this);
		// Preselects the last name; with no names the index is -1, which leaves nothing selected.
		sourceChooser.setSelectedIndex(strArr.length - 1);
		constraints.gridx = GridBagConstraints.RELATIVE;
		sourceChooser.setBorder(bevel);
		sourceChooser.setActionCommand("sourceChooser");
		settingsPanel.add(sourceChooser, constraints);
		this.sourceChooser = sourceChooser;
		// Rebuilds the model and resets selection and enabled state, so the first look matches
		// what later source changes produce.
		this.sourceSelectionChanged();

		// buttons
		JButton defaults = new JButton("Defaults");
		// The buttons get no action command of their own, so Swing uses their label text, and
		// actionPerformed matches on "Defaults", "Load", "Done" and "Save".
		defaults.addActionListener(this);
		constraints.gridy++;
		constraints.gridx = 21;
		settingsPanel.add(defaults, constraints);

		JButton loadSettings = new JButton("Load");
		loadSettings.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(loadSettings, constraints);

		JButton done = new JButton("Done");
		done.addActionListener(this);
		constraints.gridy++;
		constraints.gridx = 21;
		settingsPanel.add(done, constraints);

		JButton save = new JButton("Save");
		save.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(save, constraints);

		settingsFrame.add(settingsPanel);
		// pack gives the natural size used when no bounds are stored; each stored key then
		// overrides one of x, y, width and height on its own.
		settingsFrame.pack();
		settingsFrame.validate();

		UserSettings us = viewPlayer.viewPlayerSettings;
		String strProp = us.get("viewPlayerSettingsWindowX");
		Rectangle bounds = settingsFrame.getBounds();
		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;
		// A stored value that is not an integer makes parseInt throw out of the constructor.
		if (strProp != null)
			x = Integer.parseInt(strProp);
		strProp = us.get("viewPlayerSettingsWindowY");
		if (strProp != null)
			y = Integer.parseInt(strProp);
		strProp = us.get("viewPlayerSettingsWindowWidth");
		if (strProp != null)
			w = Integer.parseInt(strProp);
		strProp = us.get("viewPlayerSettingsWindowHeight");
		if (strProp != null)
			h = Integer.parseInt(strProp);
		settingsFrame.setBounds(x, y, w, h);

		// Shown right away only when the player asks for it; otherwise show or setVisible opens it
		// later.
		if (viewPlayer.isShowSettings())
			setVisible(true);
	}

	public void setActionHandler() {
		// do nothing in this class
	}

	public void show() {
		settingsFrame.setVisible(true);
	}

	public void hide() {
		settingsFrame.setVisible(false);
	}

	public void setVisible(boolean b) {
		settingsFrame.setVisible(b);
	}

	public boolean isVisible() {
		return settingsFrame.isVisible();
	}

	/**
	 * Stores the frame's bounds into the player's settings under the keys init reads, then hides,
	 * empties and disposes the frame. The bounds are read first because they come from the live
	 * frame. They are only put into the map; writing them to storage is left to the settings'
	 * save.
	 */
	public void exit() {
		// save some GUI stuff
		Rectangle bounds = settingsFrame.getBounds();
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowX", Integer
				.toString(bounds.x));
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowY", Integer
				.toString(bounds.y));
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowWidth", Integer
				.toString(bounds.width));
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowHeight", Integer
				.toString(bounds.height));

		settingsFrame.setVisible(false);
		settingsFrame.getContentPane().removeAll();
		settingsFrame.dispose();
	}

	/**
	 * Dispatches on the action command. Each number field is parsed, clamped, rounded, echoed back
	 * and passed to the player. If parsing fails, the message goes to stderr and the field is
	 * reset to the player's current value, so the field does not keep text that failed to parse.
	 */
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		if (actionCommand.equals("autoPlay")) {
			JCheckBox autoPlay = (JCheckBox) ae.getSource();
			viewPlayer.setAutoPlay(autoPlay.isSelected());
			// The label and field follow the player's state after the set rather than the box, so
			// they match whatever the player kept.
			nextDelayMessage.setEnabled(viewPlayer.isAutoPlay());
			nextDelayTextField.setEnabled(viewPlayer.isAutoPlay());
		} else if (actionCommand.equals("viewPlayerNextDelay")) {
			JTextField textField = (JTextField) ae.getSource();
			try {
				double value = Double.parseDouble(textField.getText());
				if (value < 0)
					value = 0;
				// Keeps three decimals: 1.23456 gives Math.round(1234.56) = 1235, then 1.235; an
				// entry of -2 was already clamped to 0 and shows as 0.0.
				value = Math.round(value * 1000) / 1000.0;
				synchronized (textField) {
					textField.setText(Double.toString(value));
				}
				viewPlayer.setNextDelay(value);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				textField.setText(Double.toString(viewPlayer.getNextDelay()));
			}
		} else if (actionCommand.equals("viewPlayerFPS")) {
			JTextField textField = (JTextField) ae.getSource();
			try {
				double value = Double.parseDouble(textField.getText());
				// The lower bound is 0.01 frames per second, so 0 or a negative entry becomes
				// 0.01.
				if (value < 0.01)
					value = 0.01;
				// Keeps two decimals: 24.678 gives Math.round(2467.8) = 2468, then 24.68.
				value = Math.round(value * 100) / 100.0;
				synchronized (textField) {
					textField.setText(Double.toString(value));
				}
				viewPlayer.setFps(value);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				textField.setText(Double.toString(viewPlayer.getFps()));
			}
		} else if (actionCommand.equals("viewPlayerDummyCycles")) {
			JTextField dummyCycleTextField = (JTextField) ae.getSource();
			try {
				// Whole numbers only: "2.5" or "abc" throw NumberFormatException and the field
				// reverts, while "-3" is clamped to 0.
				int value = Integer.parseInt(dummyCycleTextField.getText());
				if (value < 0)
					value = 0;
				synchronized (dummyCycleTextField) {
					dummyCycleTextField.setText(Integer.toString(value));
				}
				viewPlayer.setDummyCycles(value);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				dummyCycleTextField.setText(Integer.toString(viewPlayer
						.getDummyCycles()));
			}
		} else if (actionCommand.equals("sourceChooser")) {
			JComboBox sourceChooser = (JComboBox) ae.getSource();
			// The selected index picks the iterator at the same position, so the names list and
			// the iterator vector must stay in the same order and length.
			int index = sourceChooser.getSelectedIndex();

			if (viewPlayer.sourceIteratorVector != null
					&& viewPlayer.sourceIteratorVector.size() > 0) {
				// Locks the vector so that looking up the entry and assigning streamIterator both
				// happen while no other holder of that lock changes it.
				synchronized (viewPlayer.sourceIteratorVector) {
					viewPlayer.streamIterator = viewPlayer.sourceIteratorVector
							.elementAt(index);
					if (viewPlayer.streamIterator != null) {
						// The newly chosen stream is given the player's settings map.
						viewPlayer.streamIterator
								.setUserSettings(viewPlayer.viewPlayerSettings);
					}
				}
			}
		} else if (actionCommand.equals("Defaults")) {
			setDefaults();
		} else if (actionCommand.equals("Load")) {
			loadSettings();
		} else if (actionCommand.equals("Done")) {
			// Done only hides the frame; unlike exit, it keeps the window and does not record its
			// bounds.
			settingsFrame.setVisible(false);
		} else if (actionCommand.equals("Save")) {
			try {
				// Writes the player's whole settings map with the given header; an IOException is
				// only reported, and the window is left as it is.
				viewPlayer.viewPlayerSettings.save("Settings by MViewPlayer");
			} catch (IOException ioex) {
				ioex.printStackTrace();
				System.err.println("Saving settings failed.");
			}
		}
		// Runs for every event, including commands that matched no branch.
		System.err.println("Settings command is: " + actionCommand);
	}

	/**
	 * Rebinds the chooser to a new model over the player's current names, so it must be called
	 * whenever that collection changes. Choosing is only offered when there is more than one
	 * source; with a single source the chooser shows it but stays disabled.
	 */
	public void sourceSelectionChanged() {
		sourceChooser.setModel(new DefaultComboBoxModel(viewPlayer.sourceIteratorNames));
		// Math.min(0, size - 1) is 0 when there is at least one name and -1, meaning no selection,
		// when there are none.
		sourceChooser.setSelectedIndex(Math.min(0,
				viewPlayer.sourceIteratorNames.size() - 1));
		boolean enabled = viewPlayer.sourceIteratorNames.size() > 1;
		sourceChooserMessage.setEnabled(enabled);
		sourceChooser.setEnabled(enabled);
	}

	/**
	 * Resets frames per second to 20, dummy cycles to 0 and auto play to off, then refreshes the
	 * widgets from the player's getters so they show what the player holds.
	 */
	private void setDefaults() {
		viewPlayer.setFps(20.0);
		viewPlayer.setDummyCycles(0);
		viewPlayer.setAutoPlay(false);
		autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
		fpsTextField.setText(Double.toString(viewPlayer.getFps()));
		dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
	}

	private void loadSettings() {
		// If loading fails, nothing is changed and the widgets keep their values.
		if (viewPlayer.viewPlayerSettings.tryToLoad()) {
			System.err.println("Settings loaded successfully.");
		} else {
			System.err.println("Loading settings failed.");
			return;
		}

		// Each key is applied only when present, so a partial file changes only the values it
		// holds; a number that won't parse throws out of actionPerformed.
		String strProperty = viewPlayer.viewPlayerSettings.get("viewPlayerAutoPlay");
		if (strProperty != null) {
			// Auto play goes straight into the player's field rather than through setAutoPlay.
			viewPlayer.autoPlay = Boolean.valueOf(strProperty).booleanValue();
		}
		strProperty = viewPlayer.viewPlayerSettings.get("viewLoadWorkingDir");
		if (strProperty != null) {
			viewPlayer.workingDirectory = new File(strProperty);
		}
		strProperty = viewPlayer.viewPlayerSettings.get("viewPlayerFPS");
		if (strProperty != null) {
			viewPlayer.setFps(Double.parseDouble(strProperty));
		}
		strProperty = viewPlayer.viewPlayerSettings.get("viewPlayerDummyCycles");
		if (strProperty != null) {
			viewPlayer.setDummyCycles(Integer.parseInt(strProperty));
		}
		// The widgets are refreshed from the player's getters, so they show the player's values
		// rather than the raw stored strings.
		autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
		fpsTextField.setText(Double.toString(viewPlayer.getFps()));
		dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
	}

	public JFrame getSettingsFrame() {
		return settingsFrame;
	}

	public void setSettingsFrame(JFrame settingsFrame) {
		this.settingsFrame = settingsFrame;
	}

	public JCheckBox getAutoPlayCheckBox() {
		return autoPlayCheckBox;
	}

	public void setAutoPlayCheckBox(JCheckBox autoPlayCheckBox) {
		this.autoPlayCheckBox = autoPlayCheckBox;
	}

	public JTextField getNextDelayMessage() {
		return nextDelayMessage;
	}

	public void setNextDelayMessage(JTextField nextDelayMessage) {
		this.nextDelayMessage = nextDelayMessage;
	}

	public JTextField getNextDelayTextField() {
		return nextDelayTextField;
	}

	public void setNextDelayTextField(JTextField nextDelayTextField) {
		this.nextDelayTextField = nextDelayTextField;
	}

	public JTextField getFpsTextField() {
		return fpsTextField;
	}

	public void setFpsTextField(JTextField fpsTextField) {
		this.fpsTextField = fpsTextField;
	}

	public JTextField getDummyCycleTextField() {
		return dummyCycleTextField;
	}

	public void setDummyCycleTextField(JTextField dummyCycleTextField) {
		this.dummyCycleTextField = dummyCycleTextField;
	}

	public JComboBox getSourceChooser() {
		return sourceChooser;
	}

	public void setSourceChooser(JComboBox sourceChooser) {
		this.sourceChooser = sourceChooser;
	}
}
