/*
 * Walks a fixed sequence of upgrade checks on structure tables and the property table, and applies
 * each needed change only when the caller asks for it. getNextUpdateInfo advances currentStep to
 * the first check that finds work. It returns an UpdateInfo describing that work and keeps its
 * table list in lastEntityList. performCurrentUpdate then dispatches on that same currentStep to a
 * static method, which issues SQL through the ConnectionHandler or hands regeneration to
 * UpdateHandler. Each perform therefore acts on the step the latest getNextUpdateInfo stopped at,
 * and tablesToLookAt narrows every table list through intersectTables.
 */
package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * This class has two methods, getNextUpdateInfo and performCurrentUpdate.
 * The Update code should call getNextUpdateInfo until it returns null,
 * and the Update GUI should ask the user and
 * if the user selects the performing of the update, call performCurrentUpdate.
 */
public class Updater {
    //ConnectionHandler for accessing the database
    private ConnectionHandler conh = null;

    //class to hold updateInfo, this object is returned
    public class UpdateInfo implements Serializable {
        /**
         * Text shown to the user when asking whether to run the step; every builder in this class
         * fills it.
         */
        public String message = null;
        /**
         * Passed to performCurrentUpdate through lastEntityList. The property-table step leaves it
         * null, and so does the cache-table step when only the registration table is missing.
         */
        public String[] entityList = null; //tables to update
        /**
         * Short text for display while the step runs, as opposed to the longer question in
         * message.
         */
        public String processingMessage = null;
        /**
         * Only the full-regeneration step (step 12) sets this to true; the molecular descriptor,
         * Chemical Terms and without-CT regeneration steps leave it false even though they also
         * regenerate.
         */
        public boolean isRegeneration = false;
        /**
         * True for steps 8 to 12, whose perform methods report to the ProgressWriter passed to
         * performCurrentUpdate.
         */
        public boolean isProgressMonitoringSupported = false;
        /**
         * Names the kind of regeneration a step performs; it stays REGENERATION_TYPE_NONE for
         * every step before 9 and for step 8 as well.
         */
        public int regenerationType = RegenerationConstants.REGENERATION_TYPE_NONE;
        /**
         * False only for the pre-calculated data step, whose message says that declining just
         * defers regeneration to the live system.
         */
        public boolean isOperationRequired = true;
    }

    //because of the iterative nature of the getNextUpdateInfo method,
    //the current status of the update process should be stored

    //1. the step which was done last time
    private int currentStep = 0;
    /**
     * Upper bound of the scan in getNextUpdateInfo. Only steps 1 to 12 have cases, so steps 13 to
     * 30 pass through the switch without effect and the loop ends with currentStep at 30.
     */
    private static final int MAX_STEPS = 30;
    
    //2. entityList from the last next update info
    private String[] lastEntityList = null;

    //only the tables included in this list will be considered
    //considering all the tables means that this list should be set to null
    private List<String> tablesToLookAt;
    
    /**
     * Starting at step 0 makes the first getNextUpdateInfo check step 1. With tablesToLookAt left
     * null, every structure table is considered.
     */
    public Updater(ConnectionHandler conh) {
        this.conh = conh;
        currentStep = 0;
    }

    /**
     * The list reference is kept as given, so later changes the caller makes to it change which
     * tables the following steps offer.
     */
    public Updater(ConnectionHandler conh, List<String> tablesToConsider) {
        this(conh);
        tablesToLookAt = tablesToConsider;
    }

    //the update code should call this function until it returns null
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        // Each check runs at most once per Updater. currentStep is incremented before the check,
        // so the next call resumes after the step just offered, whether or not the user accepted
        // it.
        UpdateInfo ui = null;
        // Example: if steps 1 and 2 find nothing and step 3 finds tables, the loop stops with
        // currentStep 3 and returns that info, and the next call starts at step 4. Once every step
        // has returned null, currentStep is 30 and later calls return null at once.
        while ((ui == null) && (currentStep < MAX_STEPS)) {
            currentStep++;
            switch (currentStep) {
                case 1:
                    ui = getUpdateInfoForMissingPgSchemaPrefix();
                    break;
                case 2:
                    ui = getUpdateInfoForPropertyTableUpdate();
                    break;
                case 3:
                    ui = getUpdateInfoForAddingHashColumn();
                    break;
                case 4:
                    ui = getUpdateInfoForCacheTables();
                    break;
                case 5:
                    ui = getUpdateInfoForAddingSortableFormulaColumn();
                    break;
                case 6:
                    ui = getUpdateInfoForUpdatingSortableFormulaColumn();
                    break;
                case 7:
                    ui = getUpdateInfoForAddingPreCalculatedColumn();
                    break;
                case 8:
                    ui = getUpdateInfoForPreCalculatedData();
                    break;
                case 9:
                    ui = getUpdateInfoForRegeneratingMDTables();
                    break;
                case 10:
                    ui = getUpdateInfoForRegeneratingCTColumns();
                    break;
                case 11:
                    ui = getUpdateInfoForRegeneratingWithoutCTColumns();
                    break;
                case 12:
                    ui = getUpdateInfoForRegeneratingTables();
                    break;
            }
        }
        // Records the table list of the step just found, or null when the scan ended, so that
        // performCurrentUpdate works on exactly the tables that were offered.
        storeEntityList(ui);
        return ui;
    }

    //the update code should call the following call if the user selects
    //to proceed with the update process
    public String performCurrentUpdate() throws SQLException {
        // Runs without a progress writer, so the regeneration steps give no progress output.
        return performCurrentUpdate(null);
    }

    //extern progress writers can be also passed to this method
    public String performCurrentUpdate(ProgressWriter pw) throws SQLException {
        // Dispatches on the step left by the latest getNextUpdateInfo, using lastEntityList from
        // that call. Before the first call (step 0) or after the scan has ended (step 30), the
        // default case returns null and changes nothing. Only steps 8 to 12 use pw.
        switch (currentStep) {
            case 1:
                return addPgSchemaPrefix(conh, lastEntityList);
            case 2:
                return updatePropertyTable(conh);
            case 3:
                return addHashColumn(conh, lastEntityList);
            case 4:
                return createCacheTables(conh, lastEntityList);
            case 5:
                return addSortableFormulaColumn(conh, lastEntityList);
            case 6:
                return dropSortableFormulaColumn(conh, lastEntityList);
            case 7:
                return addPreCalculatedColumn(conh, lastEntityList);
            case 8:
                return applyPreCalculatedData(conh, lastEntityList, pw);
            case 9:
                return regenerateMDTables(conh, lastEntityList, pw);
            case 10:
                return regenerateCTColumns(conh, lastEntityList, pw);
            case 11:
                return regenerateAllButCTColumns(conh, lastEntityList, pw);
            case 12:
                return regenerateTables(conh, lastEntityList, pw);
            default:
                return null;
        }
    }

    //takes the intersection of the given tables and tablesToLookAt,
    //returns null if the intersection is empty
    private String[] intersectTables(List<String> oldTables) {
        // An empty input returns null at once, the same result as an intersection that leaves
        // nothing.
        if (oldTables.isEmpty()) {
            return null;
        }
        ArrayList<String> l = new ArrayList<String>();
        // Keeps input order and any duplicates. Example: oldTables [A, B, C] with tablesToLookAt
        // [B, D] gives [B]; with tablesToLookAt null it gives [A, B, C].
        for (int x = 0, count = oldTables.size(); x < count; x++) {
            String table = oldTables.get(x);
            if (tablesToLookAt == null || tablesToLookAt.contains(table)) {
                l.add(table);
            }
        }
        // Returning null rather than an empty array lets every getUpdateInfo caller detect "no
        // work" with a single null check.
        if (l.size() == 0) {
            return null;
        }
        String[] tables = new String[l.size()];
        l.toArray(tables);
        return tables;
    }

    private void storeEntityList(UpdateInfo ui) {
        //if ui is null, there is no entityList
        if (ui == null) {
            lastEntityList = null;
        } else {
            lastEntityList = ui.entityList;
        }
    }

    //all getUpdateInfo methods return null if no update is necessary
    //they also return update information if the update is necessary
    //the update info contains a message for the user, and a message used when the update is in process

    private UpdateInfo getUpdateInfoForPropertyTableUpdate() throws SQLException {
        // Step 2 works on the single property table, not on structure tables, so it skips
        // intersectTables and leaves entityList null.
        if (!propertyTableUpdateNeeded(conh)) {
            return null;
        }
        String propTable = conh.getPropertyTable();
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that property table \"" + propTable + "\" was created with an older version of JChem.\n"
                + "Do you want JChem to update the table now?\n"
                + "Before you select YES, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER this table.";
        ui.processingMessage = "Updating property table \"" + propTable + "\"";
        ui.isOperationRequired = true;
        return ui;
    }

    //look at the table included in tablesToLookAt
    //if it is null, then all the tables should be examined
    private UpdateInfo getUpdateInfoForAddingHashColumn() throws SQLException {
        // Step 3 lists structure tables without cd_hash. addHashColumn later adds cd_hash together
        // with cd_flags and cd_timestamp.
        ArrayList<String> oldTables = getTablesWithColumnMissing(conh, "cd_hash");
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and should be altered to be usable with this version.\n"
                + "Do you want JChem to update these tables now?\n"
                + "Before you select YES, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.isOperationRequired = true;
        ui.entityList = tables;
        return ui;
    }

    /**
     * Judges the cd_sortable_formula column wrong only from the DBMS, its major version and the
     * table version; it never looks at the column itself.
     */
    private static ArrayList<String> getTablesWithWrongSortableFormulaColumn(ConnectionHandler conh) throws SQLException {
        ArrayList<String> oldTables = new ArrayList<String>();
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // Only MySQL below major version 5 is examined; every other type always gets an
        // empty list.
        if (dbmsType == DatabaseOptions.DBMS_MYSQL) {
            DatabaseMetaData metaData = con.getMetaData();
            int dataBaseVersion = 0;
            try {
                // getDatabaseMajorVersion is a JDBC method that some drivers may not implement.
                // Such a driver throws AbstractMethodError, and the check is then skipped by
                // returning an empty list.
                dataBaseVersion = metaData.getDatabaseMajorVersion();
            } catch (AbstractMethodError e) {
                return new ArrayList<String>();
            }
            if (dataBaseVersion < 5) {
                DatabaseProperties dp = new DatabaseProperties(conh);
                Vector<String> tables = dp.getStructureTableNames();
                for (int x = 0; x < tables.size(); x++) {
                    String tName = tables.get(x);
                    int version = TableInfo.getTableVersion(conh, tName);
                    // Only tables that report exactly version 107 are listed; all other versions
                    // are left alone.
                    if (version == 107) {
                        oldTables.add(tName);
                    }
                }
            }
        }
        return oldTables;
    }

    /**
     * Step 6 runs after step 5, so the tables listed here already have cd_sortable_formula.
     * Performing the step drops that column and adds it again.
     */
    private UpdateInfo getUpdateInfoForUpdatingSortableFormulaColumn() throws SQLException {
        ArrayList<String> oldTables = getTablesWithWrongSortableFormulaColumn(conh);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and the column type \"" +
                "of cd_sortable_formula\" has changed in this version.\n"
                + "Do you want JChem to update these tables now?\n"
                + "Before you select YES, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.isOperationRequired = true;
        ui.entityList = tables;
        return ui;
    }

    /**
     * Step 5 lists tables that have no cd_sortable_formula column at all. Wrongly typed columns
     * are handled separately in step 6.
     */
    private UpdateInfo getUpdateInfoForAddingSortableFormulaColumn() throws SQLException {
        ArrayList<String> oldTables = getTablesWithColumnMissing(conh, "cd_sortable_formula");
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and the column \"" +
                "cd_sortable_formula" + "\" should be added to be usable with this version.\n"
                + "Do you want JChem to update these tables now?\n"
                + "Before you select YES, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.isOperationRequired = true;
        ui.entityList = tables;
        return ui;
    }

    /**
     * Step 7 lists tables without cd_pre_calculated. Its message warns that large tables take
     * longer, because the new column is also indexed.
     */
    private UpdateInfo getUpdateInfoForAddingPreCalculatedColumn() throws SQLException {
        ArrayList<String> oldTables = getTablesWithColumnMissing(conh, "cd_pre_calculated");
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and the column \""
                + "cd_pre_calculated" + "\" should be added to be usable with this version.\n"
                + "Do you want JChem to update these tables now?\n"
                + "(this may take several minutes for large tables)\n"
                + "Before you select YES, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.isOperationRequired = true;
        ui.entityList = tables;
        return ui;
    }

    private UpdateInfo getUpdateInfoForCacheTables() throws SQLException {
        // Step 4 checks the log table of each structure table and, separately, the cache
        // registration table.
        List<String> oldTables = getTablesForWrongLogTables(conh);
        String[] tables = intersectTables(oldTables);
        DatabaseProperties dbProps = new DatabaseProperties(conh);

        String regTableName = dbProps.getCacheRegistrationTableName();
        // Info is returned whenever the registration table name is null or that table is missing,
        // even if no log table needs work. entityList is then null and createCacheTables only
        // creates the registration table. Example: all log tables complete but no registration
        // table gives an info with a null list.
        if (tables == null && regTableName != null && TableInfo.isTableExists(conh, regTableName)) {
            //if there is no entityList and there is a cache table no handling is needed
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem, and cache tables " +
                "should be created for them to be usable with this version.\n"
                + "Do you want JChem to create these cache tables now?\n"
                + "Before you select YES, please stop all JChem operations and searches.\n"
                + "NOTE: You must have the CREATE TABLE right for this.";
        ui.processingMessage = "Creating log tables";
        ui.isOperationRequired = true;
        ui.entityList = tables;
        return ui;
    }

    private UpdateInfo getUpdateInfoForPreCalculatedData() throws SQLException {
        // Types FULL, CT and WITHOUT_CT are merged, so a table listed under several types appears
        // more than once; only tables with pre-regenerated data are kept.
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, RegenerationConstants.REGENERATION_TYPE_FULL);
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh, RegenerationConstants.REGENERATION_TYPE_CT));
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh, RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT));
        List<String> preCalcTables = new ArrayList<String>();
        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : oldTables) {
            // Only tables with existing pre-regenerated data are offered. intersectTables keeps
            // duplicates, so a table may be listed twice; applyPreCalculatedData checks for the
            // data again before each entry.
            if (pr.preRegeneratedDataExist(table)) {
                preCalcTables.add(table);
            }
        }
        String[] tables = intersectTables(preCalcTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were precalculated with this version of JChem.\n Do you want JChem to apply these changes ?\n(this may take some time, depending on the size of your database)\nIf you select NO, regeneration may be needed on the live system.\n";
        ui.processingMessage = "Applying precalculated data";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = false;
        return ui;
    }

    private UpdateInfo getUpdateInfoForRegeneratingTables() throws SQLException {
        // Step 12 is the last step in the sequence; it covers tables the checker marks for full
        // regeneration.
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, RegenerationConstants.REGENERATION_TYPE_FULL);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
        		"and may contain obsolete calculated values or Chemical Terms data that need\n" +
        		"full regeneration.\n" +
        		"Do you want JChem to regenerate these tables ?\n(this may take some time, possibly hours, depending on the size of your database)\nIf you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Regenerating structure tables";
        ui.entityList = tables;
        ui.isRegeneration = true;
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = true;
        ui.regenerationType = RegenerationConstants.REGENERATION_TYPE_FULL;
        return ui;
    }

    private UpdateInfo getUpdateInfoForRegeneratingWithoutCTColumns() throws SQLException {
        // Step 11 covers tables the checker marks for regeneration without Chemical Terms columns.
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and may contain obsolete calculated values that need regeneration.\n" +
                "Do you want JChem to regenerate these tables ?\n(this may take some time, possibly hours, depending on the size of your database)\nIf you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Regenerating structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = true;
        ui.regenerationType = RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT;
        return ui;
    }

    private UpdateInfo getUpdateInfoForRegeneratingCTColumns() throws SQLException {
        // Step 10 covers tables whose Chemical Terms columns alone are marked for regeneration.
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, RegenerationConstants.REGENERATION_TYPE_CT);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and may contain obsolete Chemical Terms data that need to be regenerated.\n" +
                "Do you want JChem to regenerate these tables ?\n(this may take some time, possibly hours, depending on the size of your database)\nIf you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Regenerating chemical terms in structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = true;
        ui.regenerationType = RegenerationConstants.REGENERATION_TYPE_CT;
        return ui;
    }

    private UpdateInfo getUpdateInfoForRegeneratingMDTables() throws SQLException {
        // Step 9 is the first regeneration step; it covers tables whose molecular descriptor data
        // is marked for regeneration.
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, RegenerationConstants.REGENERATION_TYPE_MD);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and may contain obsolete Molecular Decriptors that need to be regenerated.\n" +
                "Do you want JChem to regenerate these tables ?\n(this may take some time, possibly hours, depending on the size of your database)\nIf you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Regenerating molecular descriptors";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = true;
        ui.regenerationType = RegenerationConstants.REGENERATION_TYPE_MD;
        return ui;
    }

    /**
     * Some tables do not have schema-prefixed full names.
     */
    private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix() throws SQLException {
        //if not postgres, nothing to do
        if (DatabaseOptions.getDBMSType(conh.getConnection()) != DatabaseOptions.DBMS_POSTGRESQL) {
            // Step 1 applies only to PostgreSQL. For any other DBMS it returns null without
            // reading the table names.
            return null;
        }
        ArrayList<String> tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh);
        String[] tables = intersectTables(tablesToProcess);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\nand their names in the JChemProperties table are not schema-prefixed.\n" +
                " In order for these tables to work properly with the current version of JChem, \n" +
                "the names of these tables must be prefixed with the proper schema name.\n" +
                "Do you want JChem to add the schema-prefixes now?\n" +
                "Before you select YES, please stop all other JChem applications.\n";
        ui.processingMessage = "Prefixing names of structure tables";
        ui.isOperationRequired = true;
        ui.entityList = tables;
        return ui;
    }

    //check if the property table needs update (it needs if it does not have 3 columns)
    private static boolean propertyTableUpdateNeeded(ConnectionHandler conh) throws SQLException {
        // Reads the column count of the property table to decide whether prop_value_ext still has
        // to be added by updatePropertyTable.
        String propTable = conh.getPropertyTable();
        Connection con = conh.getConnection();
        // The WHERE clause 1=2 is always false, so no rows are fetched and only the column
        // metadata is read.
        String sql = "SELECT * FROM " + propTable + " WHERE 1=2";
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean result = true;
        // Exactly three columns means no update is needed. Any other count, fewer or more, reports
        // that an update is needed.
        if (rsmd.getColumnCount() == 3) {
            result = false;
        }
        rs.close();
        stmt.close();

        return result;
    }

    //performs property table update
    private static String updatePropertyTable(ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        String propTable = conh.getPropertyTable();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);

        // The column type is the DBMS's own name for LONGVARBINARY, as reported by TypeConverter.
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        // Type 6 gets an explicit size: a reported type name X becomes X(1M).
        if (dbmsType == 6) {
            typeName = typeName + "(1M)";
        }

        String sql = "ALTER TABLE " + propTable + " ADD "
                + "prop_value_ext" + " " + typeName;
        // Types other than 5 and 6 mark the new column nullable explicitly, giving for example
        // "ALTER TABLE <propTable> ADD prop_value_ext <type> NULL".
        if (dbmsType != 6 &&
                dbmsType != 5) {
            sql += " NULL";
        }

        Statement stmt = con.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();
        // The returned text is the step's result message for the caller; failures come back as a
        // SQLException instead.
        return "Property table " + propTable + " was updated sucessfully";
    }

    //find structure tables which do not contain the given column
    private static ArrayList<String> getTablesWithColumnMissing(ConnectionHandler conh, String colName) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector<String> tables = dp.getStructureTableNames();
        ArrayList<String> oldTables = new ArrayList<String>();
        for (int x = 0; x < tables.size(); x++) {
            String tName = tables.get(x);
            boolean containsColumn = false;
            // A SQLException for one table is printed and that table is skipped. It is left out of
            // the result and so is not offered for update.
            try {
                containsColumn = TableInfo.containsColumn(conh, tName, colName);
            } catch (SQLException e) {
                System.err.println("Error for table " + tName);
                e.printStackTrace();
                continue;
            }
            if (!containsColumn) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }

    /**
     * Adds cd_hash, cd_flags and cd_timestamp to each table and fills in existing rows, then
     * replaces the _fp index with a hash index; on Oracle it also creates a _USQ sequence. All
     * statements share one Statement, and an exception stops the loop with earlier tables already
     * altered.
     */
    private static String addHashColumn(ConnectionHandler conh, String[] oldTables) throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // timeStamp is the DBMS-specific expression used both as the column DEFAULT and as the
        // value in the UPDATE that fills existing rows.
        String timeStamp = DatabaseOptions.getTimestamp(dbmsType);

        //alter sql
        Statement stmt = con.createStatement();
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);

            String typeName = tc.getLocalTypeByCode(Types.INTEGER);
            String hashDef = "cd_hash" + " " + typeName;
            
            // On PostgreSQL the NOT NULL constraints are left off here and added after the backfill
            // below, since existing rows have no values yet; type 4 gets NOT NULL without a
            // DEFAULT.
            if (dbmsType != DatabaseOptions.DBMS_POSTGRESQL) {
                if (dbmsType != 4) {
                    hashDef += " DEFAULT 0 ";
                }
                hashDef += " NOT NULL";
            }

            // cd_flags is a VARCHAR(20). As in updatePropertyTable, the explicit NULL is left off
            // for types 5 and 6.
            String flagsDef = "cd_flags" + " " + tc.getLocalTypeByCode(Types.VARCHAR) + "(20)";
            if (dbmsType != 6 &&
                    dbmsType != 5) {
                flagsDef += " NULL";
            }

            String timeStampDef = "cd_timestamp" + " " + tc.getLocalTypeByCode(Types.TIMESTAMP);
            if (dbmsType != DatabaseOptions.DBMS_POSTGRESQL) {
                // MySQL and type 4 get no DEFAULT timestamp in the column definition; for them the
                // value comes from the UPDATE that follows.
                if (dbmsType != DatabaseOptions.DBMS_MYSQL && dbmsType != 4) {
                    timeStampDef += " DEFAULT " + timeStamp;
                }
                timeStampDef += " NOT NULL";
            }

            String sql = null;
            // These types add the three columns in separate statements, with type 4 needing the
            // COLUMN keyword; the others use one combined ALTER, parenthesised except on SQL Server.
            if (dbmsType == 4 ||
                    dbmsType == 5 ||
                    dbmsType == 6 ||
                    dbmsType == DatabaseOptions.DBMS_POSTGRESQL) {
                // Example for type 4 and table T: three statements, "ALTER TABLE T ADD COLUMN
                // cd_hash ...", then the same for cd_flags and then for cd_timestamp.
                String column = (dbmsType == 4) ? "COLUMN " : "";
                sql = "ALTER TABLE " + tableName + " ADD " + column + hashDef;
                stmt.executeUpdate(sql);
                sql = "ALTER TABLE " + tableName + " ADD " + column + flagsDef;
                stmt.executeUpdate(sql);
                sql = "ALTER TABLE " + tableName + " ADD " + column + timeStampDef;
                stmt.executeUpdate(sql);
            } else {
                // Example on SQL Server: "ALTER TABLE T ADD cd_hash ..., cd_flags ...,
                // cd_timestamp ..."; the other types in this branch wrap the three definitions in
                // parentheses.
                sql = "ALTER TABLE " + tableName + " ADD ";
                if (dbmsType != DatabaseOptions.DBMS_MSSQL) {
                    sql = sql + "(";
                }
                sql = sql + hashDef + ", " + flagsDef + ", " + timeStampDef;
                if (dbmsType != DatabaseOptions.DBMS_MSSQL) {
                    sql = sql + ")";
                }
                stmt.executeUpdate(sql);
            }

            //update the new timestamp field, so it is set for the existing data
            if (dbmsType == DatabaseOptions.DBMS_MYSQL || dbmsType == 4 || dbmsType == DatabaseOptions.DBMS_POSTGRESQL || dbmsType == 5) {
                // Sets cd_timestamp on every existing row. This covers the types whose column
                // definition has no DEFAULT (MySQL, type 4, PostgreSQL), and type 5 as well.
                sql = "UPDATE " + tableName + " SET " + "cd_timestamp" + "=" + timeStamp;
                stmt.executeUpdate(sql);
            }

            //if postgres, set not null for the new columns, because it must be done in 2 steps
            if (dbmsType == DatabaseOptions.DBMS_POSTGRESQL) {
                // Existing rows get cd_hash 0 before SET NOT NULL, and their timestamps were
                // filled just above. That way both constraints can be added without failing on
                // existing rows.
                sql = "UPDATE " + tableName + " SET " + "cd_hash" + "=0";
                stmt.executeUpdate(sql);
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + "cd_hash" + " SET NOT NULL";
                stmt.executeUpdate(sql);
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + "cd_timestamp" + " SET NOT NULL";
                stmt.executeUpdate(sql);
            }

            //...and replace fp index with hash index
            //drop may cause error if someone dropped the fp index
            try {
                // SQL Server qualifies the index name with the table, and MySQL and type 4 name the table
                // with ON. A failed drop is only logged, so the hash index is still created.
                sql = "DROP INDEX ";
                if (dbmsType == DatabaseOptions.DBMS_MSSQL) {
                    sql = sql + tableName + ".";
                }
                // Example for table T: on SQL Server this builds "DROP INDEX T.T_fp", on MySQL and
                // type 4 "DROP INDEX T_fp ON T", and elsewhere "DROP INDEX T_fp".
                sql = sql + tableName + "_fp";
                if (dbmsType == DatabaseOptions.DBMS_MYSQL || dbmsType == 4) {
                    sql = sql + " ON " + tableName;
                }
                stmt.execute(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The hash index is created outside the try, so a failure here propagates even though
            // a failed drop did not.
            sql = TableInfo.createCreateIndexOnHashStatement(con, tableName);
            stmt.execute(sql);

            //create the _USQ sequence if necessary
            if (dbmsType == DatabaseOptions.DBMS_ORACLE) {
                // Oracle also gets a sequence named <table>_USQ that starts at 1. Its creation is
                // not guarded, so any error here propagates and stops the loop.
                sql = "CREATE SEQUENCE " + tableName + "_USQ\n" +
                        "INCREMENT BY 1 START WITH 1";
                stmt.execute(sql);
            }
        }

        stmt.close();
        return "New columns have been added successfully to structure tables";
    }

    /**
     * Drops cd_sortable_formula from every listed table, then calls addSortableFormulaColumn to
     * add it back with the current type and its index. An empty array returns an empty message
     * without touching the database.
     */
    private static String dropSortableFormulaColumn(ConnectionHandler conh, String[] oldTables) throws SQLException {
        String message = "";
        if (oldTables.length != 0) { // may cause error if someone dropped the column
            Connection con = conh.getConnection();

            Statement stmt = con.createStatement();
            for (int x = 0; x < oldTables.length; x++) {
                String tableName = oldTables[x];
                String sql = null;
                sql = "ALTER TABLE " + tableName + " DROP COLUMN " + "cd_sortable_formula";
                stmt.executeUpdate(sql);
            }

            stmt.close();
            // The column is added back only after every drop has succeeded; a failed drop throws
            // before any table gets the column back.
            message = addSortableFormulaColumn(conh, oldTables); // the correct columntype will be added
        }

        return message;
    }

    private static String addSortableFormulaColumn(ConnectionHandler conh, String[] oldTables) throws SQLException {
        Connection con = conh.getConnection();

        int dbmsType = DatabaseOptions.getDBMSType(con);

        //alter sql
        Statement stmt = con.createStatement();
        // VARCHAR length is 255, except 500 on Oracle.
        int sortableFormulaLength = 255;
        // Example: on Oracle the definition becomes cd_sortable_formula <varchar type>(500); on
        // every other DBMS it becomes (255).
        if (dbmsType == DatabaseOptions.DBMS_ORACLE) {
            sortableFormulaLength = 500;
        }
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);

            String fieldDef = "cd_sortable_formula" + " " + tc.getLocalTypeByCode(Types.VARCHAR) + "(" + sortableFormulaLength + ")";

            String sql = null;

            // Only type 4 uses ADD COLUMN; every other type uses plain ADD.
            String column = (dbmsType == 4) ? "COLUMN " : "";
            sql = "ALTER TABLE " + tableName + " ADD " + column + fieldDef;
            stmt.executeUpdate(sql);

            //create index
            sql = TableInfo.createCreateIndexOnSortableFormulaStatement(con, tableName);
            // Each added column gets its index immediately, using the statement TableInfo builds
            // for this connection and table.
            stmt.execute(sql);
        }

        stmt.close();
        return "Column \"" + "cd_sortable_formula" + "\" have been added successfully to structure tables";
    }

    private static String addPreCalculatedColumn(ConnectionHandler conh, String[] oldTables) throws SQLException {
        Connection con = conh.getConnection();

        int dbmsType = DatabaseOptions.getDBMSType(con);

        //alter sql
        Statement stmt = con.createStatement();
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);

            // DEFAULT 0 gives existing rows a value so that NOT NULL holds for them. Type 4 gets
            // NOT NULL without a DEFAULT.
            String fieldDef = "cd_pre_calculated" + " " + tc.getLocalTypeByCode(Types.BIT) +
                    (dbmsType == 4 ? "" : " DEFAULT 0") + " NOT NULL";

            String column = (dbmsType == 4) ? "COLUMN " : "";
            String sql = "ALTER TABLE " + tableName + " ADD " + column + fieldDef;
            stmt.executeUpdate(sql);

            //create index
            sql = TableInfo.createCreateIndexOnPreCalculatedStatement(con, tableName);
            stmt.execute(sql);
        }

        stmt.close();
        return "Column \"" + "cd_pre_calculated" + "\" have been added successfully to structure tables";
    }

    private static List<String> getTablesForWrongLogTables(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector<String> tables = dp.getStructureTableNames();
        ArrayList<String> oldTables = new ArrayList<String>();
        // A log table must hold all three of these columns. List.containsAll compares with equals,
        // so the names must match exactly, case included.
        String[] neededColumns = new String[]{"update_id", "update_info", "cache_id"};

        for (String tName : tables) {
            List<String> columns = TableInfo.getLogTableColumns(conh, tName);
            //if the log table of tName does not contain all of the neededColumns,
            //or does not exist
            if (columns == null || !columns.containsAll(Arrays.asList(neededColumns))) {
                oldTables.add(tName);
            }
        }

        return oldTables;
    }

    private static String createCacheTables(ConnectionHandler conh, String[] oldTables) throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        // A null list, which means the log tables are fine but the registration table is missing,
        // goes straight to creating the registration table.
        if (oldTables != null) {
            for (String tableName : oldTables) {
                // An existing log table is dropped before it is created again, so its old contents
                // are discarded.
                if (TableInfo.isTableExists(conh, TableInfo.getLogTableName(tableName))) {
                    DBUtil.dropTable(con, TableInfo.getLogTableName(tableName));
                }
                TableInfo.createLogTable(con, dbOptions, tableName, null);
            }
        }
        // Runs on every call, whatever the list holds.
        TableInfo.createCacheRegistrationTableWithProperty(conh);

        String propTable = conh.getPropertyTable();
        String msg = "Cache tables have been created successfully";
        try {
            Statement stmt = con.createStatement();
            // Removes stored counters and update entries from the property table; for example,
            // prop_name "table.T.updateCounter" or "update.x" matches.
            String sql = "DELETE FROM " + propTable + " WHERE " +
                    "prop_name LIKE 'table.%.updateCounter' OR " +
                    "prop_name LIKE 'update.%'";
            stmt.execute(sql);
            stmt.close();
        } catch (SQLException e) {
            // A failed delete does not fail the step; its error text is put in front of the
            // success message instead.
            msg = e.getMessage() + "\n" + msg;
        }
        return msg;
    }

    /**
     * For each listed table, applies the pre-regenerated data, then recalculates the rest in
     * REGENERATION_MODE_NOT_PRECALCULATED mode according to the recorded regeneration type. It
     * removes the temp table when recalculation succeeded, and closes pw on completion or cancel.
     */
    private static String applyPreCalculatedData(ConnectionHandler conh,
            String[] preCalculatedTables,
            ProgressWriter pw) throws SQLException {
        boolean success = true;

        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : preCalculatedTables) {
            // Checked again for each entry, so an entry whose data is not found at this point is
            // skipped silently.
            if (!pr.preRegeneratedDataExist(table)) {
                continue;
            }
            if (pw != null) {
                pw.reset();
                pw.setText("Applying precalculated data for " + table + "...\n");
            }
            // The data is applied before the type is read. This call is outside the try, so its
            // SQLException propagates unwrapped.
            pr.applyRegeneratedData(table);

            int regenType = pr.getPreRegenerationType(table);
            // When no type is recorded, only an error is printed: the temp table is kept and
            // success is unchanged.
            if (regenType == RegenerationConstants.REGENERATION_TYPE_NONE) {
                System.err.println("Regeneration type not found for table: " + table);
                continue;
            }
            try {
                // A false return from the matching recalculation clears success. A type other than
                // FULL, WITHOUT_CT or CT runs no recalculation and counts as success.
                if (regenType == RegenerationConstants.REGENERATION_TYPE_FULL && !UpdateHandler.recalculateTable(conh, table, false, null, null, null, pw, RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED)) {
                    success = false;
                } else if (regenType == RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT && !UpdateHandler.recalculateWithoutCTColumns(conh, table, false, null, null, pw, RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED)) {
                    success = false;
                } else if (regenType == RegenerationConstants.REGENERATION_TYPE_CT &&
                        !UpdateHandler.recalculateCTColumns(conh, table,
                        pr.getDbProperties().getChemTermColumns(table), pw, RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED)) {
                    success = false;
                }
                // success accumulates over the loop, so once any table has failed, no later
                // table's temp table is removed either.
                if (success) {
                    pr.removeTempTable(table);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, checked or not, is rethrown as a SQLException that carries only
                // the message; the stack trace goes to the console.
                throw new SQLException(e.getMessage());
            }
            // Cancellation is checked only after a table has finished, so the current table always
            // completes. The returned message depends on whether any failure has occurred so far.
            if (pw != null && pw.isCanceled()) {
                pw.close();
                if (success) {
                    return "Applying precalculation results cancelled";
                } else {
                    return "Applying precalculation results canceled. Please, check the console output because errors have occured during regeneration";
                }
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Precalculation results have been set successfully";
        } else {
            return "Errors have occurred during the application of precalculated results, please, check the console output for details";
        }
    }

    /**
     * Fully recalculates each listed table through UpdateHandler.recalculateTable. A false return
     * does not stop the loop; it shows up only in the final message.
     */
    private static String regenerateTables(ConnectionHandler conh, String[] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Regenerating " + tableName + "...\n");
            }
            try {
                if (!UpdateHandler.recalculateTable(conh, tableName, false, null, null, null, pw)) {
                    success = false;
                }
                // Cancellation is checked after each table, inside the try, and the writer is
                // closed before returning.
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (success) {
                        return "Regeneration cancelled";
                    } else {
                        return "Regeneration cancelled. Please, check the console output because errors have occured during regeneration";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Tables have been regenerated successfully";
        } else {
            return "Errors have occurred during regeneration, please, check the console output for details";
        }
    }

    /**
     * Same loop as regenerateTables, but it recomputes everything except the Chemical Terms
     * columns.
     */
    private static String regenerateAllButCTColumns(ConnectionHandler conh, String[] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Regenerating " + tableName + "...\n");
            }
            try {
                if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName, false, null, null, pw)) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (success) {
                        return "Regeneration cancelled";
                    } else {
                        return "Regeneration cancelled. Please, check the console output because errors have occured during regeneration";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Tables have been regenerated successfully";
        } else {
            return "Errors have occurred during regeneration, please, check the console output for details";
        }
    }

    /**
     * Recalculates only the Chemical Terms columns of each table. The columns are looked up per
     * table from a single DatabaseProperties created before the loop.
     */
    private static String regenerateCTColumns(ConnectionHandler conh, String[] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;

        DatabaseProperties dbProp = new DatabaseProperties(conh);

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Regenerating Chemical Terms of " + tableName + "...\n");
            }
            try {
                // The column list is fetched again for every table, since each structure table can
                // define its own Chemical Terms columns.
                if (!UpdateHandler.recalculateCTColumns(conh, tableName, dbProp.getChemTermColumns(tableName), pw)) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (success) {
                        return "Chemical Terms regeneration cancelled";
                    } else {
                        return "Chemical Terms regeneration cancelled. Please, check the console output because errors have occured during regeneration";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Chemical Terms columns have been regenerated successfully";
        } else {
            return "Errors have occurred during Chermical Terms regeneration, please, check the console output for details";
        }
    }

    /**
     * Recalculates the molecular descriptor data of each listed table through
     * UpdateHandler.recalculateMDTables, with the same cancel and error handling as the other
     * regeneration loops.
     */
    private static String regenerateMDTables(ConnectionHandler conh, String[] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Regenerating Molecular Descriptors of " + tableName + "...\n");
            }
            try {
                if (!UpdateHandler.recalculateMDTables(conh, tableName, pw)) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (success) {
                        return "Molecular Descriptors regeneration cancelled";
                    } else {
                        return "Molecular Descriptors regeneration cancelled. Please, check the console output because errors have occured during regeneration";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Molecular Descriptors have been regenerated successfully";
        } else {
            return "Errors have occurred during Molecular Descriptors regeneration, please, check the console output for details";
        }
    }

    /**
     * Returns with a list of all tables in the DB, where the table name does
     * not have schema prefix and a schema name can be determined.
     *
     * Note that table names containing a dot may also have missing schema-prefixes,
     * because in PostgreSQL it is possible to create a table named "fooBar.abc.123.teötjJöyt.!%"
     * However throwing away of such names may cause a few false positives, but not false negatives
     */
    private static ArrayList<String> getTablesWithMissingPgSchemaPrefix(ConnectionHandler conh) throws SQLException {
        //get a list of all the structure table names
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector<String> tables = dp.getStructureTableNames();
        ArrayList<String> tablesWithMisingPrefix = new ArrayList<String>();
        //examine the schema name of each tables one-by-one
        for (int x = 0; x < tables.size(); x++) {
            String tName = tables.get(x);
            //if table name contains a dot, it is considered as schema prefixed
            if (tName.indexOf('.') == -1) {
                // A dot-free name is listed only when getPgSchemaName resolves a schema for it; a
                // null result leaves the table out.
                String schemaName = TableInfo.getPgSchemaName(conh.getConnection(), tName);
                //if a schema name has been found, the table needs the prefix
                if (schemaName != null) {
                    tablesWithMisingPrefix.add(tName);
                }
            }
        }

        return tablesWithMisingPrefix;
    }

    private static String addPgSchemaPrefix(ConnectionHandler conh, String[] tables) throws SQLException {
        Connection con = conh.getConnection();
        // The pattern is compared with upper(prop_name), so property names match whatever case
        // they were stored in.
        String sqlSelect = "select prop_name from " + conh.getPropertyTable() + " where upper(prop_name) like ?";
        PreparedStatement psSelect = con.prepareStatement(sqlSelect);
        try {
            //the prop_name field should be updated by the new values
            String sqlUpdate = "update " + conh.getPropertyTable() + " set prop_name = ? where prop_name = ?";
            PreparedStatement psUpdate = con.prepareStatement(sqlUpdate);
            try {
                //update all the tables one-by-one
                for (int x = 0; x < tables.length; x++) {
                    String tableName = tables[x];
                    //get the schema name, since we are working on one DBMS type
                    //it has to exists
                    String schemaName = TableInfo.getPgSchemaName(con, tableName);
                    //the properties of the tables start with "table.xxxxxxx"
                    //case insensitive table names are in upper case
                    String propNamePattern = "table." + tableName + ".%";
                    // Example: table mols gives the pattern "TABLE.MOLS.%", which matches both
                    // "table.mols.version" and "TABLE.MOLS.version".
                    propNamePattern = propNamePattern.toUpperCase();
                    psSelect.setString(1, propNamePattern);
                    ResultSet rs = psSelect.executeQuery();
                    try {
                        //set all the new prop_name (old prop_name can be uppercase)
                        while (rs.next()) {
                            String oldPropName = rs.getString(1);
                            StringBuffer propName = new StringBuffer(oldPropName);
                            //only the first "." is taken into account to enable
                            //table names to contain "."
                            int firstDotPos = propName.indexOf(".");
                            //work with insert (instead of delete + insert)
                            propName.insert(firstDotPos + 1, schemaName + ".");
                            // Example: schema public and old name "table.mols.version" give
                            // "table.public.mols.version". The old name is the WHERE key, so the
                            // row is updated in place.
                            psUpdate.setString(1, propName.toString());
                            psUpdate.setString(2, oldPropName);
                            psUpdate.execute();
                        }
                    } finally {
                        rs.close();
                    }
                }
                // One commit covers all tables, so the renamed entries become visible together.
                // JDBC commit requires auto-commit to be off, and an exception earlier skips the
                // commit entirely.
                con.commit();
            } finally {
                psUpdate.close();
            }
        } finally {
            psSelect.close();
        }

        // Returned only after the commit has succeeded; any failure before that surfaces as a
        // SQLException.
        return "Schema-prefixes have been added successfully";
    }
}
