package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * One profiled search: the table searched and its row count.
 */
public class SearchProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String tableName;
    /**
     * Held as an int, so row counts above Integer.MAX_VALUE cannot be represented.
     */
    public int tableSize;
}
