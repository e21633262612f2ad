package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Recalculates Chemical Terms columns of a structure table, or of an index table whose
 * structures it holds together with a base table (see {@link UpdateHandler}).
 */
public class CTColumnRegenerator {

    private final ConnectionHandler conh;
    private final String tableName;
    private final String[] columns;
    private final ProgressWriter pw;
    private final int regenerationMode;
    private final String baseTableQName;
    private final String idxColumn;
    /**
     * Starts true, so isSuccessful() reports success before any run.
     */
    private boolean ok = true;

    /**
     * @param columns the columns to recalculate (null: all Chemical Terms columns)
     * @param regenerationMode a {@link RegenerationConstants} regeneration mode
     * @param baseTableQName the base table of an index table, or null
     * @param idxColumn the structure column of the base table, or null
     */
    public CTColumnRegenerator(ConnectionHandler conh, String tableName, String[] columns,
            ProgressWriter pw, int regenerationMode, String baseTableQName, String idxColumn) {
        this.conh = conh;
        this.tableName = tableName;
        this.columns = columns;
        this.pw = pw;
        this.regenerationMode = regenerationMode;
        this.baseTableQName = baseTableQName;
        this.idxColumn = idxColumn;
    }

    /**
     * Recalculates the columns of every row.
     */
    public void run() throws SQLException, PropertyNotSetException {
        // Only the outcome of this run is kept, so isSuccessful() describes the last run. If the
        // call throws, the previous value stays. The base table and structure column given to the
        // constructor are only returned by the getters below.
        ok = UpdateHandler.recalculateCTColumns(conh, tableName, columns, pw, regenerationMode);
    }

    /**
     * @return false if some rows failed in the last run
     */
    public boolean isSuccessful() {
        // True before the first run.
        return ok;
    }

    public String getBaseTableQName() {
        return baseTableQName;
    }

    public String getIdxColumn() {
        return idxColumn;
    }
}
