package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Regenerates the index data of a JChem table using several worker threads.
 */
public class Regenerator {

////////////////////////////////////////
// inner classes

    private class RegenThread extends Thread {
        public RegenThread(ConnectionHandler ch) {
            this.ch = ch;
        }

        private ConnectionHandler ch = null;
        private UpdateHandler uh = null;
        private int processed = 0;

        // the error that stopped the thread, if any
        public Throwable error = null;
        // if false the thread stops fetching molecules
        public volatile boolean canRun = true;
        // if true the thread is still working
        public volatile boolean isRunning = false;

        public void run() {
            try {
                // 1. Preparation
                uh = new UpdateHandler(ch, UpdateHandler.UPDATE, tableName, "", true, null, null);
                uh.setChemTermCalc(chemTermCalcNeeded);

                uh.setEmptyStructuresAllowed(true);
                uh.setIgnoreChemicalTermsExceptions(true);

                // pre-calculation
                if (tempTableName != null) {
                    uh.setTempTableToWrite(tempTableName);
                    DatabaseProperties prop = new DatabaseProperties(ch);
                    if (prop.dbmsType == DatabaseOptions.DBMS_MSSQL) {
                        // enable writing the originally set cd_id
                        Statement stmt = ch.getConnection().createStatement();
                        String sql = "SET IDENTITY_INSERT " + tempTableName + " ON";
                        stmt.execute(sql);
                        stmt.close();
                    }
                }

                // 2. Update procedure
                MolData md = null;
                int firstId = -1;
                // Several threads share one id cursor through the synchronized getNextMolData, so
                // each row goes to exactly one thread; the loop ends when the cursor is exhausted,
                // the progress writer is canceled or canRun is cleared.
                while (canRun && (md = getNextMolData()) != null) {
                    // stop if the first id retrieved by this thread comes around again
                    if (firstId == -1) {
                        firstId = md.id;
                    } else if (md.id == firstId) {
                        break;
                    }
                    try {
                        uh.setSetChiralFlag(md.chiralFlag);
                        uh.setID(md.id);
                        uh.setStructure(md.molString);
                        uh.execute();

                        // processed is incremented before the modulo test, so the first commit
                        // happens after the first molecule and then every 1000th one (molecules 1,
                        // 1001, 2001 ...).
                        if (!autoCommit && ((processed++ % COMMIT_INTERVAL) == 0)) {
                            ch.getConnection().commit();
                        }
                    } catch (Throwable e) {
                        pw.log(ProgressWriter.ERROR, "Error at molecule with cd_id: "+md.id, e);
                        wasError = true;
                    }

                    // counter is volatile but ++ is not atomic, so the increment is serialized on
                    // pw; the monitor loop in run() only reads it.
                    synchronized (pw) {
                        counter++;
                    }
                }

                // pre-generation
                if (tempTableName != null) {
                    DatabaseProperties prop = new DatabaseProperties(ch);
                    // Mirrors the IDENTITY_INSERT ON step above so the temp table is left in its
                    // normal state for later inserts.
                    if (prop.dbmsType == DatabaseOptions.DBMS_MSSQL) {
                        Statement stmt = ch.getConnection().createStatement();
                        String sql = "SET IDENTITY_INSERT " + tempTableName + " OFF";
                        stmt.execute(sql);
                        stmt.close();
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
                wasError = true;
            } finally {
                // 3. Clean up resources
                try {
                    if (uh != null) {
                        uh.close();
                    }
                    // The final commit flushes rows written since the last interval commit,
                    // including those left uncommitted after an error.
                    if (!autoCommit)
                        ch.getConnection().commit();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Indicating as finished
                canRun = false;
                isRunning = false;
            }
        }
    }

    /**
     * One row handed from the shared cursor to a worker: its cd_id, the raw cd_structure bytes and
     * whether cd_flags contains 'c'.
     */
    private class MolData {
        public int id = 0;
        public byte[] molString = null;
        public boolean chiralFlag = false;
    }

////////////////////////////////////////
// constants

    private static final int MAX_AUTO_THREADS = 8;
    private static final int DEFAULT_THREADS = 2;

    /**
     * Number of molecules between commits when the connections are not in auto-commit mode.
     */
    private static final int COMMIT_INTERVAL = 1000;

////////////////////////////////////////
// members

    private String tableName = null;
    private String tempTableName = null; // used only in pre-generation

    private boolean changeStandardization = false;
    private String standardizerConfig = null;

    private Map chemTermColCfg = null;

    /** The new filtering value.
     * Null value means no change.
     */
    private Boolean tautomerDuplicateFiltering = null;

    private ProgressWriter pw = null;
    private ConnectionHandler ch = null;
    private ConnectionHandler[] connections = null;
    private RegenThread[] regenThreads = null;
    private int threadCount = DEFAULT_THREADS;

    private ResultSet idResultSet = null;
    private PreparedStatement readerStatement = null;
    private Statement idReaderStmt = null;

    private volatile int counter = 0;
    private boolean autoCommit = false;

    private boolean chemTermCalcNeeded = true;

    private int regenMode = 0;

    public boolean wasError = false;


////////////////////////////////////////
// methods


    /**
     * Gets a unique id and the next molecule byte.
     *
     * @return unique id and molecule (molecule being a byte[]). null if there is no more molecule
     */
    synchronized private MolData getNextMolData() throws SQLException {
        // Runs under the Regenerator's lock because idResultSet and readerStatement are shared by
        // all worker threads and are not used concurrently.
        MolData result = null;
        // read the next molecule
        while (!pw.isCanceled() && idResultSet.next()) {
            int id = idResultSet.getInt(1);

            byte[] molfile = null;
            boolean chiralFlag = false;
            readerStatement.setInt(1, id);
            ResultSet rs = readerStatement.executeQuery();
            try {
                if (rs.next()) {
                    molfile = DatabaseTools.readBytes(rs, 1);
                    String flags = rs.getString(2);
                    if (flags != null && flags.indexOf('c') != -1)
                        chiralFlag = true;
                }
            } finally {
                rs.close();
            }

            // A cd_id whose structure row is missing or whose structure is null is skipped, and
            // the loop reads the next id.
            if (molfile != null) { // rows without structure are skipped
                result = new MolData();
                result.molString = molfile;
                result.chiralFlag = chiralFlag;
                result.id = id;
                return result;
            }
        }

        // Reaching this point means no further molecule exists or the run was canceled, so result
        // is still null here.
        return result;
    }


// Constructor

    /**
     * Creates a regenerator for the records of a table.
     *
     * @param ch                      a ConnectionHandler
     * @param tableName               name of the JChem table
     * @param changeStandardization   the standardization settings will be changed
     * @param standardizerConfig      standardization settings, can be null
     * @param chemTermColCfg          chemical term column configuration, can be null
     * @param pw                      ProgressWriter
     * @param threadCount             number of worker threads, used if positive
     */
    public Regenerator(ConnectionHandler ch, String tableName, boolean changeStandardization, String standardizerConfig, Map chemTermColCfg, ProgressWriter pw, int threadCount) {
        this(ch, tableName, changeStandardization, standardizerConfig, chemTermColCfg, null, pw, threadCount, true, 0);
    }

    public Regenerator(ConnectionHandler ch, String tableName, boolean changeStandardization, String standardizerConfig, Map chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw, int threadCount) {
        this(ch, tableName, changeStandardization, standardizerConfig, chemTermColCfg, tautomerDuplicateFiltering, pw, threadCount, true, 0);
    }

    /**
     * Creates a regenerator for the records of a table.
     *
     * @param ch                          a ConnectionHandler
     * @param tableName                   name of the JChem table
     * @param changeStandardization       the standardization settings will be changed
     * @param standardizerConfig          standardization settings, can be null
     * @param chemTermColCfg              chemical term column configuration, can be null
     * @param tautomerDuplicateFiltering  the new tautomer duplicate filtering value, null means no change
     * @param pw                          ProgressWriter
     * @param threadCount                 number of worker threads, used if positive
     * @param chemTermCalcNeeded          if true then the chemical terms columns are calculated
     * @param regenerationMode            regeneration mode. Use one of the constants of RegenerationChecker
     */
    public Regenerator(ConnectionHandler ch, String tableName,
                       boolean changeStandardization, String standardizerConfig,
                       Map chemTermColCfg, Boolean tautomerDuplicateFiltering,
                       ProgressWriter pw, int threadCount,
                       boolean chemTermCalcNeeded, int regenerationMode
    ) {
        // Defaults to the processor count, capped at MAX_AUTO_THREADS; a positive threadCount
        // argument overrides this, and a handler without driver or URL forces a single thread.
        try {
            this.threadCount =
                    Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e) {
        }
        if (this.threadCount > MAX_AUTO_THREADS)
            this.threadCount = MAX_AUTO_THREADS;

        this.tableName = tableName;
        this.changeStandardization = changeStandardization;
        this.standardizerConfig = standardizerConfig;

        this.chemTermColCfg = chemTermColCfg;
        this.tautomerDuplicateFiltering = tautomerDuplicateFiltering;

        this.pw = pw;
        this.chemTermCalcNeeded = chemTermCalcNeeded;
        regenMode = regenerationMode;

        // An explicit positive threadCount is not capped by MAX_AUTO_THREADS.
        if (threadCount > 0)
            this.threadCount = threadCount;
        // The extra worker connections are built from this handler, so without a driver and URL
        // only one thread is used.
        if (ch.getDriver() == null || ch.getUrl() == null)
            this.threadCount = 1;

        this.ch = ch;
    }

    /**
     * Runs the regeneration and waits for the worker threads to finish.
     */
    public void run() throws SQLException, PropertyNotSetException {
        DatabaseProperties prop = null;
        prop = new DatabaseProperties(ch);

        // Precalculation rebuilds the temporary table from scratch; a failure to drop a missing previous
        // one is ignored.
        if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
            PreRegeneration pr = new PreRegeneration(ch);
            try {
                pr.removeTempTable(tableName);
            } catch (Exception ignore) {
            }
            pr.createTempTable(tableName, chemTermCalcNeeded ? RegenerationConstants.REGENERATION_TYPE_FULL : RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT);
            tempTableName = PreRegeneration.getTempTableName(tableName);

            UpdateHandler.resetPreCalculatedValues(ch, tableName);
        }

        wasError = false;

        Connection con = ch.getConnection();
        // From here on tableName carries the schema, so the property keys and SQL below use the
        // qualified name.
        tableName =
                TableInfo.getTableNameWithSchema(con,
                        tableName);

        int rowCount;
        if (pw != null) {
            rowCount =
                    DBUtil.getRowCount(con, tableName);
            pw.setMaximum(rowCount);
        } else
            pw = new ProgressWriter("", 0L, 1L);

        if (chemTermColCfg != null) {
            TableInfo.saveChemTermColNamesAndExprs(ch, new DatabaseProperties(ch), tableName, chemTermColCfg);
        }

        String sql = "SELECT cd_id FROM " + tableName;
        // Not-precalculated mode processes only rows whose cd_pre_calculated is 0.
        if (regenMode == RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED) {
            sql += " WHERE cd_pre_calculated = 0";
        }

        idReaderStmt = con.createStatement();
        idResultSet = idReaderStmt.executeQuery(sql);

        sql = "SELECT cd_structure, cd_flags FROM " + tableName + " WHERE cd_id=?";
        readerStatement = con.prepareStatement(sql);

        // For these two DBMS types the connections stay in auto-commit mode and no explicit
        // commits are issued.
        autoCommit = (prop.dbmsType == DatabaseOptions.DBMS_POSTGRESQL) || (prop.dbmsType == DatabaseOptions.DBMS_MSSQL);

        if (changeStandardization)
            prop.setProperty("table." + tableName + ".standardizerConfig", standardizerConfig);

        if (tautomerDuplicateFiltering != null) {
            prop.setProperty("table." + tableName + ".tautomerDuplicateFiltering",
                    tautomerDuplicateFiltering.toString());
        }

        // set up ConnectionHandlers
        connections = new ConnectionHandler[threadCount];
        // Each worker gets its own connection copied from ch; one failed connect aborts the run as
        // an SQLException before any thread starts.
        for (int x = 0; x < threadCount; x++) {
            connections[x] = new ConnectionHandler(ch);
            try {
                connections[x].connect();
                if (!autoCommit)
                    connections[x].getConnection().setAutoCommit(false);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }

        // set up threads
        regenThreads = new RegenThread[threadCount];
        for (int x = 0; x < threadCount; x++) {
            regenThreads[x] = new RegenThread(connections[x]);
        }

        for (int x = 0; x < threadCount; x++) {
            // isRunning is set before start() so the monitor loop cannot see a not-yet-started
            // thread as finished and exit early.
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }

        String notePrefix = "Molecule count: ";
        // Polls every 100 ms, publishing the shared counter until no worker reports isRunning.
        for (; ; ) {
            boolean finished = true;
            for (int x = 0; x < threadCount; x++)
                if (regenThreads[x].isRunning) {
                    finished = false;
                    break;
                }

            if (finished)
                break;

            try {
                pw.setProgress(counter);
                pw.setNote(notePrefix + counter);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // Table version and status properties are written only when the run was not canceled;
            // individual molecule errors do not prevent this.
            if (!pw.isCanceled()) {

                if (regenMode == RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED || regenMode == RegenerationConstants.REGENERATION_MODE_NORMAL) {
                    prop.setProperty("table." + tableName + "." + "version",
                            String.valueOf(RegenerationChecker.deduceTableVersion(tableName, prop, chemTermCalcNeeded ? RegenerationConstants.REGENERATION_TYPE_FULL : RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT)));
                    prop.setProperty("table." + tableName + "." + "JChemVersion",
                            String.valueOf(VersionInfo.JCHEM_VERSION));
                    TableInfo.resetTableValidityTimestamp(prop, tableName, false);
                } else if (regenMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
                    prop.setProperty("table." + tableName + "." + PreRegeneration.PROP_PREREGEN_STATUS, PreRegeneration.VALUE_STATUS_READY);
                }
            }
        } finally {
            // Closes every worker connection opened for this run.
            for (int x = 0; x < connections.length; x++)
                connections[x].close();

            readerStatement.close();
            idReaderStmt.close();
        }
    }

}
