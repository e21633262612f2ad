package beldetia.jchem.db;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

/**
 * A column of a structure table as an import sees it: its name, SQL type
 * ({@link java.sql.Types}), whether the database assigns its value, whether
 * it holds a chemical terms value, and the name of the file field it is
 * connected to ("other name"; a column without one is not filled from files).
 * It also carries the value of the record being imported.
 */
public class FieldInfo {

    private final String name;
    private final int type;
    private final boolean autoIncremented;
    private boolean chemTermBased;
    private String otherName;
    /**
     * Holds the value of the current record only. clearValue() forgets it between records.
     */
    private Object value;

    /**
     * @param name the column name
     * @param type its SQL type code
     * @param autoIncremented true if the database assigns the values
     */
    public FieldInfo(String name, int type, boolean autoIncremented) {
        this.name = name;
        this.type = type;
        this.autoIncremented = autoIncremented;
    }

    /**
     * Tells whether a column name belongs to the generated columns of
     * structure tables (the {@code cd_} columns), whose values are not taken
     * from files.
     */
    public static boolean isReservedColumnName(String columnName) {
        // Case-blind, so CD_ID is reserved too. Any name starting with cd_ counts, not only the
        // known generated columns.
        return columnName.toLowerCase().startsWith("cd_");
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isAutoIncremented() {
        return autoIncremented;
    }

    public boolean isChemTermBased() {
        return chemTermBased;
    }

    public void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }

    /** @return the name of the file field the column is filled from, or null */
    public String getOtherName() {
        return otherName;
    }

    /** Connects the column to a file field; null disconnects it. */
    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    /** @return true if the column is filled from a file field */
    public boolean isConnected() {
        return otherName != null;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Sets the value, converted to the Java type of an SQL type: numbers for
     * numeric types (text is parsed; empty text gives null), bytes for binary
     * types, text for the others.
     *
     * @param value the value, e.g. the text of a file field
     * @param sqlType the SQL type code to convert to
     * @throws NumberFormatException if text for a numeric type is no number
     */
    public void setValue(Object value, int sqlType) {
        if (value == null) {
            this.value = null;
            return;
        }
        // Text is trimmed, so " 12 " parses as 12, and whitespace-only text counts as empty.
        String text = value instanceof byte[] ? null : value.toString().trim();
        switch (sqlType) {
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            // Numbers are narrowed the Java way: a Double 3.7 becomes 3, and a Long outside the
            // int range wraps.
            this.value = value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                    : text.length() == 0 ? null : Integer.valueOf(text);
            break;
        case Types.BIGINT:
            this.value = value instanceof Number ? Long.valueOf(((Number) value).longValue())
                    : text.length() == 0 ? null : Long.valueOf(text);
            break;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            this.value = value instanceof Number ? Double.valueOf(((Number) value).doubleValue())
                    : text.length() == 0 ? null : Double.valueOf(text);
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            // Numbers go through toString(), e.g. a Double 0.1 becomes BigDecimal 0.1.
            this.value = text == null || text.length() == 0 ? null : new BigDecimal(text);
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            // Text is stored as its UTF-8 bytes.
            this.value = value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
            break;
        default:
            // Bytes are decoded as UTF-8. Numbers and other objects are stored as their
            // toString().
            this.value = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
        }
    }

    /** Forgets the value. */
    public void clearValue() {
        value = null;
    }
}
