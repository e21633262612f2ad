package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.interop.core.search.JChemSearchOptionsAdapter;
import beldetia.jchem.interop.core.search.QueryHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

/**
 * Builds the query handler of a cartridge structure search. The search runs over the
 * structure table of the index: the indexed table itself for a JChem table, else the index
 * table, which holds the structures with their precalculated columns.
 */
public final class QueryHandlerCreator {

    private QueryHandlerCreator() {
    }

    /**
     * @return a handler, not started, on a new connection of the search's user
     */
    public static QueryHandler create(SearchInfo si) throws Exception {
        // SUBSTRUCTURE is only the starting type; setOptions then applies the search's own options
        // on top of it.
        JChemSearchOptions options = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        new JChemSearchOptionsAdapter().setOptions(options, si.getOptions());
        JChemSearch search = new JChemSearch();
        search.setStructureTable(getStructureTable(si));
        search.setSearchOptions(options);
        search.setQueryStructure(si.getQuery());
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(
            si.getUserInfo(), si.getJcpropTableName(), true);
        // The handler is returned unstarted and carries the new connection opened for the search's
        // user and its JChem property table.
        return new QueryHandler(ch, search);
    }

    /**
     * The table the search reads: the index table, which for a JChem table index is the JChem
     * table itself; the base table when no index table is named.
     */
    public static String getStructureTable(SearchInfo si) {
        if (si.getIndexTableQName() == null) {
            // Example: schema "S" and table "T" give "S.T"; with no schema the result is just "T".
            return si.getBaseSchemaName() == null ? si.getBaseTableName()
                : si.getBaseSchemaName() + "." + si.getBaseTableName();
        }
        return si.getIndexTableQName();
    }
}
