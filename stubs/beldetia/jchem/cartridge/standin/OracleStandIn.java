/*
 * Stand-in for the Oracle database server that hosts the cartridge. Oracle cannot run on
 * these machines; an H2 database in Oracle compatibility mode (com.h2database:h2) takes its
 * place. This class prepares such a database the way the cartridge code expects to find
 * Oracle: the data dictionary views the code reads (all_tab_columns, all_constraints,
 * all_sequences as views over H2's INFORMATION_SCHEMA; user_indexes, all_indexes,
 * all_ind_partitions and all_source as plain tables, since H2 has no domain indexes,
 * partitions or PL/SQL) and the cartridge owner's master property table, which the
 * cartridge's installer scripts (run by sqlplus) would create. Oracle's ROWID type is a
 * domain over VARCHAR2; H2 has no ROWID pseudo-column, so a base table the cartridge indexes
 * on the stand-in carries its row address as an ordinary column named ROWID (e.g.
 * {@code ROWID VARCHAR2(64) DEFAULT CAST(RANDOM_UUID() AS VARCHAR2(64)) NOT NULL}).
 */
package beldetia.jchem.cartridge.standin;

import beldetia.jchem.cartridge.JcMetaDataFunctions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Prepares an H2 (Oracle mode) database as the cartridge's database stand-in.
 * {@code main(url [user [password]])} prepares the database at the JDBC URL.
 */
public final class OracleStandIn {

    /**
     * user_indexes, all_indexes, all_ind_partitions and all_source are created empty and this
     * class never fills them. In Oracle they are dictionary views that list the existing indexes,
     * partitions and stored source, so here they hold only rows a test inserts itself.
     */
    private static final String[] DDL = {
        // Oracle's ROWID column type (index tables keep the base table row in a ROWID column)
        "CREATE DOMAIN IF NOT EXISTS ROWID AS VARCHAR2(64)",
        "CREATE TABLE IF NOT EXISTS " + JcMetaDataFunctions.MASTER_PROPERTY_TABLE
            + " (prop_name VARCHAR2(200) PRIMARY KEY, prop_value VARCHAR2(4000))",
        // column types under Oracle's names, with precision, scale and default as Oracle keeps them
        "CREATE OR REPLACE VIEW all_tab_columns AS SELECT table_schema AS owner, table_name,"
            + " column_name, CASE WHEN domain_name = 'ROWID' THEN 'ROWID'"
            + " WHEN data_type = 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN data_type = 'CHARACTER' THEN 'CHAR'"
            + " WHEN data_type = 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN data_type = 'CHARACTER LARGE OBJECT' THEN 'CLOB'"
            + " WHEN data_type IN ('NUMERIC', 'DECFLOAT', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 'NUMBER'"
            + " WHEN data_type = 'TIMESTAMP' AND datetime_precision = 0 THEN 'DATE'"
            + " ELSE data_type END AS data_type,"
            + " character_maximum_length AS data_length,"
            + " CASE WHEN data_type = 'NUMERIC' THEN numeric_precision END AS data_precision,"
            + " CASE WHEN data_type = 'NUMERIC' THEN numeric_scale END AS data_scale,"
            + " column_default AS data_default,"
            + " ordinal_position AS column_id FROM information_schema.columns",
        "CREATE OR REPLACE VIEW all_constraints AS SELECT tc.constraint_schema AS owner,"
            + " tc.constraint_name, CASE tc.constraint_type WHEN 'PRIMARY KEY' THEN 'P'"
            + " WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END AS constraint_type,"
            + " tc.table_name, rc.unique_constraint_schema AS r_owner,"
            + " rc.unique_constraint_name AS r_constraint_name"
            + " FROM information_schema.table_constraints tc"
            + " LEFT JOIN information_schema.referential_constraints rc"
            + " ON rc.constraint_schema = tc.constraint_schema AND rc.constraint_name = tc.constraint_name",
        "CREATE OR REPLACE VIEW all_sequences AS SELECT sequence_schema AS sequence_owner,"
            + " sequence_name FROM information_schema.sequences",
        "CREATE TABLE IF NOT EXISTS user_indexes (index_name VARCHAR2(128), table_owner VARCHAR2(128),"
            + " table_name VARCHAR2(128), index_type VARCHAR2(27), ityp_owner VARCHAR2(128),"
            + " ityp_name VARCHAR2(128), parameters VARCHAR2(1000), status VARCHAR2(8),"
            + " domidx_status VARCHAR2(12), domidx_opstatus VARCHAR2(6))",
        "CREATE TABLE IF NOT EXISTS all_indexes (owner VARCHAR2(128), index_name VARCHAR2(128),"
            + " table_owner VARCHAR2(128), table_name VARCHAR2(128), index_type VARCHAR2(27),"
            + " ityp_owner VARCHAR2(128), ityp_name VARCHAR2(128), parameters VARCHAR2(1000),"
            + " partitioned VARCHAR2(3))",
        "CREATE TABLE IF NOT EXISTS all_ind_partitions (index_owner VARCHAR2(128),"
            + " index_name VARCHAR2(128), partition_name VARCHAR2(128), parameters VARCHAR2(1000))",
        "CREATE TABLE IF NOT EXISTS all_source (owner VARCHAR2(128), name VARCHAR2(128),"
            + " type VARCHAR2(12), line NUMBER, text VARCHAR2(4000))",
    };

    private OracleStandIn() {
    }

    /**
     * Creates the dictionary views and tables and the master property table (existing
     * tables are kept).
     */
    public static void prepare(Connection con) throws SQLException {
        Statement st = con.createStatement();
        try {
            for (String sql : DDL) {
                st.execute(sql);
            }
        } finally {
            st.close();
        }
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    public static void main(String[] args) throws SQLException {
        if (args.length < 1) {
            System.err.println("Usage: OracleStandIn jdbc-url [user [password]]");
            System.exit(2);
        }
        Connection con = DriverManager.getConnection(args[0], args.length > 1 ? args[1] : "",
            args.length > 2 ? args[2] : "");
        try {
            prepare(con);
            System.out.println("Prepared " + args[0]);
        } finally {
            con.close();
        }
    }
}
