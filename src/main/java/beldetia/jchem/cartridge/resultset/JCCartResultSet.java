package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

/**
 * The rows an operator of the cartridge returns to the database, fetched in parts.
 */
public interface JCCartResultSet {

    /**
     * @param nrows the most rows to return
     * @return a result set (ref cursor) of the next rows' row ids
     */
    ResultSet getRowids(int nrows) throws Exception;

    /**
     * @return the number of rows not fetched yet
     */
    int getNrRemainingRowids();
}
