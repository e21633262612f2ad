package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Statistics of a structure table (or of a cartridge index table, which has the same
 * columns): row count, empty structures, and how dense the fingerprints are.
 */
public class TableStatistics {

    private final boolean indexTable;

    /**
     * @param indexTable true for an index table (its structures are those of a base table)
     */
    public TableStatistics(boolean indexTable) {
        this.indexTable = indexTable;
    }

    /**
     * @return the statistics as text, one "name: value" per line
     */
    public String getPrintableStats(ConnectionHandler conh, String tableName) throws SQLException {
        String table = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        Map<String, String> props = new DatabaseProperties(conh, true).getTableProperties(table);
        int fpCols = 0;
        String bits = props.get(PropertyConstants.Table.FP_NUM_OF_BITS);
        if (bits != null) {
            // The column count is derived from the stored bit count, e.g. 512 bits gives 16
            // columns. A missing property gives 0, so only cd_formula is read. A non-numeric value
            // throws NumberFormatException.
            fpCols = Integer.parseInt(bits.trim()) / 32;
        }
        StringBuilder sql = new StringBuilder("SELECT cd_formula");
        for (int i = 1; i <= fpCols; i++) {
            sql.append(", cd_fp").append(i);
        }
        sql.append(" FROM ").append(table);
        long rows = 0;
        long empty = 0;
        long ones = 0;
        int maxOnes = 0;
        try (PreparedStatement ps = conh.getConnection().prepareStatement(sql.toString());
                ResultSet rs = ps.executeQuery()) {
            // Reads every row of the table.
            while (rs.next()) {
                rows++;
                String f = rs.getString(1);
                // A structure counts as empty when its formula is null or empty. The structure
                // column itself is not read.
                if (f == null || f.length() == 0) {
                    empty++;
                }
                int n = 0;
                for (int i = 0; i < fpCols; i++) {
                    // An SQL NULL reads as 0. bitCount includes the sign bit, so -1 counts as 32
                    // set bits.
                    n += Integer.bitCount(rs.getInt(2 + i));
                }
                ones += n;
                maxOnes = Math.max(maxOnes, n);
            }
        }
        StringBuilder b = new StringBuilder();
        b.append("Table: ").append(table).append(indexTable ? " (index table)" : "").append('\n');
        b.append("Rows: ").append(rows).append('\n');
        b.append("Empty structures: ").append(empty).append('\n');
        b.append("Fingerprint bits: ").append(fpCols * 32).append('\n');
        // Guarded so the average never divides by zero rows or zero bits.
        if (rows > 0 && fpCols > 0) {
            double avg = (double) ones / rows;
            // Locale.ENGLISH keeps the decimal point. %n writes the platform line separator, while
            // the other lines end with '\n'.
            b.append(String.format(java.util.Locale.ENGLISH, "Average bits set: %.1f (%.1f%%)%n",
                avg, 100.0 * avg / (fpCols * 32)));
            b.append("Most bits set: ").append(maxOnes).append('\n');
        }
        return b.toString();
    }
}
