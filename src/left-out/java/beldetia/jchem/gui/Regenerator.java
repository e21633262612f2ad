package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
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
 * Runnable that lists the structure tables, asks which table and which data to regenerate,
 * confirms, then runs each selected regeneration while the menu bar is disabled.
 */
public class Regenerator implements Runnable{
    
    private JFrame parent;
    private ConnectionHandler conh;
    private Properties settings;
    
    /**
     * Constructor to create the Regenerator.
     * @param parent The parent frame to display the dialogs.
     * @param conh The connection handler. User must have write privilege for the database.
     * @param settings The Properties that contains the settings.
     */
    public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }
    
    /**
     * Showing dialogs for the regeneration, and then regenerating
     * the selected database tables that contains molecular structures. 
     */
    public void run() {        
        // The finally block at the end turns the menu bar back on, so every return path below
        // leaves it enabled.
        parent.getJMenuBar().setEnabled(false);
        try {
            Cursor prevCursor = parent.getCursor();                            
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));                                                
            Vector<String> tables;
            try {
                // The wait cursor covers only the table lookup; the previous cursor comes back
                // even if the lookup throws.
                tables = new DatabaseProperties(conh).getStructureTableNames();
            } finally {
                parent.setCursor(prevCursor);
            } 
            if (tables.size() == 0){
                 MessageDialog.showMessage(parent, "No tables to regenerate.");                          
                 parent.getJMenuBar().setEnabled(true);
                 return;
            }            
            TransferDialogData tdd;
            // A null result means the selection dialog was canceled.
            if ((tdd = selectTable(tables)) == null) {
                return;
            }
            String msg = null;                       
            ArrayList<String> tableNames = new ArrayList<String>();
            if(tdd.regenerateAll) {
                tableNames.addAll(tables);
            } else {
                tableNames.add(tdd.selectedTable);
            }
            int count = tableNames.size();
            String[] tableList = new String[count];
            for(int i=0; i<count; i++) {
                tableList[i] = tableNames.get(i);
            }
            // option keys: 0 = JChem table data with Chemical Terms, 1 = Chemical Terms only,
            // 2 = JChem table data without Chemical Terms, 3 = molecular descriptors
            Boolean isCTNeeded = tdd.regenerationOptions.get(1);
            Boolean isWithoutCTNeeded = tdd.regenerationOptions.get(2);
            //If both JChem table regeneration and the regeneration of chemical terms is needed,
            //it is done both parts in the UpdateHandler.recalculateTable() 
            if((isCTNeeded != null && isCTNeeded == true) && 
                    (isWithoutCTNeeded != null && isWithoutCTNeeded == true)) {
                tdd.regenerationOptions.remove(1);
                tdd.regenerationOptions.remove(2);
                tdd.regenerationOptions.put(0, true);
            }
            //message preparation part
            if (tdd.regenerateAll) {
                msg = "Are you sure you want to regenerate the following data for all tables?\n\n";
            } else {
                msg = "Are you sure you want to regenerate the following data for table '" +
                        tdd.selectedTable + "'?\n\n";
            }
            Boolean b;
            int i = 1;
            for(Integer key : tdd.regenerationOptions.keySet()) {
                b = tdd.regenerationOptions.get(key);
                if(b != null && b == true) {
                    // Key 0 adds two numbered lines, so i moves twice for it; i stays 1 only when
                    // no option is true.
                    if(key == 1) {                        
                        msg += i + ". Chemical Terms\n";
                    } else if(key == 0) {
                        msg += i + ". JChem table data\n";
                        i++;
                        msg += i + ". Chemical Terms\n";
                    } else if(key == 2) {
                        msg += i + ". JChem table data\n";
                    } else if(key == 3) {
                        msg += i + ". Molecular descriptors\n";
                    }
                    i++;
                }
            }
            msg += "\n";
            // A start value of 1 that never moved means there is nothing to run, and the user is
            // told before any confirmation.
            if(i == 1) {
                MessageDialog.showMessage(parent, "No options selected.");                          
                parent.getJMenuBar().setEnabled(true);
                return;
            }            
            if (JOptionPane.showConfirmDialog(parent, msg, "", 
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {                  
                return;
            }
            
            // Runs the options in the map's key order. The loop does not stop after a cancel, so
            // the remaining options still run.
            for(Integer key : tdd.regenerationOptions.keySet()) {
                b = tdd.regenerationOptions.get(key);
                if(b != null && b == true) {
                    if(key == 1) {
                        //only term regeneration
                        regenerateCTColumns(tableList, conh, parent);
                    } else if(key == 0) {
                        //regenerate table with molecular column, chemical terms ...
                        regenerateTables(tableList, conh, parent, true);
                    } else if(key == 2) {
                        //regenerate table without chemical terms
                        regenerateTables(tableList, conh, parent, false);
                    } else if(key == 3) {
                        //only molecular descriptor regeneration
                        regenerateMDTables(tdd.regenerateAll ? null : tdd.selectedTable, conh, parent);
                    }
                }
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
            return;
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
            return;
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
    
    /**
     * Regenerates the specified database tables, and shows dialogs
     * with the progress.
     * @param tableNames The names of the tables to be regenerated.
     * @param conh The connection handler. User must have write privilege for the database.
     * @param parent The parent frame to display the progress.
     * @param chemTermCalcNeeded {@code true} if chemical term calculation is needed,
     *                               {@code false} otherwise.
     */
    public static void regenerateTables(String[] tableNames, 
            ConnectionHandler conh, JFrame parent,
            boolean chemTermCalcNeeded) {
        // Each table gets its own progress dialog. A cancel stops the loop after the current
        // table, and errors are collected only into a final message.
        try {
            boolean canceled = false;
            boolean success = true;
            for (int x = 0; x < tableNames.length; x++) {
                String tableName = tableNames[x];
                ProgressReporter m = new ProgressReporter(parent, 
                    "Regenerating " + tableName + " ...", "Molecule: ", true, 1, 1);
                Cursor prevCursor = null;
                if(parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    // The frame is disabled during the run, and the finally below always
                    // re-enables it and closes the dialog, even when recalculation throws.
                    parent.setEnabled(false);
                }
                try {
                    if(chemTermCalcNeeded) {
                        if (!UpdateHandler.recalculateTable(conh, tableName, false,
                                null, null, null, m)) {
                            success = false;
                        }
                    } else {
                        if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName,
                                false, null, null, m)) {
                            success = false;
                        }                        
                    }
                    // Read before close(), because after close isCanceled always returns false.
                    if (m.isCanceled()) {
                        canceled = true;
                    }
                } finally {
                    if(parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    m.close();
                }
                if (canceled) {
                    // The cancel message also says whether earlier tables reported errors.
                    if (success) {
                        MessageDialog.showMessage(parent, "Regeneration cancelled");
                    } else {
                        MessageDialog.showMessage(parent, "Regeneration cancelled. Please, check the console output because errors have occured during regeneration");
                    }
                    break;
                }
            }
            if (!canceled) {
                if (success) {
                    MessageDialog.showMessage(parent, "JChem tables have been regenerated successfully");
                } else {
                    MessageDialog.showMessage(parent, "Errors have occurred during regeneration, please, check the console output for details");
                }
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
            return;
        } finally {
            if(parent != null) {
                // Re-enabled here as well, since this method can be called directly and not only
                // from run().
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }
    
    /**
     * Regenerates the Chemical Terms columns of the specified tables,
     * and shows dialogs with the progress.
     * @param tableNames The names of the tables to be regenerated.
     * @param conh The connection handler. User must have write privilege for the database.
     * @param parent The parent frame to display the dialogs.
     */
    public static void regenerateCTColumns(String[] tableNames, ConnectionHandler conh, JFrame parent) {
        try {            
            boolean canceled = false;
            boolean success = true; 
            DatabaseProperties dbProp = new DatabaseProperties(conh);
            for(int i=0; i<tableNames.length; i++) {
                String tableName = tableNames[i];
                ProgressReporter m = new ProgressReporter(parent, 
                    "Regenerating Chemical Terms in " + tableName + " ...", "Molecule: ", true, 1, 1);
                Cursor prevCursor = null;
                if(parent != null) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                }
                try {
                    // Read inside the try, so a failure here still re-enables the frame and
                    // closes the dialog in the finally before the outer catch reports it.
                    String[] columns = dbProp.getChemTermColumns(tableName);
                    // Tables with no Chemical Terms columns are skipped and still count as
                    // successful.
                    if (columns.length > 0 && !UpdateHandler.recalculateCTColumns(conh, 
                            tableName, columns, m)) {
                        success = false;
                    }
                    if (m.isCanceled()) {
                        canceled = true;
                    }
                } finally {
                    if(parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    m.close();
                }
                if (canceled) {
                    if (success) {
                        MessageDialog.showMessage(parent, "Chemical Terms regeneration cancelled");
                    } else {
                        MessageDialog.showMessage(parent, "Chemical Terms regeneration cancelled. Please, check the console output because errors have occured during regeneration");
                    }
                    break;
                }
            }
            if (!canceled) {
                if (success) {
                    MessageDialog.showMessage(parent, "Chemical Terms have been regenerated successfully");
                } else {
                    MessageDialog.showMessage(parent, "Errors have occurred during Chemical Terms regeneration, please, check the console output for details");
                }
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
            return;
        } finally {
            if(parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    /**
     * Regenerates Molecular Descriptors of the given tables and shows dialogs
     * with the progress.
     * @param tableName The name of the table to be regenerated. If null, all
     *                  chemistry tables will be regenerated. 
     * @param conh The connection handler. User must have write privilege for the database.
     * @param parent The parent frame to display the dialogs.
     */
    public static void regenerateMDTables(String tableName, ConnectionHandler conh,
            JFrame parent) {
        // A single dialog covers the whole run, even when all tables are regenerated together.
        try {
            boolean canceled = false;
            boolean success = true;
            
            ProgressReporter m = new ProgressReporter(parent, 
                    "Regenerating Molecular Descriptors " + (tableName == null ? "..." : "for " +
                    tableName + " ..."), "Molecule: ", true, 1, 1);
            Cursor prevCursor = null;
            if(parent != null) {
                prevCursor = parent.getCursor();
                parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                parent.setEnabled(false);
            }
            try {
                if (!UpdateHandler.recalculateMDTables(conh, tableName, m)) {
                    success = false;
                }
                if (m.isCanceled()) {
                    canceled = true;
                }
            } finally {
                if(parent != null) {
                    parent.setCursor(prevCursor);
                    parent.setEnabled(true);
                }
                m.close();
            }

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
            return;
        } finally {
            if(parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    private TransferDialogData selectTable(Vector<String> tables) {
        // 3: regeneration dialog type
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 3);
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, 3, conh);        
        d.setData(tdd);
        d.setVisible(true);
        tdd = d.getData();
        if (tdd != null) {
            // The choices are saved only when the dialog was confirmed, so they come back as the
            // defaults next time.
            tdd.save(settings);
        }
        return tdd;  
    }    
}
