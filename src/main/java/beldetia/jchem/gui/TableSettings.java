package beldetia.jchem.gui;

import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a structure table as the table dialogs edit them: name,
 * type, fingerprint length, absolute stereo, additional columns and
 * chemical terms columns.
 */
public class TableSettings {

    public String tableName;
    /** Table type: index into the {@code UpdateHandler.FP_DEFAULT_*} arrays. */
    public int tableType = 2;
    /** Fingerprint length in 32-bit ints. */
    public int fpLengthInInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[2];
    public boolean absoluteStereo;
    /** Additional column definitions ("name TYPE, ..."), or null. */
    public String extraColumns;
    /** Chemical terms columns: column name → expression. */
    public Map<String, String> chemTermColumns = new LinkedHashMap<String, String>();

    /**
     * Creates the table these settings describe.
     *
     * @return the name the table is kept under
     * @throws SQLException if the database refuses a setting
     */
    public String createTable(ConnectionHandler conh) throws SQLException {
        return TableInfo.createStructureTable(conh, tableName, tableType, fpLengthInInts, absoluteStereo,
                extraColumns, chemTermColumns);
    }
}
