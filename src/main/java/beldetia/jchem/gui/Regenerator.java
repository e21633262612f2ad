/*
 * Runs a regeneration of structure tables in steps. It reads the table names, lets the user pick
 * tables and options in a dialog, asks for a yes/no confirmation, then runs one or more
 * regeneration passes. run() keeps the frame's menu bar disabled the whole time and re-enables it
 * in a finally block. The static pass methods also re-enable the menu bar, so they work when
 * called on their own with a frame. The options map in TransferDialogData drives both the
 * confirmation text and which passes run. Each pass shows a ProgressReporter and a wait cursor
 * while UpdateHandler does the work, then reports the outcome in a message dialog.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RegenerationConstants;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Regenerates JChem structure tables.
 *
 */
public class Regenerator implements Runnable {

    /**
     * Frame that owns the dialogs; run() requires it to be non-null and to have a menu bar.
     */
    private JFrame parent;
    private ConnectionHandler conh;
    /**
     * Shared settings object; selectTable reads the last dialog choices from it and writes
     * confirmed ones back into it.
     */
    private Properties settings;


    /**
     * Only stores the references; no database or GUI work happens until run() is called.
     */
    public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    @Override
    public void run() {
        // The menu bar stays disabled for the whole run; the outer finally re-enables it on every
        // exit, including the early returns after a cancelled dialog or a No answer.
        parent.getJMenuBar().setEnabled(false);
        try {
            Cursor prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            DatabaseProperties dbProp;
            Vector<String> tables;
            // The wait cursor covers only the metadata query; the inner finally restores it even
            // when the query throws, and that SQLException then reaches the catch below.
            try {
                dbProp = new DatabaseProperties(conh);
                tables = dbProp.getStructureTableNames();
            } finally {
                parent.setCursor(prevCursor);
            }

            // With no structure tables the user is told so and the selection dialog is never
            // shown.
            if (tables.size() == 0) {
                MessageDialog.showMessage(parent, "No tables to regenerate.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }

            TransferDialogData transferData;
            if ((transferData = selectTable(tables)) == null) {   //Cancel was pressed
                return;
            }
            String msg = null;

            // With regenerateAll, every name is copied in the order getStructureTableNames
            // returned them; otherwise the list holds just the one selected table.
            ArrayList<String> tableNames = new ArrayList<String>();
            if (transferData.regenerateAll) {
                tableNames.addAll(tables);
            } else {
                tableNames.add(transferData.selectedTable);
            }
            int count = tableNames.size();
            // The array form is what regenerateTables and regenerateCTColumns take; the MD pass
            // receives a single name or null instead.
            String[] tableList = new String[count];
            for (int i = 0; i < count; i++) {
                tableList[i] = tableNames.get(i);
            }

            // CT and WITHOUT_CT are read as nullable Booleans; a missing key yields null, so every
            // test below checks for null before unboxing.
            Boolean isCTNeeded = transferData.regenerationOptions.get(RegenerationConstants.REGENERATION_TYPE_CT);
            Boolean isWithoutCTNeeded = transferData.regenerationOptions.get(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT);
            // When both the Chemical Terms pass and the pass without Chemical Terms are chosen,
            // they are merged into FULL, which does both in one table recalculation instead of
            // two.
            if (isCTNeeded != null && isCTNeeded && isWithoutCTNeeded != null && isWithoutCTNeeded) {
                transferData.regenerationOptions.remove(Integer.valueOf(RegenerationConstants.REGENERATION_TYPE_CT));
                transferData.regenerationOptions.remove(Integer.valueOf(RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT));
                transferData.regenerationOptions.put(RegenerationConstants.REGENERATION_TYPE_FULL, true);
            }

            // The confirmation text is built as a numbered list; i always holds the number the
            // next listed line will get.
            if (transferData.regenerateAll) {
                msg = "Are you sure you want to regenerate the following data for all tables?\n\n";
            } else {
                msg = "Are you sure you want to regenerate the following data for table '" + transferData.selectedTable + "'?\n\n";
            }
            int i = 1;
            // The listing loop and the dispatch loop below both walk the same keySet, so the
            // listed order matches the order in which the passes run.
            for (Integer key:transferData.regenerationOptions.keySet()) {
                Boolean value = transferData.regenerationOptions.get(key);
                // Null and false options are skipped and do not use up a number.
                if (value != null) {
                    if (value) {
                        if (key == RegenerationConstants.REGENERATION_TYPE_CT) {
                            msg = msg + i + ". Chemical Terms\n";
                        } else if (key == RegenerationConstants.REGENERATION_TYPE_FULL) {
                            msg = msg + i + ". JChem table data\n";
                            // The FULL option produces two numbered lines, so the counter advances an
                            // extra step here; with FULL and MD selected the list reads 1, 2,
                            // 3.
                            i++;
                            msg  = msg + i + ". Chemical Terms\n";
                        } else if (key == RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) {
                            msg = msg + i + ". JChem table data\n";
                        } else if (key == RegenerationConstants.REGENERATION_TYPE_MD) {
                            msg = msg + i + ". Molecular descriptors\n";
                        }
                        // This counts every true option, even one whose key matches none of the
                        // four constants.
                        i++;
                    }
                }
            }
            msg = msg + "\n";
            // i is still 1 only when no option was true; for example {CT:false, MD:false} leaves i
            // at 1, so nothing runs.
            if (i == 1) {
                MessageDialog.showMessage(parent, "No options selected.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }

            // A No answer ends the run with nothing regenerated.
            if (JOptionPane.showConfirmDialog(parent, msg, "",JOptionPane.YES_NO_OPTION) ==
                  JOptionPane.NO_OPTION) {   //No was pressed
                return;
            }
            // Each pass runs to completion and shows its own result dialog, so choosing FULL and
            // MD gives two passes and two dialogs, one after the other.
            for (Integer key:transferData.regenerationOptions.keySet()) {
                Boolean value = transferData.regenerationOptions.get(key);
                if (value != null && value) {
                    if (key == RegenerationConstants.REGENERATION_TYPE_CT) {
                        regenerateCTColumns(tableList, conh, parent);
                    } else if (key == RegenerationConstants.REGENERATION_TYPE_FULL) {
                        regenerateTables(tableList, conh, parent, true);
                    } else if (key == RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT) {
                        regenerateTables(tableList, conh, parent, false);
                    } else if (key == RegenerationConstants.REGENERATION_TYPE_MD) {
                        // Passing null asks the MD pass to cover all tables rather than looping
                        // over tableList here.
                        regenerateMDTables(transferData.regenerateAll ? null : transferData.selectedTable, conh, parent);
                    }
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }


    /**
     * It regenerates the given tables.
     */
    public static void regenerateTables(String[] tableNames, ConnectionHandler conh, JFrame parent, boolean chemTermCalcNeeded) {
        // success is shared across all tables: a table that returns false does not stop the loop,
        // only a cancel does, and the final message reports whether any table failed.
        try {
            String tableName;
            ProgressReporter reporter;
            Cursor prevCursor;
            boolean canceled = false;
            boolean success = true;

            for (int i = 0; i < tableNames.length; i++) {
                tableName = tableNames[i];
                // A fresh reporter is created for each table and closed in the finally block
                // before the next one is made.
                reporter = new ProgressReporter(parent, "Regenerating " + tableName + " ...", "Molecule: ", true, 1L, 1L);
                prevCursor = null;
                // parent may be null when this is called directly, so every frame call is guarded;
                // the reporter simply receives the null parent.
                if (parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                }
                try {
                    // chemTermCalcNeeded picks the recalculation that includes Chemical Terms (the
                    // FULL pass) or the one that leaves those columns out.
                    if (chemTermCalcNeeded) {
                        if (!UpdateHandler.recalculateTable(conh, tableName, false, null, null, null, reporter)) {
                            success = false;
                        }
                    } else {
                        if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName, false, null, null, reporter)) {
                            success = false;
                        }
                    }
                    // Cancellation is read after UpdateHandler returns and before the reporter is
                    // closed.
                    if (reporter.isCanceled()) {
                        canceled = true;
                    }
                } finally {
                    // The cursor, the frame's enabled state and the reporter are restored even if
                    // UpdateHandler throws; that exception then goes to the outer catch, which
                    // skips all remaining tables.
                    if (parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    reporter.close();
                }
                // For tables A, B and C where A returns false and the user cancels during B, the
                // message is the cancel-with-errors one, and C is never processed.
                if (canceled) {
                    if (success) {
                        MessageDialog.showMessage(parent, "Regeneration cancelled");
                    } else {
                        MessageDialog.showMessage(parent, "Regeneration cancelled. Please, check the console output because errors have occured during regeneration");
                    }
                    return;
                }
            }
            if (success) {
                MessageDialog.showMessage(parent, "JChem tables have been regenerated successfully");
            } else {
                MessageDialog.showMessage(parent, "Errors have occurred during regeneration, please, check the console output for details");
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            // The menu bar is re-enabled here as well, so a caller that disabled it gets it back
            // even when run() is not involved.
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    /**
     * It regenerates the Chemical Terms of the given tables.
     */
    public static void regenerateCTColumns(String[] tableNames, ConnectionHandler conh, JFrame parent) {
        try {
            DatabaseProperties dbProp;
            String tableName;
            ProgressReporter reporter;
            Cursor prevCursor;
            boolean canceled = false;
            boolean success = true;

            // The properties object is created once and reused to look up the Chemical Terms
            // columns of each table.
            dbProp = new DatabaseProperties(conh);
            for (int i = 0; i < tableNames.length; i++) {
                tableName = tableNames[i];
                reporter = new ProgressReporter(parent, "Regenerating Chemical Terms in " + tableName + " ...", "Molecule: ", true, 1L, 1L);
                prevCursor = null;
                if (parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                }
                try {
                    String[] columns = dbProp.getChemTermColumns(tableName);
                    // A table with no Chemical Terms columns is skipped without calling
                    // UpdateHandler and counts as a success; its cancel check still runs.
                    if (columns.length > 0) {
                        if (!UpdateHandler.recalculateCTColumns(conh, tableName, columns, reporter)) {
                            success = false;
                        }
                    }
                    if (reporter.isCanceled()) {
                        canceled = true;
                    }
                } finally {
                    if (parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    reporter.close();
                }
                if (canceled) {
                    if (success) {
                        MessageDialog.showMessage(parent, "Chemical Terms regeneration cancelled");
                    } else {
                        MessageDialog.showMessage(parent, "Chemical Terms regeneration cancelled. Please, check the console output because errors have occured during regeneration");
                    }
                    return;
                }
            }
            if (success) {
                MessageDialog.showMessage(parent, "Chemical Terms have been regenerated successfully");
            } else {
                MessageDialog.showMessage(parent, "Errors have occurred during Chemical Terms regeneration, please, check the console output for details");
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }


    /**
     * It regenerates the Molecular Descriptors of the given table, or of all tables if the name is null.
     */
    public static void regenerateMDTables(String tableName, ConnectionHandler conh, JFrame parent) {
        try {
            ProgressReporter reporter;
            Cursor prevCursor;
            boolean canceled = false;
            boolean success = true;

            // The title depends on the name: null gives "Regenerating Molecular Descriptors ...",
            // while a table T1 gives "Regenerating Molecular Descriptors for T1 ...".
            reporter = new ProgressReporter(parent, "Regenerating Molecular Descriptors " + (tableName == null ? "..." : ("for " + tableName + " ...")), "Molecule: ", true, 1L, 1L);
            prevCursor = null;
            if (parent != null) {
                prevCursor = parent.getCursor();
                parent.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
                parent.setEnabled(false);
            }
            try {
                // The table name, or null for all tables, is passed straight to UpdateHandler;
                // this pass makes a single call, not one per table.
                if (!UpdateHandler.recalculateMDTables(conh, tableName, reporter)) {
                    success = false;
                }
                if (reporter.isCanceled()) {
                    canceled = true;
                }
            } finally {
                if (parent != null) {
                    parent.setCursor(prevCursor);
                    parent.setEnabled(true);
                }
                reporter.close();
            }
            // With only one call there is nothing left to skip on cancel, so the three outcomes
            // simply choose which message to show.
            if (canceled) {
                if (success) {
                    MessageDialog.showMessage(parent, "Molecular Descriptor regeneration cancelled");
                } else {
                    MessageDialog.showMessage(parent, "Molecular Descriptor regeneration cancelled. Please, check the console output because errors have occured during regeneration");
                }
            } else if (success) {
                MessageDialog.showMessage(parent, "Molecular Descriptors have been regenerated successfully");
            } else {
                MessageDialog.showMessage(parent, "Errors have occurred during Molecular Descriptor regeneration, please, check the console output for details");
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }


    /**
     * REGENERATE selects the regeneration variant of the transfer dialog. Settings are saved only when
     * the dialog is confirmed, so a cancel keeps the previous choices.
     */
    private TransferDialogData selectTable(Vector<String> tables) {
        // The previous choices for the REGENERATE variant are loaded first; the current table list
        // is then set on them so the dialog offers only the tables that exist now.
        TransferDialogData data = TransferDialogData.getFromSettings(settings, TransferDialog.REGENERATE);
        data.tables = tables;
        TransferDialog dbt = new TransferDialog(parent, TransferDialog.REGENERATE, conh);
        dbt.setData(data);
        dbt.setVisible(true);

        // The result is read back from the dialog after setVisible returns; run() treats a null
        // result as a cancel.
        data = dbt.getData();
        if (data != null) {
            // save writes into the Properties instance shared with the caller, so the next call to
            // selectTable starts from these choices.
            data.save(settings);
        }
        return data;
    }

}
