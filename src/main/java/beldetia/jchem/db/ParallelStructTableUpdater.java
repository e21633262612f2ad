/*
 * Imports molecule records into a database structure table through a concurrent pipeline. Worker
 * units each hold their own UpdateHandler and turn incoming MolRecords into row data. importFile
 * pulls those results on the calling thread and, through one shared handler, runs the inserts,
 * duplicate checks, commits and optional export. importFile resets the counters and ID lists at
 * the start of each run, so the getters describe the latest run only. Cancellation is polled
 * between records from both the progress writer and the cancel flag. Commit interval, timing and
 * result order are read by importFile, so they must be set before calling it.
 */
package beldetia.jchem.db;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.gui.ProgressReporter;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.Cancelable;
import beldetia.util.BeldetiaException;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.MolHandler;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.util.AbstractWorkUnit;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for parallel structure import into a structure table.
 *
 */
public class ParallelStructTableUpdater implements Cancelable {
    public static Log log = LogFactory.getLog(ParallelStructTableUpdater.class);
    private ConnectionHandler conh;
    private String tableName;
    private boolean autoIncImport;
    /**
     * Volatile because cancel() may be called from a thread other than the one looping in
     * importFile, which reads this flag through isCanceled between records.
     */
    private volatile boolean cancelled;
    private PrintStream infoStream;
    private ProgressWriter progressWriter;
    private static final String notePrefix = "Molecule count: ";
    /**
     * The order of this list matters: entry i is bound to additional column i + 1, which must
     * match the position of its name in additionalFields.
     */
    private ArrayList additionalColumns;
    /**
     * Comma-separated upper-case column names handed to every UpdateHandler, built by
     * initAdditionalColumnsAndFields before any handler is created.
     */
    private String additionalFields;
    /**
     * Counted per record taken from the processor; any limit given as count is compared against
     * this value.
     */
    private int processed;
    private int duplicates;
    private int empty;
    private int imported;
    private ArrayList duplicateIDs;
    private IntArray importedIDs;
    private TableInfo tableInfo;
    private InputProducer molSource;
    private AtomicReference orderedProcessor = new AtomicReference();
    /**
     * Only 0 or 1 pass setResultOrder; the value is passed unchanged to
     * ConcurrentProcessors.create as its ordering argument.
     */
    private int resultOrder = 1;
    /**
     * Import count between explicit commits; it only takes effect when the connection's autocommit
     * is off.
     */
    private long commitInterval = 1;
    private boolean timing;
    /**
     * Sum in milliseconds of the time spent in execute, accumulated only while timing is on.
     */
    private long totalDbTime;
    /**
     * Handlers created for the workers of the running import, closed when importFile ends.
     */
    private Vector workerHandlers = new Vector();

    /**
     * Work unit that runs on a processor worker and turns one MolRecord into UpdateHandler.RowData
     * using that worker's own handler.
     */
    private static class UpdateHandlerAdapter extends AbstractWorkUnit {
        private UpdateHandler uh;

        public UpdateHandlerAdapter(UpdateHandler uh) {
            this.uh = uh;
        }

        /**
         * Records whose MRecord class name ends in VMNRecord are first rebuilt and written as mrv
         * text, so createRowData always receives molfile text. The source record is attached to
         * the result because the main loop later reads its fields and properties.
         */
        public Object process(Object input) throws Exception {
            MolRecord mr = (MolRecord) input;
            if (mr.getMRecord().getClass().getName().endsWith("VMNRecord")) {
                mr.setMolfile(MolHandler.readFromVMN(mr.getMRecord()).toFormat("mrv"));
            }
            UpdateHandler.RowData rd = uh.createRowData(mr.getMolfile());
            rd.molRecord = mr;
            return rd;
        }
    }

    /**
     * Uses INSERT when the table's ID is auto-incremented and INSERT_WITH_ID otherwise, in which
     * case the ID must be supplied via setID before each execute. Empty structures are allowed
     * here because importFile applies its own allowEmptyStructures check before calling execute.
     */
    private UpdateHandler createUpdateHandler(boolean isHaltOnError) throws SQLException, PropertyNotSetException {
        UpdateHandler updateHandler;
        if (autoIncImport) {
            updateHandler = new UpdateHandler(conh, UpdateHandler.INSERT,
                                                        tableName, additionalFields);
        } else {
            updateHandler = new UpdateHandler(conh, UpdateHandler.INSERT_WITH_ID,
                                                        tableName, additionalFields);
        }
        updateHandler.setEmptyStructuresAllowed(true);
        // When not halting on error, chemical terms failures are ignored so that one bad record
        // does not stop the import.
        updateHandler.setIgnoreChemicalTermsExceptions(! isHaltOnError);
        return updateHandler;
    }  
      
    /**
       Sets the information stream. If it is not set or it is set to null,
       no information will be outputed.
     */
    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    /**
     * Clears all values, then fills each connected field that is not based on chemical terms. The
     * ID field is skipped for auto-increment tables. The structure field gets the record's molfile
     * text; every other field takes the first record field whose name equals its other name. If
     * nothing matches, the field keeps its cleared value.
     */
    private void setValues(TableInfo tableInfo, MolRecord record) throws Exception {
        tableInfo.clearValues();
        for (Enumeration eInfo = tableInfo.elements(); eInfo.hasMoreElements(); ) {
            FieldInfo fieldInfo = (FieldInfo) eInfo.nextElement();
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                if (fieldInfo != tableInfo.getIdField() || !autoIncImport) {
                    if (fieldInfo == tableInfo.getStructureField()) {
                        String mol = record.getMolfile();
                        fieldInfo.setValue(mol, fieldInfo.getType());
                    } else {
                        for (int i = 0; i < record.getFieldCount(); i++) {
                            FieldData field = record.getField(i);
                            if (field.getName().equals(fieldInfo.getOtherName())) {
                                fieldInfo.setValue(field.getValue(), fieldInfo.getType());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For explicit-ID tables the ID value is used directly when it is an Integer, otherwise parsed
     * from its text, e.g. the String "42" becomes 42. Text that cannot be parsed raises
     * NumberFormatException. Additional column values are then bound by 1-based position.
     */
    private void setUpdateHandler(UpdateHandler uh, TableInfo tableInfo) throws UpdateHandlerException, SQLException, MolFormatException {
        if (!autoIncImport) {
            try {
                uh.setID(((Integer) tableInfo.getIdField().getValue()).intValue());
            } catch (ClassCastException e) {
                uh.setID(Integer.parseInt(tableInfo.getIdField().getValue().toString()));
            }
        }
        for (int i = 0; i < additionalColumns.size(); i++) {
            FieldInfo fieldInfo = (FieldInfo) additionalColumns.get(i);
            uh.setValueForAdditionalColumn(i + 1, fieldInfo.getValue(), fieldInfo.getType());
        }
    }

    /**
     * Collects connected, non-reserved fields that are not based on chemical terms. For example,
     * connected fields NAME and MW give "NAME,MW" plus a list of those two FieldInfos, kept in the
     * same order.
     */
    private void initAdditionalColumnsAndFields() {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        additionalColumns = new ArrayList();
        for (int i = 0; i < tableInfo.size(); i++) {
            FieldInfo fieldInfo = tableInfo.fieldAt(i);
            String fieldName = fieldInfo.getName().toUpperCase();
            if (!FieldInfo.isReservedColumnName(fieldName) && fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(fieldName);
                additionalColumns.add(fieldInfo);
            }
        }
        additionalFields = sb.toString();
    }

    /**
     * Imports the records of a molfile.
     *
     * @param conh ConnectionHandler for the database
     * @param tableName Name of the table (with schema name if needed)
     * @param molSource Source molecule readers
     * @param pw handles progress monitoring and being cancelled
     * @param tableInfo Table information as it should be imported
     * @param isHaltAtError If this is false, exceptions will be thrown away
     *                      and import will continue finish
     * @param areDuplicateStructuresAllowed True if duplicate strauctures are allowed
     * @param setChiralFlag True if chiral flags are to be set
     * @param allowEmptyStructures True if empty structures should be imported
     * @param printDuplicates True if duplicate structures must be printed
     * @param printNonDuplicates True if non-duplicate structures must be printed
     * @param os Stream where the printed structures should be written
     * @param doNotImport True if records should not be imported
     * @param storeDuplicates True if ids of duplicate records should be stored
     * @param storeImported True if ids of imported records should also be stored
     * @param nameField Name of the field in the input structure file which
     *                  contains the name of the structure
     * @return Number of imported records
     * @throws Exception
     */
    public int importFile(
                ConnectionHandler conh,
                String tableName,
                InputProducer molSource,
                ProgressWriter pw,
                TableInfo tableInfo,
                boolean isHaltAtError,
                boolean areDuplicateStructuresAllowed,
                boolean setChiralFlag,
                boolean allowEmptyStructures,
                boolean printDuplicates,
                boolean printNonDuplicates,
                PrintStream os,
                FileInfo fileInfo,
                boolean doNotImport,
                boolean storeDuplicates,
                boolean storeImported,
                String nameField,
                int count
            ) throws Exception {
        this.conh = conh;
        this.tableName = tableName;
        this.molSource = molSource;
        this.progressWriter = pw;
        this.tableInfo = tableInfo;
        processed = 0;
        imported = 0;
        duplicates = 0;
        empty = 0;

        long timingStart = 0;
        long timingStop = 0;
        if (timing) {
            totalDbTime = 0;
        }

        // Must be known before createUpdateHandler, setValues and setUpdateHandler, all of which
        // branch on it.
        autoIncImport = tableInfo.getIdField().isAutoIncremented();
        progressWriter.setNote(notePrefix);

        // Warns because with autocommit on, every statement commits on its own and the interval
        // has no effect.
        if (commitInterval > 1 && conh.getConnection().getAutoCommit() && log.isWarnEnabled()) {
            log.warn("commitInterval=" + commitInterval + ", but autocommit is on");
        }
        if (log.isDebugEnabled()) {
            log.debug("commitInterval=" + commitInterval + ", autoCommit=" + conh.getConnection().getAutoCommit());
        }
        MolExporter exporter = null;
        String outFormat = null;
        if (printDuplicates || printNonDuplicates) {
            outFormat = fileInfo.getFormatString();
            if (outFormat == null) {
                outFormat = "mrv";
            }
            // SMILES-type output gets ":T" plus the file's field names joined by colons, so the
            // fields are written as columns. For example, fields ID and NAME turn "smiles" into
            // "smiles:TID:NAME".
            if (outFormat.startsWith("smiles") || outFormat.startsWith("cxsmiles")) {
                outFormat = outFormat + ":T";
                Vector fields = fileInfo.fieldNames;
                for (int x = 0; x < fields.size(); x++) {
                    if (x > 0) {
                        outFormat = outFormat + ":";
                    }
                    outFormat = outFormat + fields.get(x);
                }
            }
            exporter = new MolExporter(os, outFormat);
        }
        // Has to run before createUpdateHandler, because the handler is built with
        // additionalFields.
        initAdditionalColumnsAndFields();
        boolean autoCommit = conh.getConnection().getAutoCommit();
        UpdateHandler uh = createUpdateHandler(isHaltAtError);        
        try {            
            uh.setSetChiralFlag(setChiralFlag);
            // Duplicate filtering is also switched on when printing, since telling duplicates from
            // non-duplicates depends on execute returning a negative ID.
            if (!areDuplicateStructuresAllowed || printDuplicates || printNonDuplicates) {
                uh.setDuplicateFiltering(true);
            }
            if (doNotImport) {
                uh.setImportDisabled(true);
            }            
            if (nameField != null) {
                uh.setStructureNameField(nameField);
            }
            duplicateIDs = new ArrayList();
            importedIDs = new IntArray();            
            // Worker handlers are made on demand by the factory and recorded in workerHandlers, so
            // the outer finally can close them.
            ConcurrentProcessor wup = createWorkUnitProcessor(isHaltAtError);
            try {
                orderedProcessor.set(wup);                
                wup.start();

                while (!isCanceled() && wup.hasNext()) {
                    try {
                        // A count of -1 means no limit. Otherwise the loop breaks once count
                        // records have been taken, even if the processor has more.
                        if (count == -1 || processed < count) {
                            processed++;
                            UpdateHandler.RowData rd = (UpdateHandler.RowData) wup.getNext();
                            if (!(progressWriter instanceof ProgressReporter)) {
                                progressWriter.setProgress(processed);
                            }
                            // The note is refreshed for each of the first ten records and then
                            // every tenth, e.g. at 1 through 10, then 20, 30 and so on.
                            if (processed <= 10 || processed % 10 == 0) {
                                progressWriter.setNote(notePrefix + processed);
                            }
                            MolRecord record = rd.molRecord;
                            Molecule mol = rd.molecule;
                            if (nameField != null) {
                                rd.molName = mol.getName();
                            }

                            // Records with no atoms are only counted and reported unless empty
                            // structures are allowed.
                            if (allowEmptyStructures || mol.getAtomCount() != 0) {
                                setValues(tableInfo, record);
                                setUpdateHandler(uh, tableInfo);
                                uh.setRowData(rd);
                                boolean cannotImport = false;
                                if (timing) {
                                  timingStart = System.currentTimeMillis();
                                }
                                // A negative result is the negated ID of the existing matching
                                // row, e.g. -17 means cd_id 17. Otherwise the result is the new
                                // row's ID.
                                int dupID = uh.execute(storeImported);
                                if (timing) {
                                  timingStop = System.currentTimeMillis();
                                  totalDbTime += timingStop - timingStart;
                                }
                                if (dupID < 0) {
                                    dupID = -dupID;
                                    duplicates++;
                                    String errorString = "Structure " + processed + " already exists" +
                                                         " (cd_id="+ dupID + ")";

                                    if (storeDuplicates) {
                                        duplicateIDs.add(new Integer(dupID));
                                    }

                                    cannotImport = true;
                                    if (infoStream != null) {
                                        infoStream.println(errorString);
                                    }
                                } else {
                                    if (storeImported) {
                                        importedIDs.add(dupID);
                                    }
                                    imported++;
                                }
                                // The check runs after every accepted record, including
                                // duplicates. With interval 100, a commit happens when imported
                                // reaches 100, and again on any following duplicate while imported
                                // is still 100. It also commits while imported is still 0.
                                if ((!autoCommit) && (imported % commitInterval == 0)) {
                                    conh.getConnection().commit();
                                    if (log.isDebugEnabled()) {
                                        log.debug("Committed at 'imported'=" + imported);
                                    }
                                }

                                // The molfile is parsed again and all properties of the original
                                // MRecord are copied onto it, so the exported molecule keeps the
                                // input's data fields.
                                if ((printDuplicates && cannotImport) || (printNonDuplicates && !cannotImport)) {
                                    Molecule molToPrint = MolImporter.importMol(record.getMolfile());
                                    MRecord mrec = record.getMRecord();
                                    MPropertyContainer props = mrec.getPropertyContainer();
                                    String[] keys = props.getKeys();
                                    for (int x = 0; x < keys.length; x++) {
                                        String key = keys[x];
                                        Object value = props.getObject(key);
                                        molToPrint.setPropertyObject(key, value);
                                    }
                                    exporter.write(molToPrint);
                                }
                            } else {
                                if (infoStream != null) {
                                    infoStream.println("Structure " + processed + " is " +
                                            "an empty structure, skipped.");
                                }
                                empty++;
                            }
                        } else {
                            break;
                        }
                    } catch (Throwable e) {
                        System.err.println("Error in molecule " + processed);
                        if (infoStream != null && infoStream != System.err) {
                            infoStream.println("Error in molecule " + processed);
                        }
                        if (isHaltAtError) {
                            e.printStackTrace();
                            if (infoStream != null && infoStream != System.err) {
                                e.printStackTrace(infoStream);
                            }
                            throw new TransferException(e.getMessage());
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
                if (isCanceled()) {
                    // Tells the processor to stop its workers, since the loop left early.
                    wup.cancel();
                }                
            } catch (Throwable throwable) {
                throw new BeldetiaException(throwable);
            } finally {
                try {
                    // Waits without a practical time limit for the workers to finish. A failure
                    // here is raised only in halt-on-error mode.
                    wup.cleanup(Long.MAX_VALUE);
                } catch (Throwable tbl) {
                    if (isHaltAtError) {
                        throw new ExecutionException(tbl);
                    }
                }
            }
        } finally {
            if (exporter != null) {
                exporter.close();
            }
            // The list is cleared after closing, so a later importFile call does not close these
            // handlers again.
            for (int i = 0; i < workerHandlers.size(); i++) {
                ((UpdateHandler) workerHandlers.get(i)).close();
            }
            workerHandlers.clear();
            uh.close();
            progressWriter.close();
            if (log.isDebugEnabled()) {
                log.debug("processed=" + processed + ", duplicates=" + duplicates + ", imported=" + imported);
            }
        }
        // Counts only new rows; duplicates, empty and failed records are excluded.
        return imported;
    }

    /**
     * The factory builds a new UpdateHandler for every work unit it creates, so workers never
     * share the main loop's handler.
     */
    private ConcurrentProcessor createWorkUnitProcessor(final boolean isHaltOnError) throws Exception {
        WorkUnitFactory workUnitFactory = new WorkUnitFactory() {
            public WorkUnit createWorkUnit() throws Exception {
                UpdateHandler workerHandler = createUpdateHandler(isHaltOnError);
                workerHandlers.add(workerHandler);
                return new UpdateHandlerAdapter(workerHandler);
            }
        };

        // The result order setting decides how ConcurrentProcessors arranges the results that
        // importFile reads with getNext.
        return ConcurrentProcessors.create(resultOrder, molSource, workUnitFactory);
    }

    /**
     * At debug level, an Exception is logged only to record the call stack that asked for the
     * cancel.
     */
    public void cancel() {
        if (log.isDebugEnabled()) {
            log.debug("canceled at: ", new Exception());
        }
        cancelled = true;
    }

    /**
     * Holds Integer IDs of existing rows that matched input records, filled only when
     * storeDuplicates was true; null before the first import.
     */
    public ArrayList getDuplicateIDs() {
        return duplicateIDs;
    }
    
    /**
     * Holds row IDs returned for new rows, filled only when storeImported was true; null before
     * the first import.
     */
    public IntArray getImportedIDs() {
        return importedIDs;
    }

    public int getDuplicates() {
        return duplicates;
    }

    public int getEmpty() {
        return empty;
    }

    public int getProcessed() {
        return processed;
    }

    public int getImported() {
        return imported;
    }

    /* (non-Javadoc)
     * @see beldetia.util.Cancelable#isCanceled()
     */
    public boolean isCanceled() {
        // Either a cancel from the progress writer or a call to cancel() stops the import loop.
        boolean retval = progressWriter.isCanceled() || cancelled;
        if (log.isDebugEnabled()) {
            if (retval) {
                log.debug("progressWriter.isCancelled()=" + progressWriter.isCanceled() + ", this.cancelled=" + cancelled);
            }
        }
        return retval;
    }

    /**
     * Sets the commit interval.
     * @param commitInterval the commitInterval to set
     */
    public void setCommitInterval(long commitInterval) {
        // Validation runs before assignment, so a rejected value leaves the previous interval in
        // place.
        checkCommitInterval(commitInterval);
        this.commitInterval = commitInterval;
    }

    /**
     * @param commitInterval
     * @throws IllegalArgumentException if commitInterval &lt; 1
     */
    public static void checkCommitInterval(long commitInterval) {
        if (commitInterval < 1) {
            throw new IllegalArgumentException("Commit interval must be greater than zero");
        }
    }

    public boolean isTiming() {
      return timing;
    }

    public void setTiming(boolean timing) {
      this.timing = timing;
    }

    /**
     * Only reset at the start of an import when timing is on; otherwise the value from an earlier
     * run remains.
     */
    public long getTotalDbTime() {
      return totalDbTime;
    }

    public int getResultOrder() {
        return resultOrder;
    }
    
    public void setResultOrder(int rowOrderPolicy) {
        // Only policies 0 and 1 are accepted; any other value throws without changing resultOrder.
        switch(rowOrderPolicy) {
        case 0:
        case 1:
            break;
        default:
            throw new IllegalArgumentException("Row order policy: " + rowOrderPolicy);
        }
        resultOrder = rowOrderPolicy;
    }

}
