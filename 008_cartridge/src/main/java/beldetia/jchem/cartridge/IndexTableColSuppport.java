package beldetia.jchem.cartridge;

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
            return colName.equalsIgnoreCase(c.colName) && colType.equalsIgnoreCase(c.colType);
        }

        @Override
        public int hashCode() {
            return colName.toLowerCase().hashCode() * 31 + colType.toLowerCase().hashCode();
        }
    }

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
        return MISC_COLUMNS.clone();
    }
}
