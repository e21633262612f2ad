/*
 * Manages a side table, named after a structure table plus "_PR", that holds precomputed values
 * for some of that table's columns, and three per-table database properties that track it.
 * createTempTable makes an empty copy of cd_id plus the columns RegenerationChecker picks for a
 * regeneration type, and records the table version, a not-ready status and a CRC32 of the table
 * properties. Nothing here fills the side table or sets the status to VALUE_STATUS_READY, and
 * preRegeneratedDataExist reports true only once that status is stored. applyRegeneratedData
 * copies the side table's values back into rows flagged cd_pre_calculated=1, and removeTempTable
 * drops the table and its three properties.
 */
package beldetia.jchem.db;

import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class PreRegeneration {
    private ConnectionHandler conh;
    /**
     * Shared by all methods: its dbmsType picks the SQL dialect, and it stores the preregen
     * properties under keys of the form table.<name>.<suffix>.
     */
    private DatabaseProperties dbProps;

    /**
     * Suffixes appended to "table.<jchemTableName>." to form property keys; status holds "0" after
     * createTempTable, and preRegeneratedDataExist accepts only "1" as ready.
     */
    public static final String PROP_PREREGEN_VERSION = "preregen.version";
    public static final String PROP_PREREGEN_VALIDITY = "preregen.validity";
    public static final String PROP_PREREGEN_STATUS = "preregen.status";
    public static final String VALUE_STATUS_READY = "1";
    public static final String VALUE_STATUS_NOT_READY = "0";

    // Properties (in lower case) excluded from the table properties
    // before the calculation of the hash value below
    public static final String[] EXCLUDED_TABLE_PROPS_FOR_INVALIDATION = {
        PROP_PREREGEN_VALIDITY, PROP_PREREGEN_STATUS, "absolutestereo"
    };

    /**
     * DatabaseProperties is built here, so any SQLException from creating it propagates out of
     * this constructor.
     */
    public PreRegeneration(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
        dbProps = new DatabaseProperties(conh);
    }

    /**
     * Only these four DBMS types have SQL branches in applyRegeneratedData and createTempTable;
     * any other type is refused here before any SQL runs.
     */
    private void checkDB() throws SQLException {
        if (dbProps.dbmsType != DatabaseOptions.DBMS_ORACLE &&
                dbProps.dbmsType != DatabaseOptions.DBMS_MYSQL &&
                dbProps.dbmsType != DatabaseOptions.DBMS_MSSQL &&
                dbProps.dbmsType != DatabaseOptions.DBMS_POSTGRESQL) {
            throw new SQLException("Operation is not supported for this database");
        }
    }

    /**
     * Joins key*value* for every property whose lower-cased key is not excluded, then returns the
     * CRC32 of those bytes as a decimal string. Example: {a=1, preregen.status=0} gives the input
     * "a*1*" because status is excluded. Keys are compared lower-cased, so absoluteStereo is
     * skipped too. The input follows the map's iteration order, so two hashes of the same
     * properties match only if getTableProperties returns the keys in the same order.
     */
    private String createHashFromTableProperties(Map<String, String> tableProperties) {
        String hashInput = "";
        for (String key : tableProperties.keySet()) {
            if (!Arrays.asList(EXCLUDED_TABLE_PROPS_FOR_INVALIDATION)
                    .contains(key.toLowerCase())) {
                hashInput += key + "*" + tableProperties.get(key) + "*";
            }
        }

        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(hashInput.getBytes());
        return Long.toString(crc.getValue());
    }

    /**
     * The side table is created and keyed first; only then are the version and the not-ready
     * status written, and the validity hash is read last, after those writes. If either SQL
     * statement throws, no property is written.
     */
    public void createTempTable(String jchemTableName, int regenerationType) throws SQLException {
        checkDB();
        String tempTableName = getTempTableName(jchemTableName);
        List<String> regenColumns = RegenerationChecker.getColumnsToRegenerate(conh, jchemTableName, regenerationType);
        // cd_id always comes first; with an empty column list the copy holds cd_id alone, which
        // getPreRegenerationType later reports as REGENERATION_TYPE_NONE.
        StringBuffer columns = new StringBuffer("cd_id");
        if (regenColumns.isEmpty() == false) {
            for (String column : regenColumns) {
                columns.append(",").append(column);
            }
        }
        // WHERE 1=2 matches no row, so only the column definitions are copied. Example: table mols
        // with columns cd_formula and logp gives CREATE TABLE mols_PR AS SELECT
        // cd_id,cd_formula,logp FROM mols WHERE 1=2.
        String sql = "CREATE TABLE " + tempTableName + " AS SELECT " + columns.toString() +
                " FROM " + jchemTableName + " WHERE 1=2";
        // SQL Server has no CREATE TABLE ... AS SELECT here, so it uses SELECT ... INTO for the
        // same empty copy.
        if (dbProps.dbmsType == DatabaseOptions.DBMS_MSSQL) {
            sql = "SELECT " + columns.toString() + " INTO " + tempTableName +
                    " FROM " + jchemTableName + " WHERE 1=2";
        }
        Statement stmt = conh.getConnection().createStatement();
        stmt.execute(sql);
        // The primary key keeps one precomputed row per cd_id, so each target row in
        // applyRegeneratedData joins to at most one source row.
        sql = "ALTER TABLE " + tempTableName + " ADD PRIMARY KEY (" + "cd_id" + ")";
        stmt.execute(sql);
        stmt.close();

        String prefix = "table." + jchemTableName + ".";
        dbProps.setProperty(prefix + PROP_PREREGEN_VERSION, "" + VersionInfo.JCHEM_TABLE_VERSION);
        dbProps.setProperty(prefix + PROP_PREREGEN_STATUS, VALUE_STATUS_NOT_READY);

        Map<String, String> tableProperties = dbProps.getTableProperties(jchemTableName);
        dbProps.setProperty(prefix + PROP_PREREGEN_VALIDITY, createHashFromTableProperties(tableProperties));
    }

    /**
     * The finally block deletes the three properties even when the drop fails, so the bookkeeping
     * is cleared while the drop's exception still propagates.
     */
    public void removeTempTable(String jchemTableName) throws SQLException {
        checkDB();
        String prefix = "table." + jchemTableName + ".";
        try {
            DBUtil.dropTable(conh.getConnection(), getTempTableName(jchemTableName));
        } finally {
            dbProps.deleteProperty(prefix + PROP_PREREGEN_VALIDITY);
            dbProps.deleteProperty(prefix + PROP_PREREGEN_STATUS);
            dbProps.deleteProperty(prefix + PROP_PREREGEN_VERSION);
        }
    }

    /**
     * Reads the side table's column names from an empty query's metadata, lower-cased and without
     * cd_id, so callers follow the table as it was actually created rather than asking
     * RegenerationChecker again.
     */
    private List<String> getRegeneratedColumns(String tempTableName) throws SQLException {
        List<String> regenColumns = new ArrayList<String>();
        Statement stmt = conh.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + tempTableName + " WHERE 1=2");
        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String columnName = rsmd.getColumnName(i).toLowerCase();
            if (!columnName.equals("cd_id")) {
                regenColumns.add(columnName);
            }
        }
        rs.close();
        stmt.close();
        return regenColumns;
    }

    /**
     * Builds one dialect-specific UPDATE or MERGE that copies every non-cd_id column of the side
     * table into rows with a matching cd_id and cd_pre_calculated equal to 1; rows with any other
     * flag keep their values. With no such columns nothing runs. Status, version and validity are
     * not checked here; preRegeneratedDataExist performs those checks.
     */
    public void applyRegeneratedData(String jchemTableName) throws SQLException {
        checkDB();
        String tempTableName = getTempTableName(jchemTableName);
        StringBuffer sql;
        List<String> regenColumns = getRegeneratedColumns(tempTableName);
        if (regenColumns.isEmpty() == false) {
            sql = new StringBuffer();
            // first suppresses the comma before the first assignment; columns a and b give
            // t.a=s.a,t.b=s.b.
            boolean first = true;
            // MySQL uses the multi-table "UPDATE t, s SET ... WHERE" form.
            if (dbProps.dbmsType == DatabaseOptions.DBMS_MYSQL) {
                sql.append("UPDATE ").append(jchemTableName).append(" AS t,")
                        .append(tempTableName).append(" AS s SET ");
                for (String column : regenColumns) {
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("t.").append(column).append("=s.").append(column);
                }
                // The cd_pre_calculated=1 condition limits the update to rows flagged as
                // precalculated.
                sql.append(" WHERE ").append("t.").append("cd_id")
                        .append("=").append("s.").append("cd_id")
                        .append(" AND t.").append("cd_pre_calculated")
                        .append("=1");
            } else if (dbProps.dbmsType == DatabaseOptions.DBMS_ORACLE) {
                // For Oracle the cd_pre_calculated filter sits inside the ON clause, so
                // unflagged rows count as unmatched and are not updated.
                sql.append("MERGE INTO ").append(jchemTableName)
                        .append(" t USING ").append(tempTableName).append(" s")
                        .append(" ON (s.").append("cd_id").append("=t.")
                        .append("cd_id").append(" AND t.")
                        .append("cd_pre_calculated").append("=1")
                        .append(") WHEN MATCHED THEN UPDATE SET ");
                for (String column : regenColumns) {
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("t.").append(column).append("=s.").append(column);
                }
            } else if (dbProps.dbmsType == DatabaseOptions.DBMS_MSSQL) {
                // SQL Server updates through the alias t, which is declared later in the FROM ...
                // JOIN clause.
                sql.append("UPDATE t SET ");
                for (String column : regenColumns) {
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("t.").append(column).append("=s.").append(column);
                }
                sql.append(" FROM ").append(tempTableName).append(" s JOIN ")
                        .append(jchemTableName).append(" t ON t.")
                        .append("cd_id").append("=s.")
                        .append("cd_id").append(" AND t.")
                        .append("cd_pre_calculated")
                        .append("=1");
            } else if (dbProps.dbmsType == DatabaseOptions.DBMS_POSTGRESQL) {
                // For PostgreSQL the SET targets take no "t." prefix, unlike the other branches.
                sql.append("UPDATE ").append(jchemTableName).append(" AS t SET ");
                for (String column : regenColumns) {
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append(column).append("=s.").append(column);
                }
                sql.append(" FROM ").append(tempTableName).append(" AS s WHERE ")
                        .append("t.").append("cd_id").append("=s.")
                        .append("cd_id").append(" AND t.")
                        .append("cd_pre_calculated").append("=1");
            }
            Statement stmt = conh.getConnection().createStatement();
            stmt.executeUpdate(sql.toString());
            stmt.close();

        }
    }

    /**
     * Static, so the name is derived without a connection; example: mols gives mols_PR.
     */
    public static String getTempTableName(String jchemTableName) {
        return jchemTableName + "_PR";
    }

    /**
     * A missing validity property counts as invalid; otherwise the stored hash must equal one
     * recomputed from the current properties, so any change to a non-excluded property makes the
     * precomputed data invalid.
     */
    public boolean isValid(String jchemTableName) throws SQLException {
        String validity = dbProps
                .getProperty("table." + jchemTableName + "." +
                        PROP_PREREGEN_VALIDITY);
        Map<String, String> tableProperties = dbProps.getTableProperties(jchemTableName);
        return (validity != null &&
                validity.equals(createHashFromTableProperties(tableProperties)));
    }

    /**
     * Returns null when no status is stored, for example before createTempTable or after
     * removeTempTable.
     */
    public String getStatus(String jchemTableName) throws SQLException {
        return dbProps
                .getProperty("table." + jchemTableName + "." +
                        PROP_PREREGEN_STATUS);
    }

    public String getVersion(String jchemTableName) throws SQLException {
        return dbProps
                .getProperty("table." + jchemTableName + "." +
                        PROP_PREREGEN_VERSION);
    }

    /**
     * Columns whose names start with cd_ count as cd columns, all others as CT columns. Example:
     * cd_formula with logp gives FULL, logp alone gives CT, cd_formula alone gives WITHOUT_CT, and
     * a table with only cd_id gives NONE.
     */
    public int getPreRegenerationType(String jchemTableName) throws SQLException {
        checkDB();
        String tempTableName = getTempTableName(jchemTableName);
        List<String> regenColumns = getRegeneratedColumns(tempTableName);
        if (regenColumns.isEmpty()) {
            return RegenerationConstants.REGENERATION_TYPE_NONE;
        }
        boolean ctColumnFound = false;
        boolean cdColumnFound = false;
        for (String column : regenColumns) {
            if (column.startsWith("cd_")) {
                cdColumnFound = true;
            } else {
                ctColumnFound = true;
            }
            // Once both kinds have been seen, further columns cannot change the result.
            if (cdColumnFound && ctColumnFound) {
                break;
            }
        }
        if (ctColumnFound) {
            if (cdColumnFound) {
                return RegenerationConstants.REGENERATION_TYPE_FULL;
            } else {
                return RegenerationConstants.REGENERATION_TYPE_CT;
            }
        }
        if (cdColumnFound) {
            return RegenerationConstants.REGENERATION_TYPE_WITHOUT_CT;
        }
        return RegenerationConstants.REGENERATION_TYPE_NONE;
    }

    public DatabaseProperties getDbProperties() {
        return dbProps;
    }

    /**
     * The checks run in order: version present, hash valid, status ready, side table queryable,
     * and version equal to the current JChem table version. The first failure returns false,
     * printing a message for every check except the missing version.
     */
    public boolean preRegeneratedDataExist(String jchemTableName) throws SQLException {
        String preRegenVersion = getVersion(jchemTableName);
        if (preRegenVersion == null) {
            return false; //precalculation has not been turned on yet
        }
        // table property changes can make the pre-calculated datas invalid
        if (!isValid(jchemTableName)) {
            System.out.println("Precalculated data are invalid: " + jchemTableName);
            return false;
        }
        // pre-calculated data are only usable when precalculation has been finished
        String status = getStatus(jchemTableName);
        if (status == null || !status.equals(VALUE_STATUS_READY)) {
            System.out.println("Precalculation has not finished: " + jchemTableName);
            return false;
        }
        // The probe query only has to fail when the side table is absent; any SQLException from it
        // is taken as absence.
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.execute("SELECT * FROM " + getTempTableName(jchemTableName) + " WHERE 1=2");
        } catch (SQLException e) {
            System.out
                    .println("Temporary table of precalculated data does not exist: " + jchemTableName);
            return false;
        } finally {
            stmt.close();
        }
        //data have been pre-calculated with another version of JChem
        if (!preRegenVersion.equals("" + VersionInfo.JCHEM_TABLE_VERSION)) {
            System.out.println("Precalculated data have been generated with another version of JChem: "
                    + jchemTableName);
            return false;
        }
        return true;
    }

}
