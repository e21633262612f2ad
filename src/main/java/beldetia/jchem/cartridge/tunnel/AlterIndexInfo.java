package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * An index alteration: Chemical Terms columns to add to or drop from the index table, each
 * given as an expression or (the "Wcn" lists) as {@code colName[ type]=expression}.
 */
public class AlterIndexInfo extends IndexingInfo {
    private static final long serialVersionUID = 1L;

    private final String[] addCts;
    private final String[] addCtsWcn;
    private final String[] delCts;
    private final String[] delCtsWcn;

    public AlterIndexInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            String[] addCts, String[] addCtsWcn, String[] delCts, String[] delCtsWcn,
            boolean skipAutoCalcCt) {
        // The table type is passed on as the decimal string of the descriptor's value.
        super(idesc, userInfo, threadCount, null, String.valueOf(idesc.getTableType()), 0);
        this.addCts = addCts;
        this.addCtsWcn = addCtsWcn;
        this.delCts = delCts;
        this.delCtsWcn = delCtsWcn;
        // This field is inherited and set after super(). The four arrays are stored as given and
        // may be null.
        this.skipAutoCalcCt = skipAutoCalcCt;
    }

    public String[] getAddCts() {
        return addCts;
    }

    public String[] getAddCtsWcn() {
        return addCtsWcn;
    }

    /** Expressions whose columns are dropped. */
    public String[] getDelCts() {
        return delCts;
    }

    /** Names of columns to drop. */
    public String[] getDelCtsWcn() {
        return delCtsWcn;
    }
}
