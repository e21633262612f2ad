/*
 * Builds a modal dialog with a read-only table that lists each product, plugin and feature name
 * with its license state, as LicenseHandler judges it for the classes on the current thread's
 * stack. createDialog fills the table once, and doLicenseCheck finds the same table again by its
 * component name and refills it. Every fill clears the rows first, so repeated checks never
 * duplicate rows.
 */
package beldetia.license;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The Help &gt; Licenses dialog: lists every product, plugin and feature with its license state
 * for the opening component. No license can be added here (see {@link LicenseManager}).
 */
public class LicenseManagerGUI {

    private static final String[] COLUMNS = {"Product", "State"};

    /**
     * These rows come after the products and plugins of LicenseConverter, in this order.
     */
    private static final String[] FEATURES = {
        LicenseGlobals.MOLECULAR_DESCRIPTORS,
        LicenseGlobals.PHARMACOPHORE_RECOGNITION,
        LicenseGlobals.SYNTHESIZER,
        LicenseGlobals.OPTIMIZE_METRICS,
        LicenseGlobals.LIBRARY_MCS,
        LicenseGlobals.MOLSEARCH
    };

    private LicenseManagerGUI() {
    }

    /**
     * Creates the modal license dialog over the window of the given component. The states are
     * filled in by {@link #doLicenseCheck(JDialog)}.
     */
    public static JDialog createDialog(Component parent) {
        // A null parent gives a dialog with no owner window.
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner, "Licenses", JDialog.DEFAULT_MODALITY_TYPE);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Every cell is read-only, because the overridden isCellEditable returns false for any row
        // and column.
        DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        fill(model);
        JTable table = new JTable(model);
        // findTable looks for this exact name; if it changes here but not there, doLicenseCheck
        // finds no table and silently skips the refill.
        table.setName("licenseTable");

        JLabel note = new JLabel("<html>No license is installed. This build does not read license"
            + " files; only the built-in grants for internal use are in force.</html>");
        note.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JButton close = new JButton("Close");
        // Disposing frees the dialog's native resources, as DISPOSE_ON_CLOSE does when the
        // window's own close button is used.
        close.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(note, BorderLayout.NORTH);
        dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setSize(460, 480);
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * Checks the license states again and shows them in the dialog. A dialog that was already
     * closed is disposed.
     */
    public static void doLicenseCheck(JDialog dialog) {
        JTable table = findTable(dialog);
        if (table != null) {
            fill((DefaultTableModel) table.getModel());
        }
        if (!dialog.isVisible()) {
            dialog.dispose();
        }
    }

    private static void fill(DefaultTableModel model) {
        model.setRowCount(0);
        LicenseHandler handler = LicenseHandler.getInstance();
        for (String[] names : new String[][] {LicenseConverter.products, LicenseConverter.plugins, FEATURES}) {
            for (String name : names) {
                // No environment is passed, so only general grants and usages keyed by a calling
                // class can show as licensed; usages keyed by an environment never do here.
                model.addRow(new Object[] {name, handler.isLicensed(name) ? "licensed" : "not licensed"});
            }
        }
    }

    /**
     * Depth-first search of the component tree that returns the first matching table, or null when
     * none is found.
     */
    private static JTable findTable(Component c) {
        if (c instanceof JTable && "licenseTable".equals(c.getName())) {
            return (JTable) c;
        }
        if (c instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) c).getComponents()) {
                JTable t = findTable(child);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
