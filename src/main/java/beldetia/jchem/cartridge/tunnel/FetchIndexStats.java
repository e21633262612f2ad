package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * A request for the statistics of an index table (see JCartIndexCreate.getIndexStatistics).
 */
public class FetchIndexStats extends TableOpInfo {
    private static final long serialVersionUID = 1L;

    /**
     * Only the index and the user are needed; the request carries no further data.
     */
    public FetchIndexStats(JCartIndexDescriptor idesc, UserInfo userInfo) {
        super(idesc, userInfo, 1);
    }
}
