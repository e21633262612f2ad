/*
 * Wraps a ParallelStructTableUpdater for one table: importFile builds a field-filtered record
 * reader over the input stream, adapts it as a concurrent record source, arranges commit batching
 * on the connection and delegates the import. The updater lives as long as the handler, so stop
 * cancels a running import and the count and ID getters read its results afterwards.
 */
package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
Imports structure files into a database table by feeding the file records
to a parallel structure table updater.
*/
public class FileToSQLHandler {

    private static Log log =
			LogFactory.getLog(FileToSQLHandler.class);

    ConnectionHandler conh;
    Connection con;
    String tableName;
    String lineSeparator;
    boolean autoIncImport;

    /**
     * One updater per handler, holding the results that the getters return.
     */
    private ParallelStructTableUpdater pstu = new ParallelStructTableUpdater();

    public static final String CD_SMILES_FORMAT = "cxsmiles";

    private PrintStream infoStream = null;

    public FileToSQLHandler(ConnectionHandler conh, String tableName) {
        this.conh = conh;
        con = conh.getConnection();
        this.tableName = tableName;
    }

    /**
     * Set a stream for error and information messages. The stream is passed
     * on to the structure table updater.
     * @param st the stream.
     */
    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    // only field names taken into account that can be directly set by the user
    private ImportFileHandler createImportFileHandler(InputStream is, TableInfo tableInfo,
            String fileName) throws Exception {
        // Collects the other names of fields that are connected and not chemical-term based, and
        // the record reader is built with only these names.
        Vector legalFieldNames = new Vector(10);
        Enumeration e = tableInfo.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = (FieldInfo)e.nextElement();
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                legalFieldNames.addElement(fieldInfo.getOtherName());
            }
        }
        return new ImportFileHandler(is, legalFieldNames, fileName);
    }


    /**
     * Returns the imported record count; the flags pass straight through to the updater, with -1
     * as its final argument.
     */
    public int importFile(InputStream is, ProgressWriter pw, DatabaseOptions dbOptions,
               TableInfo tableInfo, int format, FileInfo fileInfo,
               boolean isHaltAtError, boolean areDuplicateStructuresAllowed,
               boolean setChiralFlag, boolean allowEmptyStructures, boolean printDuplicates,
               boolean printNonDuplicates, PrintStream os, boolean doNotImport, boolean storeDuplicates,
               boolean storeImported, String nameField)
               throws Exception {
        ImportFileHandler ifh = createImportFileHandler(is, tableInfo, fileInfo.getFileName());
        FileMolSource molSource = new FileMolSource(ifh);
        pstu.setInfoStream(infoStream);
        int commitInterval = getCommitInterval();
        // Batching applies only with an interval above one: with auto-commit on and an interval of
        // 100, auto-commit is switched off for the run, while an interval of 1 or auto-commit
        // already off leaves the connection untouched.
        boolean flipAutoCommit = conh.getConnection().getAutoCommit() && commitInterval > 1;
        if (flipAutoCommit) {
            conh.getConnection().setAutoCommit(false); // commit explicitly when finished
        }
        try {
            pstu.setCommitInterval(commitInterval);
            pstu.importFile(conh, tableName, molSource, pw, tableInfo, isHaltAtError,
                            areDuplicateStructuresAllowed, setChiralFlag, allowEmptyStructures,
                            printDuplicates, printNonDuplicates, os,
                            fileInfo, doNotImport, storeDuplicates, storeImported,
                            nameField, -1);
        } finally {
            // Runs in finally, so rows written before a failure are still committed and
            // auto-commit is restored.
            if (flipAutoCommit) {
                conh.getConnection().commit();
                conh.getConnection().setAutoCommit(true);
            }
        }
        return pstu.getImported();
    }

    /**
     * Read from the database properties afresh on each import.
     */
    private int getCommitInterval() throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        return DatabaseOptions.getCommitInterval(dbProps);
    }

    /* only needed if the import operation is to be stopped. */
    public void stop() {
        pstu.cancel();
    }

    /**
     * These getters report the updater's state after the latest import.
     */
    public ArrayList getDuplicateIDs() {
        return pstu.getDuplicateIDs();
    }

    public IntArray getImportedIDs() {
        return pstu.getImportedIDs();
    }

    public int getDuplicates() {
        return pstu.getDuplicates();
    }

    public int getEmpty() {
        return pstu.getEmpty();
    }

    public int getProcessed() {
        return pstu.getProcessed();
    }

    public int getImported() {
        return pstu.getImported();
    }

    /**
     * Adapts the record reader as the updater's input, handing out one record per removeNext call.
     */
    private class FileMolSource extends ConcurrentIteratorAdapter
            implements InputProducer {

        private ImportFileHandler ifh;

        public FileMolSource(ImportFileHandler ifh) {
            this.ifh = ifh;
        }

        protected Object removeNext() throws InterruptedException,
                ExecutionException {
            try {
                // A null record means the file is exhausted and is answered with the inherited
                // POISON value in place of a record.
                Object next = ifh.getRecord();
                if (next != null) {
                    return next;
                }
                return POISON;
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("error", e);
                }
                // Read errors are logged and rethrown unchecked, wrapping the original exception.
                throw new RuntimeException(e);
            }
        }

    }

}
