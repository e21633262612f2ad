/*
 * Asks for a transfer's settings in a modal window and works in three steps: the caller passes a
 * TransferDialogData to setData, shows the dialog, and reads the result with getData after
 * setVisible returns. The OK and Cancel buttons record the choice in a confirmed flag and hide the
 * dialog. getData writes the chosen values back into the same data object. The four regeneration
 * check boxes are added only for the REGENERATE type.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.RegenerationConstants;
import beldetia.jchem.db.TransferDialogData;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog that asks for the settings of a transfer: the table and, for
 * regeneration (type 3), whether all tables are regenerated and what data
 * (0 = table data with chemical terms, 1 = chemical terms, 2 = table data
 * without chemical terms, 3 = molecular descriptors). {@link #getData()}
 * gives null when the dialog was cancelled.
 */
public class TransferDialog extends JDialog {

    /** Transfer type: import. */
    public static final int IMPORT = 0;
    /** Transfer type: export. */
    public static final int EXPORT = 1;
    /** Transfer type: delete. */
    public static final int DELETE = 2;
    /** Transfer type: regenerate. */
    public static final int REGENERATE = 3;

    private final int type;
    private final ConnectionHandler conh;
    /**
     * Stays the object passed to setData; getData changes it in place and returns it, so the
     * caller's reference sees the new values.
     */
    private TransferDialogData data;
    /**
     * Becomes true only through OK; setData clears it, so OK on an earlier showing does not count.
     */
    private boolean confirmed;

    final JComboBox<String> tableBox = new JComboBox<String>();
    final JCheckBox allBox = new JCheckBox("All tables");
    final JCheckBox ctBox = new JCheckBox("Chemical Terms columns");
    final JCheckBox dataBox = new JCheckBox("Table data (without Chemical Terms)");
    final JCheckBox mdBox = new JCheckBox("Molecular descriptors");
    final JButton okButton = new JButton("OK");
    final JButton cancelButton = new JButton("Cancel");

    public TransferDialog(JFrame parent, int type, ConnectionHandler conh) {
        // Modal, so setVisible(true) blocks the caller until close hides the dialog.
        super(parent, type == REGENERATE ? "Regenerate" : "Transfer", true);
        this.type = type;
        this.conh = conh;
        JPanel center = new JPanel(new GridLayout(0, 1));
        center.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        center.add(new JLabel("Table:"));
        center.add(tableBox);
        if (type == REGENERATE) {
            center.add(allBox);
            center.add(dataBox);
            center.add(ctBox);
            center.add(mdBox);
            // The table choice is disabled while all tables are selected; setData applies the same
            // rule when it loads the data.
            allBox.addActionListener(e -> tableBox.setEnabled(!allBox.isSelected()));
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        okButton.addActionListener(e -> close(true));
        cancelButton.addActionListener(e -> close(false));
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter acts as OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    private void close(boolean ok) {
        confirmed = ok;
        // The dialog is only hidden, not disposed, so it can be loaded with setData and shown
        // again. Closing the window leaves confirmed false.
        setVisible(false);
    }

    /** Shows the values of the data in the dialog. */
    public void setData(TransferDialogData data) {
        this.data = data;
        confirmed = false;
        tableBox.removeAllItems();
        if (data.tables != null) {
            for (Object t : data.tables) {
                tableBox.addItem(t.toString());
            }
        }
        if (data.selectedTable != null) {
            // On this non-editable box the selection changes only if the name is among the items
            // just added.
            tableBox.setSelectedItem(data.selectedTable);
        }
        allBox.setSelected(data.regenerateAll);
        tableBox.setEnabled(!data.regenerateAll);
        Map<Integer, Boolean> opts = data.regenerationOptions;
        // The full option checks both the chemical terms box and the table data box; for example,
        // options {FULL=true} give those two checked and descriptors unchecked.
        boolean full = opts != null && Boolean.TRUE.equals(opts.get(RegenerationConstants.REGENERATION_TYPE_FULL));
        ctBox.setSelected(full || (opts != null && Boolean.TRUE.equals(opts.get(RegenerationConstants.REGENERATION_TYPE_CT))));
        dataBox.setSelected(full || (opts != null && Boolean.TRUE.equals(opts.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT))));
        mdBox.setSelected(opts != null && Boolean.TRUE.equals(opts.get(RegenerationConstants.REGENERATION_TYPE_MD)));
    }

    /**
     * @return the data with the values chosen, or null if the dialog was
     *         cancelled or closed
     */
    public TransferDialogData getData() {
        // Also null when setData was never called.
        if (!confirmed || data == null) {
            return null;
        }
        // Null when the table list is empty.
        data.selectedTable = (String) tableBox.getSelectedItem();
        if (type == REGENERATE) {
            data.regenerateAll = allBox.isSelected();
            // A new map replaces the old one, so any earlier FULL entry is dropped. The full
            // choice survives only as CT and WITHOUT_CT both true.
            Map<Integer, Boolean> opts = new LinkedHashMap<Integer, Boolean>();
            opts.put(RegenerationConstants.REGENERATION_TYPE_CT, ctBox.isSelected());
            opts.put(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT, dataBox.isSelected());
            opts.put(RegenerationConstants.REGENERATION_TYPE_MD, mdBox.isSelected());
            data.regenerationOptions = opts;
        }
        return data;
    }

    /** @return the connection the dialog works on */
    public ConnectionHandler getConnectionHandler() {
        return conh;
    }
}
