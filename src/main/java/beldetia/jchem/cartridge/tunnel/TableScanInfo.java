package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Contains info about index based or full table scan operation.
 *
 */
public class TableScanInfo extends TableOpInfo {
    private String predicateInfo;
    private String options;

    /**
     * threadCount is handed to the superclass unchanged and is not checked.
     */
    public TableScanInfo(JCartIndexDescriptor idesc,
                         UserInfo userInfo, int threadCount,
                         String predicateInfo, String options) {
        super(idesc, userInfo, threadCount);
        this.predicateInfo = predicateInfo;
        this.options = options;
    }

    @Override
    public String toString() {
        // The predicate is printed under the label "operationAttribs", not under its field name.
        return "TableScanInfo[super=" + super.toString()
                + ",  operationAttribs=" + predicateInfo
                + ", options=" + options + "]";
    }

    /* Start - Getters and setters */
    public String getPredicateInfo() {
        return predicateInfo;
    }

    public void setPredicateInfo(String predicateInfo) {
        this.predicateInfo = predicateInfo;
    }

    /**
     * Options can only be set in the constructor.
     *
     * @return  Options.
     */
    public String getOptions() {
        return options;
    }
    /* End - Getters and setters */
}
