package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Adds molecular descriptors to an index: their definitions are read from a query (a
 * statement starting with "select" returning name, comment and settings) or from a
 * properties file (see MdParams), then the descriptor data of every indexed structure is
 * generated.
 */
public class CreateMolDescInfo extends IndexingInfo {
    private static final long serialVersionUID = 1L;

    private final String mdDescParams;

    public CreateMolDescInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            String mdDescParams) {
        // The table type is taken from the descriptor as it was read and passed on as a decimal
        // string.
        super(idesc, userInfo, threadCount, null, String.valueOf(idesc.getTableType()), 0);
        this.mdDescParams = mdDescParams;
    }

    /**
     * @return the descriptor definitions: a query or a properties file name
     */
    public String getMdDescParams() {
        return mdDescParams;
    }
}
