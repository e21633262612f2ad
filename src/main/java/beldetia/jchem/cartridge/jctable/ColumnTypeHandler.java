package beldetia.jchem.cartridge.jctable;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Gets & sets the values of index table columns.<br> 
 * Caches the JDBC column metadata of the index table columns.
 * Contains one cache for each index table.
 * Cached value is JDBC <code>java.sql.Types</code> integer datatype of the column.
 */
public class ColumnTypeHandler {
    private static JCartLogger logger = JCartLogger.getLogger(ColumnTypeHandler.class);
    /**
     * Index table name.
     */
    private String tableName;
    private String jchemPropTableName;
    /**
     * Passed on when reading the "validityTimestamp" JChem property of the index.
     */
    private boolean jchemTable;
    /**
     * The "validityTimestamp" property value the cached column types were loaded under. Null until
     * the first check.
     */
    private String tableValidity;
    /**
     * key: column name
     * value: JDBC column data type from table <code>java.sql.Types</code>, <code>java.lang.Integer</code>
     */
    private Map colTypes = new HashMap();
    /**
     * key: index table name, value: {@link ColumnTypeHandler ColumnTypeHandler}.
     */
    private static Hashtable colTypeCache = new Hashtable();

    private ColumnTypeHandler(String tableName, String jcptName, boolean jchemTable) {
        this.tableName = tableName;
        this.jchemPropTableName = jcptName;
        this.jchemTable = jchemTable;
    }

    /**
     * Compares the index's current "validityTimestamp" property with the one the cache was loaded
     * under. If they differ, the cached column types are dropped so they get reloaded. This check
     * runs on every lookup.
     */
    private void checkCacheValidity(DbSession dbSession) throws Exception {
        String currTableValidity = (new JcMetaDataFunctions(dbSession)).getJChemPropertyForIndex(jchemPropTableName, tableName, jchemTable, "validityTimestamp");
        if (logger.isDebugEnabled())
            logger.debug("checkCacheValidity: tableValidity=" + tableValidity + ", currTableValidity=" + currTableValidity);

        if (tableValidity == null || !tableValidity.equals(currTableValidity)) {
            colTypes.clear();
            if (logger.isDebugEnabled())
                logger.debug("colTypes cleared");
            tableValidity = currTableValidity;
        }
    }

    /**
     * Validates the cache and loads it if necessary, gets the column's datatype from the cache.
     * @param dbSession
     * @param colName column name
     */
    private int getColumnType(DbSession dbSession, String colName) throws Exception {
        checkCacheValidity(dbSession);

        // An empty map triggers a reload. A table with no columns would therefore be queried again
        // on every call.
        if (colTypes.size() == 0) {
            ResultSet rs = null;
            // The condition 1 = 2 returns no rows; the query is run only to obtain column
            // metadata.
            String sql = "SELECT * FROM " + tableName + " WHERE 1 = 2";
            if (logger.isDebugEnabled())
                logger.debug("getColumnType: Executing \"" + sql + "\"...");

            Statement stmt = dbSession.getConnection().createStatement();
            try {
                rs = stmt.executeQuery(sql);
                ResultSetMetaData rsMetaData = rs.getMetaData();
                int colCount = rsMetaData.getColumnCount();
                // JDBC column indexes start at 1, hence ix + 1.
                for (int ix = 0; ix < colCount; ix++) {
                    String name = rsMetaData.getColumnName(ix + 1);
                    Integer type = new Integer(rsMetaData.getColumnType(ix + 1));
                    colTypes.put(name, type);

                    if(logger.isDebugEnabled())
                        logger.debug("column '" + name + "' of type " + type);
                }
            } finally {
                stmt.close();
            }
        }

        // The name is upper-cased before lookup, matching how the database reports unquoted column
        // names. Mixed-case column names are not found and raise IllegalArgumentException.
        Integer colType = (Integer)colTypes.get(colName.toUpperCase());
        if (colType == null)
            throw new IllegalArgumentException("Column " + colName + " has no type info.");
        return colType.intValue();
    }

    public synchronized String getJchemPropTableName() {
        return jchemPropTableName;
    }

    /**
     * Binds stringValue to parameter paramIdx of ps, converted to the JDBC type of the column. A
     * null value is bound as SQL NULL of that type. Number parsing failures propagate as
     * NumberFormatException, e.g. "abc" for an INTEGER column.
     */
    public void setValue(DbSession dbSession, String colName, String stringValue,
                         PreparedStatement ps, int paramIdx) throws Exception {
        if (logger.isDebugEnabled())
            logger.debug("setValue: colName=" + colName + ", stringValue=" + stringValue);
        /*
        Runs "SELECT * FROM " + tableName + " WHERE 1 = 2"
        if the cached column types are empty or have been invalidated.
        */
        int targetType = getColumnType(dbSession, colName);
        if (stringValue == null) {
            ps.setNull(paramIdx, targetType);
            return;
        }
        String oraDataType = null;
        switch (targetType) {
        case Types.BIT:
            // Any value other than "true" (ignoring case) is bound as false.
            ps.setBoolean(paramIdx, stringValue != null && stringValue.equalsIgnoreCase("true"));
            return;
        case Types.TINYINT:
            ps.setByte(paramIdx, Byte.parseByte(stringValue));
            return;
        case Types.BIGINT:
            ps.setLong(paramIdx, Long.parseLong(stringValue));
            return;
        // Binary, date, CLOB and BLOB columns only record a type name here. They then reach the
        // exception after the switch.
        case Types.LONGVARBINARY:
            oraDataType = "LONGRAW";
            break;
        case Types.VARBINARY:
        case Types.BINARY:
            oraDataType = "RAW";
            break;
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            ps.setString(paramIdx, stringValue);
            return;
        case Types.DECIMAL:
        case Types.NUMERIC:
            ps.setBigDecimal(paramIdx, new BigDecimal(stringValue));
            return;
            
        case Types.INTEGER:
            ps.setInt(paramIdx, Integer.parseInt(stringValue));
            return;
        case Types.SMALLINT:
            ps.setShort(paramIdx, Short.parseShort(stringValue));
            return;
        case Types.FLOAT:
        case Types.DOUBLE:
            ps.setDouble(paramIdx, Double.parseDouble(stringValue));
            return;
        case Types.REAL:
            ps.setFloat(paramIdx, Float.parseFloat(stringValue));
            return;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            oraDataType = "DATE";
            break;
        case Types.CLOB:
            oraDataType = "CLOB";
            break;
        case Types.BLOB:
            oraDataType = "BLOB";
            break;
        default:
            throw new IllegalArgumentException("Obscure, unsupported JDBC type for user defined column (" + colName + "): " + targetType);
        }
        throw new Exception("Unsupported type for user defined column (" + colName + "): " + oraDataType);
    }

    /**
     * Reads column paramIdx of rs as a string according to the column's JDBC type. A SQL NULL
     * comes back as null.
     */
    private String getValue(DbSession dbSession, String colName, ResultSet rs, int paramIdx) throws Exception {
        /*
        Runs "SELECT * FROM " + tableName + " WHERE 1 = 2"
        if the cached column types are empty or have been invalidated.
        */
        int targetType = getColumnType(dbSession, colName);
        String oraDataType = null;
        switch (targetType) {
        case Types.BIT:
            return nullIfWasNull(rs, String.valueOf(rs.getBoolean(paramIdx)));
        case Types.TINYINT:
            return nullIfWasNull(rs, String.valueOf(rs.getByte(paramIdx)));
        case Types.BIGINT:
            return nullIfWasNull(rs, String.valueOf(rs.getLong(paramIdx)));
        // These types fall through to the exception after the switch.
        case Types.LONGVARBINARY:
            oraDataType = "LONGRAW";
            break;
        case Types.VARBINARY:
        case Types.BINARY:
            oraDataType = "RAW";
            break;
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            return rs.getString(paramIdx);
        case Types.DECIMAL:
        case Types.NUMERIC:
            BigDecimal v = rs.getBigDecimal(paramIdx);
            return v == null ? null : String.valueOf(v);
        case Types.INTEGER:
            return nullIfWasNull(rs, String.valueOf(rs.getInt(paramIdx)));
        case Types.SMALLINT:
            return nullIfWasNull(rs, String.valueOf(rs.getShort(paramIdx)));
        case Types.FLOAT:
        case Types.DOUBLE:
            return nullIfWasNull(rs, String.valueOf(rs.getDouble(paramIdx)));
        case Types.REAL:
            return nullIfWasNull(rs, String.valueOf(rs.getFloat(paramIdx)));
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            oraDataType = "DATE";
            break;
        case Types.CLOB:
            oraDataType = "CLOB";
            break;
        case Types.BLOB:
            oraDataType = "BLOB";
            break;
        default:
            throw new IllegalArgumentException("Obscure, unsupported JDBC type for user defined column (" + colName + "): " + targetType);
        }
        throw new Exception("Unsupported type for user defined column (" + colName + "): " + oraDataType);
    }


    /**
     * Returns null if the column last read from rs was SQL NULL, otherwise value.
     */
    private static String nullIfWasNull(ResultSet rs, String value) throws Exception {
        return rs.wasNull() ? null : value;
    }

    /**
     * Returns the handler cached for the index table, creating one if absent. A different property
     * table name replaces the cached handler, which discards its column types. A different
     * jchemTable flag alone does not.
     */
    private static ColumnTypeHandler getColumnTypeHandler(DbSession dbSession, String idxTableQName, String jcptName, boolean jchemTable) {
        ColumnTypeHandler userDefColCache = (ColumnTypeHandler)colTypeCache.get(idxTableQName);
        if (userDefColCache == null) {
            //New cache of metadata info of the columns for this index table
            userDefColCache = new ColumnTypeHandler(idxTableQName, jcptName, jchemTable);
            colTypeCache.put(idxTableQName, userDefColCache);
        } else {
            /*
            The cache for the given index table exists, but the name of the
            JChem property table differs: a new handler replaces the cached one.
            */
            String cachedJcpTabName = userDefColCache.getJchemPropTableName();
            if (!cachedJcpTabName.equals(jcptName)) {
                userDefColCache = new ColumnTypeHandler(idxTableQName, jcptName, jchemTable);
                colTypeCache.put(idxTableQName, userDefColCache);
            }
        }
        return userDefColCache;
    }

    /**
     * @param dbSession dbSession
     * @param idxTableQName index table name
     * @param jcptName table name of the JChem properties, might have the user schema prefix.
     * @param jchemTable passed on when reading the JChem properties of the index
     * @param colName column name
     * @param stringValue target value
     * @param ps PreparedStatement
     * @param paramIdx parameter index
     */
    public static void setValue(DbSession dbSession, String idxTableQName, String jcptName, boolean jchemTable, String colName,
                                String stringValue, PreparedStatement ps, int paramIdx) throws Exception {
        getColumnTypeHandler(dbSession, idxTableQName, jcptName, jchemTable).setValue(dbSession, colName, stringValue, ps, paramIdx);
    }

    /**
     * @param dbSession dbSession
     * @param idxTableQName index table name
     * @param jcptName table name of the JChem properties, might have the user schema prefix.
     * @param jchemTable passed on when reading the JChem properties of the index
     * @param colName column name
     */
    public static String getValue(DbSession dbSession, String idxTableQName, String jcptName, boolean jchemTable, String colName, ResultSet rs, int paramIdx) throws Exception {
        return getColumnTypeHandler(dbSession, idxTableQName, jcptName, jchemTable).getValue(dbSession, colName, rs, paramIdx);
    }
}
