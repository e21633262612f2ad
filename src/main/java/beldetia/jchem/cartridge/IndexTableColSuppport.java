package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The columns of a cartridge index table between its keys ({@code cd_id}, {@code rid}) and
 * its fingerprint columns ({@code cd_fp1..n}): the precalculated values of a structure, named
 * as in a JChem structure table. The first one is the internal structure column.
 */
public final class IndexTableColSuppport {

    /**
     * One column: its name and Oracle type; {@link #toString()} gives its DDL.
     */
    public static class ColumnDescriptor {
        public final String colName;
        public final String colType;

        public ColumnDescriptor(String colName, String colType) {
            this.colName = colName;
            this.colType = colType;
        }

        @Override
        public String toString() {
            return colName + " " + colType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ColumnDescriptor)) {
                return false;
            }
            ColumnDescriptor c = (ColumnDescriptor) o;
            // Equality ignores case in both name and type. hashCode lower-cases both, so it stays
            // consistent with equals.
            return colName.equalsIgnoreCase(c.colName) && colType.equalsIgnoreCase(c.colType);
        }

        @Override
        public int hashCode() {
            return colName.toLowerCase().hashCode() * 31 + colType.toLowerCase().hashCode();
        }
    }

    /**
     * The array order is the column order of the table. The first column is the internal structure
     * column.
     */
    private static final ColumnDescriptor[] MISC_COLUMNS = {
        new ColumnDescriptor("cd_structure", "BLOB"),
        new ColumnDescriptor("cd_smiles", "CLOB"),
        new ColumnDescriptor("cd_formula", "VARCHAR2(100)"),
        new ColumnDescriptor("cd_sortable_formula", "VARCHAR2(500)"),
        new ColumnDescriptor("cd_molweight", "NUMBER"),
        new ColumnDescriptor("cd_hash", "NUMBER(10,0)"),
        new ColumnDescriptor("cd_flags", "VARCHAR2(20)"),
        new ColumnDescriptor("cd_timestamp", "DATE"),
        new ColumnDescriptor("cd_pre_calculated", "NUMBER(1,0) DEFAULT 0"),
    };

    private IndexTableColSuppport() {
    }

    /**
     * The precalculated value columns of an index table. The layout is that of a JChem
     * structure table and the same for every table type (the type only changes what the
     * fingerprint and the values are calculated from).
     */
    public static ColumnDescriptor[] getMiscColumnDefs(int tableType) {
        // A clone is returned so that callers cannot change the shared definitions.
        return MISC_COLUMNS.clone();
    }

    /**
     * The columns the index table has now (from the data dictionary), described in the form of
     * {@link #getMiscColumnDefs(int)}: lower case name, Oracle type with length or precision and
     * scale, and the default value.
     */
    public static ArrayList<ColumnDescriptor> getActualColDefList(JCartIndexDescriptor desc)
            throws SQLException {
        ArrayList<ColumnDescriptor> list = new ArrayList<ColumnDescriptor>();
        DbSession s = desc.getDbSession();
        PreparedStatement ps = s.prepareStatementNoCache("select column_name, data_type, data_length,"
            + " data_precision, data_scale, data_default"
            + " from all_tab_columns where owner = upper(?) and table_name = upper(?) order by column_id");
        ResultSet rs = null;
        try {
            String t = desc.getIdxTableQName();
            // A qualified "S.T" is split at its last dot. Without a dot, the index schema is the
            // owner.
            int dot = t.lastIndexOf('.');
            ps.setString(1, dot < 0 ? desc.getIndexSchemaName() : t.substring(0, dot));
            ps.setString(2, t.substring(dot + 1));
            rs = ps.executeQuery();
            // order by column_id keeps the table's column order.
            while (rs.next()) {
                String type = rs.getString(2).toUpperCase();
                if (type.startsWith("VARCHAR") || type.equals("CHAR") || type.equals("RAW")) {
                    // A length is added so that the text compares with the definitions. For
                    // example, VARCHAR2 with data_length 100 gives "VARCHAR2(100)".
                    type = type + "(" + rs.getInt(3) + ")";
                } else if (type.equals("NUMBER") && rs.getObject(4) != null) {
                    type = type + "(" + rs.getInt(4) + "," + rs.getInt(5) + ")";
                }
                String def = rs.getString(6);
                if (def != null && def.trim().length() > 0) {
                    // The trimmed default is appended. For example, cd_pre_calculated reads
                    // "NUMBER(1,0) DEFAULT 0", which equals its definition.
                    type = type + " DEFAULT " + def.trim();
                }
                list.add(new ColumnDescriptor(rs.getString(1).toLowerCase(), type));
            }
        } finally {
            s.close(rs, ps);
        }
        return list;
    }

    /**
     * @param updateLogTable true for the columns of the index's update log table, false for
     *        those of the index table
     * @return the column names, upper case
     */
    public static ArrayList<String> getExistingColNames(JCartIndexDescriptor desc, boolean updateLogTable)
            throws SQLException {
        // The update log table name is used as the descriptor gives it and may lack a schema.
        String t = updateLogTable ? desc.getUpdateLogTableName() : desc.getIdxTableQName();
        ArrayList<String> names = new ArrayList<String>();
        DbSession s = desc.getDbSession();
        // There is no ordering, so names come back in any order.
        PreparedStatement ps = s.prepareStatementNoCache("select column_name from all_tab_columns"
            + " where owner = upper(?) and table_name = upper(?)");
        ResultSet rs = null;
        try {
            int dot = t.lastIndexOf('.');
            ps.setString(1, dot < 0 ? desc.getIndexSchemaName() : t.substring(0, dot));
            ps.setString(2, t.substring(dot + 1));
            rs = ps.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1).toUpperCase());
            }
        } finally {
            s.close(rs, ps);
        }
        return names;
    }
}
