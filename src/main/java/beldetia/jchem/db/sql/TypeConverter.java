package beldetia.jchem.db.sql;

import beldetia.jchem.db.DatabaseOptions;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the name under which a database knows a {@link Types} code, for
 * column definitions. The kinds of database with their own SQL in the
 * structure table layer have fixed names; for the others the driver's type
 * list is asked.
 */
public class TypeConverter {

    /**
     * Filled only in the constructor, either with the fixed names or from the driver's list; it is
     * read-only afterwards.
     */
    private final Map<Integer, String> localTypes = new HashMap<Integer, String>();

    /**
     * @param con a connection to the database
     * @throws SQLException if the database cannot be asked
     */
    public TypeConverter(Connection con) throws SQLException {
        int dbmsType = DatabaseOptions.getDBMSType(con);
        switch (dbmsType) {
        case DatabaseOptions.DBMS_ORACLE:
            // Precision 10 holds every int, e.g. 2147483647 has 10 digits; 19 digits likewise hold
            // every long, e.g. 9223372036854775807.
            put(Types.INTEGER, "NUMBER(10,0)");
            put(Types.BIGINT, "NUMBER(19,0)");
            // NUMBER(1,0) stores the bit as the number 0 or 1.
            put(Types.BIT, "NUMBER(1,0)");
            put(Types.DOUBLE, "FLOAT");
            put(Types.VARCHAR, "VARCHAR2");
            // A DATE here keeps the time of day too, to whole seconds.
            put(Types.TIMESTAMP, "DATE");
            // Both codes of each pair share one name, so either code gives the same column type.
            put(Types.LONGVARBINARY, "BLOB");
            put(Types.BLOB, "BLOB");
            put(Types.LONGVARCHAR, "CLOB");
            put(Types.CLOB, "CLOB");
            break;
        case DatabaseOptions.DBMS_MSSQL:
            put(Types.INTEGER, "INT");
            put(Types.BIGINT, "BIGINT");
            put(Types.BIT, "BIT");
            put(Types.DOUBLE, "FLOAT");
            put(Types.VARCHAR, "VARCHAR");
            // TIMESTAMP is a row version on this database
            put(Types.TIMESTAMP, "DATETIME");
            put(Types.LONGVARBINARY, "IMAGE");
            put(Types.BLOB, "IMAGE");
            put(Types.LONGVARCHAR, "TEXT");
            put(Types.CLOB, "TEXT");
            break;
        case DatabaseOptions.DBMS_MYSQL:
            put(Types.INTEGER, "INT");
            put(Types.BIGINT, "BIGINT");
            put(Types.BIT, "TINYINT");
            put(Types.DOUBLE, "DOUBLE");
            put(Types.VARCHAR, "VARCHAR");
            put(Types.TIMESTAMP, "TIMESTAMP");
            put(Types.LONGVARBINARY, "LONGBLOB");
            put(Types.BLOB, "LONGBLOB");
            put(Types.LONGVARCHAR, "LONGTEXT");
            put(Types.CLOB, "LONGTEXT");
            break;
        case DatabaseOptions.DBMS_POSTGRESQL:
            put(Types.INTEGER, "INTEGER");
            put(Types.BIGINT, "BIGINT");
            // a number, so that "DEFAULT 0" and comparisons with 0/1 work
            put(Types.BIT, "SMALLINT");
            put(Types.DOUBLE, "DOUBLE PRECISION");
            put(Types.VARCHAR, "VARCHAR");
            put(Types.TIMESTAMP, "TIMESTAMP");
            put(Types.LONGVARBINARY, "BYTEA");
            put(Types.BLOB, "BYTEA");
            put(Types.LONGVARCHAR, "TEXT");
            put(Types.CLOB, "TEXT");
            break;
        default:
            // Only databases without a case here read the driver's list; codes the driver does not
            // list fall back in getLocalTypeByCode.
            readTypeInfo(con.getMetaData());
        }
    }

    private void put(int sqlType, String name) {
        localTypes.put(sqlType, name);
    }

    /** The first name the driver lists for each code. */
    private void readTypeInfo(DatabaseMetaData md) throws SQLException {
        try (ResultSet rs = md.getTypeInfo()) {
            while (rs.next()) {
                int code = rs.getInt("DATA_TYPE");
                // getTypeInfo orders rows by DATA_TYPE and then by how closely each type matches,
                // so keeping the first name keeps the closest one.
                if (!localTypes.containsKey(code)) {
                    localTypes.put(code, rs.getString("TYPE_NAME"));
                }
            }
        }
    }

    /**
     * @param sqlType a {@link Types} code
     * @return the database's name of that type; the JDBC name of the code
     *         when the database lists none
     */
    public String getLocalTypeByCode(int sqlType) {
        String name = localTypes.get(sqlType);
        if (name != null) {
            return name;
        }
        // A code missing from the map gets its JDBC name, e.g. Types.NUMERIC gives "NUMERIC"; a
        // code JDBCType does not know makes valueOf throw, and VARCHAR is used.
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return "VARCHAR";
        }
    }
}
