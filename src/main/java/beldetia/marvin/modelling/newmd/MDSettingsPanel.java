/*
 * Shows a Swing window that edits an MDSettings object in place: every spinner, combo box or check
 * box change is written straight into the shared settings through the two listener methods. The
 * constructor builds the whole window, and setUserSettings or run later move it to bounds stored
 * in the user settings. setUserSettings can also show or hide the window from a stored visibility
 * flag, and setVisible and exit write visibility and bounds back. With no user settings attached,
 * nothing is read or stored.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MDSettingsPanel implements Runnable, ActionListener, ChangeListener {

    /**
     * The same object the caller holds; edits take effect at once, with no apply step.
     */
    private MDSettings settings = null;
    private JFrame settingsFrame = null;
    /**
     * Stays null until setUserSettings is called, and every read or write of stored values checks
     * for that.
     */
    private UserSettings userSettings = null;
    /**
     * Kept so the Defaults button can push reset values back into these controls.
     */
    private JSpinner mainTemperatureSpinner = null;
    private JCheckBox coolCheckBox = null;
    private JCheckBox resistanceCheckBox = null;

    public MDSettingsPanel(MDSettings mdSettings) {
        settings = mdSettings;
        init();
    }

    /**
     * Stores the visibility read back from the frame after the change, as the text "true" or
     * "false".
     */
    public void setVisible(boolean b) {
        if (settingsFrame != null) {
            settingsFrame.setVisible(b);
            if (userSettings != null) {
                userSettings.put("viewPlayerShowStreamSettings", Boolean.toString(this.isVisible()));
            }
        }
    }

    public boolean isVisible() {
        if (settingsFrame != null) {
            return settingsFrame.isVisible();
        }
        return false;
    }

    /**
     * Bounds are read and stored before dispose, so the next setUserSettings or run restores the
     * frame to where it was closed.
     */
    public void exit() {
        if (settingsFrame != null) {
            Rectangle b = settingsFrame.getBounds();
            if (userSettings != null) {
                userSettings.put("MDSettingsWindowX", Integer.toString(b.x));
                userSettings.put("MDSettingsWindowY", Integer.toString(b.y));
                userSettings.put("MDSettingsWindowWidth", Integer.toString(b.width));
                userSettings.put("MDSettingsWindowHeight", Integer.toString(b.height));
            }
            settingsFrame.setVisible(false);
            settingsFrame.getContentPane().removeAll();
            settingsFrame.dispose();
        }
    }

    /**
     * Lays out a two-column grid, one label and one control per row, then four buttons in two
     * rows; called once from the constructor.
     */
    private void init() {
        settingsFrame = new JFrame("MD settings");
        settingsFrame.setResizable(true);
        JPanel panel = new JPanel(new GridBagLayout());
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        panel.setBorder(emptyBorder);
        // gridy starts as RELATIVE (-1), so the first gridy++ puts the temperature row at 0; the
        // rows that follow are 1 to 4, then the buttons at 5 and 6.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 3.0;
        gridBagConstraints.weighty = 1.0;
        JLabel label = new JLabel("Main temperature (K):");
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = GridBagConstraints.LINE_START;
        label.setBorder(emptyBorder);
        panel.add(label, gridBagConstraints);
        //jSpinner:
        SpinnerModel model = new SpinnerNumberModel(settings.getTemperature(), 0.0, 5000.0, 50.0);
        JSpinner spinner = new JSpinner(model);
        // The name is how stateChanged tells this spinner from the time step spinner.
        spinner.setName("temp1");
        spinner.setBorder(emptyBorder);
        spinner.addChangeListener(this);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
        gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
        panel.add(spinner, gridBagConstraints);
        mainTemperatureSpinner = spinner;

        JLabel timeStepseLabel = new JLabel("Time step (fs):");
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = GridBagConstraints.LINE_START;
        timeStepseLabel.setBorder(emptyBorder);
        panel.add(timeStepseLabel, gridBagConstraints);
        // Range 0 to 3 fs in steps of 0.5, with 3 widened to double; a stored step size of, say,
        // 4.0 would make this constructor throw.
        SpinnerModel timeStepModel = new SpinnerNumberModel(settings.getStepSize(), 0.0, 3, 0.5);
        spinner = new JSpinner(timeStepModel);
        spinner.setName("timestep");
        spinner.setBorder(emptyBorder);
        spinner.addChangeListener(this);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
        gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
        panel.add(spinner, gridBagConstraints);
        //jComboBox:
        JLabel tLabel = new JLabel("Thermostat:");
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = GridBagConstraints.LINE_START;
        tLabel.setBorder(emptyBorder);
        panel.add(tLabel, gridBagConstraints);
        // The combo box index is the thermostat code, since the items come in code order from the
        // settings.
        JComboBox comboBox = new JComboBox(settings.getThermostatNames());
        comboBox.setEditable(false);
        comboBox.addActionListener(this);
        comboBox.setActionCommand("thermostat");
        // JComboBox throws IllegalArgumentException when the index is below -1 or not less than
        // the number of names, so the thermostat code must be valid before the panel is built.
        comboBox.setSelectedIndex(settings.getThermostat());
        gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
        comboBox.setBorder(emptyBorder);
        panel.add(comboBox, gridBagConstraints);
        //jCheckBox:
        JLabel cLabel = new JLabel("Selective cooling:");
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = GridBagConstraints.LINE_START;
        cLabel.setBorder(emptyBorder);
        panel.add(cLabel, gridBagConstraints);
        JCheckBox p = new JCheckBox();
        // The action command is what actionPerformed matches to find the setting to write.
        p.setActionCommand("coolInternals");
        p.setHorizontalTextPosition(SwingConstants.LEADING);
        p.setFocusPainted(false);
        p.addActionListener(this);
        gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
        p.setBorder(emptyBorder);
        p.setSelected(settings.isCoolInternals());
        panel.add(p, gridBagConstraints);
        coolCheckBox = p;
        //jCheckBox:
        JLabel rLabel = new JLabel("Virtual resistance:");
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = GridBagConstraints.LINE_START;
        rLabel.setBorder(emptyBorder);
        panel.add(rLabel, gridBagConstraints);
        p = new JCheckBox();
        p.setActionCommand("resistance");
        p.setHorizontalTextPosition(SwingConstants.LEADING);
        p.setFocusPainted(false);
        p.addActionListener(this);
        gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
        p.setBorder(emptyBorder);
        p.setSelected(settings.isResistance());
        panel.add(p, gridBagConstraints);
        resistanceCheckBox = p;
        //Buttons:
        AbstractButton button = new JButton("Defaults");
        button.addActionListener(this);
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = GridBagConstraints.LINE_START;
        panel.add(button, gridBagConstraints);
        button = new JButton("Load");
        button.addActionListener(this);
        gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
        panel.add(button, gridBagConstraints);
        button = new JButton("Done");
        button.addActionListener(this);
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = GridBagConstraints.LINE_START;
        panel.add(button, gridBagConstraints);
        button = new JButton("Save");
        button.addActionListener(this);
        gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
        panel.add(button, gridBagConstraints);

        settingsFrame.add(panel);
        // pack gives the frame its preferred size; stored bounds applied later replace that size.
        settingsFrame.pack();
        settingsFrame.validate();
    }

    /**
     * Applies the stored bounds, keeping the frame's current value for each key that is missing;
     * for example, with only X stored as "120", x becomes 120 and y, width and height stay as they
     * are.
     */
    public void run() {
        if (userSettings != null) {
            String WX = userSettings.get("MDSettingsWindowX");
            Rectangle b = settingsFrame.getBounds();
            int x = b.x;
            int y = b.y;
            int w = b.width;
            int h = b.height;
            if (WX != null) {
                // Integer.parseInt throws NumberFormatException if the stored text is not a whole
                // number.
                x = Integer.parseInt(WX);
            }
            String WY = userSettings.get("MDSettingsWindowY");
            if (WY != null) {
                y = Integer.parseInt(WY);
            }
            String WW = userSettings.get("MDSettingsWindowWidth");
            if (WW != null) {
                w = Integer.parseInt(WW);
            }
            String WH = userSettings.get("MDSettingsWindowHeight");
            if (WH != null) {
                h = Integer.parseInt(WH);
            }
            settingsFrame.setBounds(x, y, w, h);
        }
    }

    /**
     * Sends each control's event to the matching setter by action command; commands that match no
     * branch change nothing.
     */
    public void actionPerformed(ActionEvent e) {
        String actionID = e.getActionCommand();
        System.err.println("Action command is: " + e.getActionCommand());
        if (actionID.equals("coolInternals")) {
            settings.setCoolInternals(((JCheckBox) e.getSource()).isSelected());
        } else if (actionID.equals("resistance")) {
            settings.setResistance(((JCheckBox) e.getSource()).isSelected());
        } else if (actionID.equals("thermostat")) {
            settings.setThermostat(((JComboBox) e.getSource()).getSelectedIndex());
        } else if (actionID.equals("Defaults")) {
            // The reset runs first so the getters below return the default values when the
            // controls are refreshed.
            settings.setDefaults();
            // setSelected does not fire an ActionEvent, so refreshing the check boxes does not
            // write to the settings again.
            coolCheckBox.setSelected(settings.isCoolInternals());
            resistanceCheckBox.setSelected(settings.isResistance());
            // Setting the spinner's value fires stateChanged, which writes the same temperature
            // back into the settings.
            mainTemperatureSpinner.setValue(new Double(settings.getTemperature()));
        }
    }

    /**
     * Only the two spinners register this listener, so the cast to JSpinner holds; the name set in
     * init chooses the field to update.
     */
    public void stateChanged(ChangeEvent changeEvent) {
        JSpinner source = (JSpinner) changeEvent.getSource();
        String name = source.getName();
        if (name.equals("temp1")) {
            // The cast holds because both spinner models were built from double arguments and so
            // hold Double values.
            settings.setTemperature((Double) source.getValue());
        } else if (name.equals("timestep")) {
            settings.setStepSize((Double) source.getValue());
        }
        System.err.println("Value changed: " + source.getName() + ": " + (Double) source.getValue());
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * Saves the reference, then moves the frame to the stored bounds in the same way run does, and
     * finally restores visibility.
     */
    public void setUserSettings(UserSettings setuserSettings) {
        this.userSettings = setuserSettings;
        if (setuserSettings != null) {
            String WX = setuserSettings.get("MDSettingsWindowX");
            Rectangle b = settingsFrame.getBounds();
            int x = b.x;
            int y = b.y;
            int w = b.width;
            int h = b.height;
            if (WX != null) {
                x = Integer.parseInt(WX);
            }
            String WY = setuserSettings.get("MDSettingsWindowY");
            if (WY != null) {
                y = Integer.parseInt(WY);
            }
            String WW = setuserSettings.get("MDSettingsWindowWidth");
            if (WW != null) {
                w = Integer.parseInt(WW);
            }
            String WH = setuserSettings.get("MDSettingsWindowHeight");
            if (WH != null) {
                h = Integer.parseInt(WH);
            }
            settingsFrame.setBounds(x, y, w, h);
            // Calling setVisible writes the flag back under the same key, so the stored value is
            // unchanged.
            String settingsVisibility = setuserSettings.get("viewPlayerShowStreamSettings");
            if (settingsVisibility != null) {
                this.setVisible(Boolean.parseBoolean(settingsVisibility));
            }
        }
    }
}
