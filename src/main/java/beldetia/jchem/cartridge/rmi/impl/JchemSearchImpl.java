/*
 * Serves structure searches over RMI. Each search builds a QueryHandler from the SearchInfo,
 * starts it and wraps it in a SearchScan. Callers either receive that TableScan directly, or
 * receive only its id and later fetch hits or dispose it through Task lookups by that id.
 * getHitCount counts the hits of one batch. hitColorAndAlign runs a separate JChemSearch on a
 * connection from JCartConnectionManager to turn the given row ids into colored, aligned molecules
 * exported as MRV strings. When the structures are not in the indexed table itself, it first maps
 * the row ids to cd_id values through the index table.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchScan;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerCreator;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.interop.core.InteropJChemSearch;
import beldetia.jchem.interop.core.InteropMiscellanious;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.jchem.interop.core.search.JChemSearchOptionsAdapter;
import beldetia.jchem.interop.core.search.QueryHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RMI Interface for Oracle's JDBC JCartridge.
 */
public class JchemSearchImpl implements
        JchemSearch, SearchConstants {

    private static Logger logger = Logger.getLogger(JchemSearchImpl.class.getName());

    /* (non-Javadoc)
     * @see beldetia.jchem.cartridge.rmi.JchemSearch#getHitCount(beldetia.jchem.cartridge.tunnel.SearchInfo)
     */
    public int getHitCount(SearchInfo searchInfo) throws RemoteException {

        int hitCount = 0;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("BEGIN: searchInfo=" + searchInfo);
        }

        // Early results are switched off before the search starts, because the count below comes
        // from a single getNextHits call.
        searchInfo.setEarlyResults(false);
        TableScan r = search(searchInfo);

        try {
            int[] hits = r.getNextHits();
            // A null batch counts as zero hits.
            if (hits != null) { hitCount = hits.length; }
        } finally {
            try {
                // A failure while disposing is routed to handleError inside the finally, instead
                // of propagating from the finally block directly.
                r.dispose();
            } catch (Exception e) { RmiExceptionHandler.handleError(logger, e); }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("About to return " + hitCount + " hit(s)");
        }
        return hitCount;
    }

    // ------------------------------------------------------------------------
    // Creates a table scan over a result set returned from a JChemSearch.
    // ------------------------------------------------------------------------

    public TableScan search(SearchInfo searchInfo) throws RemoteException {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("BEGIN: searchInfo=" + searchInfo);
        }

        try {
            QueryHandler queryHandler = QueryHandlerCreator.create(searchInfo);
            // The handler is started before it is wrapped, so the SearchScan reads from a query
            // that is already running.
            queryHandler.start();
            TableScan jcresult = new SearchScan(queryHandler, searchInfo);

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("About to return " + jcresult);
            }

            return jcresult;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    public int[] test(String user,  int size) throws java.rmi.RemoteException {
        // Returns a zero-filled array of 1024 times size ints, for example 4096 for size 4; a
        // negative size throws NegativeArraySizeException.
        return new int[1024*size];
    }

    public long searchReturnSearchId(SearchInfo searchInfo) throws java.rmi.RemoteException {
        // -1 is what the caller receives when starting the search fails and handleError returns
        // instead of throwing.
        long id = -1;
        
        try {
            QueryHandler queryHandler = QueryHandlerCreator.create(searchInfo);
            queryHandler.start();
            SearchScan scan = new SearchScan(queryHandler, searchInfo);
            // Only the id leaves this method; getNextHits and disposeSearch look the scan up again
            // with Task.get and this id.
            return scan.getId();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return id;
        }
    }
    
    public int[] getNextHits(long searchId) throws java.rmi.RemoteException {
        // The task found under the id is cast to TableScan. An id with no task makes Task.get
        // return null, and the next line then throws NullPointerException.
        TableScan jcresult = (TableScan)Task.get(new Long(searchId));
        return jcresult.getNextHits();
    }

    public void disposeSearch(long searchId) throws java.rmi.RemoteException {
        try {
            Task task = Task.get(searchId);
            // An unknown id only logs a warning, so disposing an id that is already gone does not
            // throw.
            if (task == null) {
                if (logger.isLoggable(Level.WARNING)) { logger.warning("Task id not found: " + searchId); }
            } else {
                task.dispose();
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    public String[] hitColorAndAlign(SearchInfo sinfo, String rowids,
            String hitColorAndAlignOptionList) throws RemoteException {

        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("sinfo=" + sinfo + ", hitColorAndAlignOptionList=" +
                    hitColorAndAlignOptionList);
            }

            sinfo.getJcpropTableName();

            JChemSearchOptions searchOptions = new JChemSearchOptions();
            JChemSearchOptionsAdapter jcSoAdapter = new JChemSearchOptionsAdapter();
            // The search options come from the original search's option string, so coloring
            // matches the query the same way the search did.
            jcSoAdapter.setOptions(searchOptions, sinfo.getOptions());

            HitColoringAndAlignmentOptions hcaaOptions = new HitColoringAndAlignmentOptions();
            // Coloring and alignment settings are parsed from their own option list, separate from
            // the search options.
            InteropJChemSearch.setOptions(hcaaOptions, hitColorAndAlignOptionList);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("hcaaOptions.coloring=" + hcaaOptions.coloring +
                    ", hcaaOptions.hitColor=" + hcaaOptions.hitColor);
            }

            // For schema S and table T this gives "S.T"; with a null schema the concatenation
            // would give "null.T", so the bare table name is used instead.
            String indexedTable =
                                sinfo.getBaseSchemaName() + "." + sinfo.getBaseTableName();
                        if (sinfo.getBaseSchemaName() == null) {
                            indexedTable = sinfo.getBaseTableName();
                        }
                        String indexTable = sinfo.getIndexTableQName();
                        // A JChem table is one with no separate index table, or whose index table
                        // is the indexed table itself; otherwise the structures are read from the
                        // index table.
                        boolean isJChemTable = indexTable == null || indexTable.equals(indexedTable);
                        String structureTable = indexedTable;
                        if (!isJChemTable) {
                            structureTable = indexTable;
                        }

            JChemSearch jcSearch = null;
            if (isJChemTable) {
                jcSearch = new JChemSearch();
            } else {
                jcSearch = new JChemSearch(indexedTable, sinfo.getIndexedColumn());
            }

            jcSearch.setStructureTable(structureTable);
            jcSearch.setSearchOptions(searchOptions);

            Molecule[] mols = null;
            ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(sinfo.getUserInfo(), sinfo.getJcpropTableName(), true);
            try {
                jcSearch.setConnectionHandler(ch);
                jcSearch.setQueryStructure(sinfo.getQuery());
                
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Dummy query starting...");
                }
                // A filter list holding only -1 makes this run the dummy query named in the logs;
                // it lets jcSearch process the query before hits are colored below.
                jcSearch.setFilterIDList(new int [] {-1});

                try {
                    jcSearch.run();
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Dummy query stopped.");
                    }

                } finally {
                    // The commit runs even if run fails, which ends any transaction the run opened
                    // on this connection before the connection is used again.
                    ch.getConnection().commit();
                }

                int[] idList = null;
                if (isJChemTable) {
                    // For a JChem table the given ids are already cd_id values, in a list such as
                    // "3, 7".
                    idList = InteropUtil.parseIntList(rowids, ", ");
                } else {
                    // Otherwise the ids are row ids of the index table and must be translated to
                    // cd_id values first.
                    idList = getCdIdFromRowids(ch.getConnection(), indexTable, rowids);
                }
                
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Coloring starting...");
                }
                mols = jcSearch.getHitsAsMolecules(idList, hcaaOptions, null,
                    new ArrayList<String>());
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Coloring stopped...");
                } 

            } finally {
                // The connection handler is closed whether coloring succeeds or not.
                ch.close();
            }
            
            // The colored molecules are exported in MRV format.
            return InteropMiscellanious.exportMoleculesToArray(mols, "mrv");
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

     /**
      * Builds "select cd_id from TABLE where rid in (?,?)" with one placeholder per token, so the
      * input "A, B" yields two placeholders bound to A and B. The comma and space both act as
      * delimiters, so runs of them produce no empty tokens.
      */
     private int[] getCdIdFromRowids(Connection conn,
            String tableName, String rowids) throws SQLException {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select cd_id from ").append(tableName).append(" where ").
                append("rid in (");
        int idCount = 0;
        // rowids are bound as parameters, not concatenated into the SQL
        ArrayList<String> rowidList = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(rowids, ", ");
        while (st.hasMoreTokens()) {
            if (idCount > 0) { sqlBuffer.append(","); }
            sqlBuffer.append("?");
            rowidList.add(st.nextToken());
            idCount++;
        }
        sqlBuffer.append(")");

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sql: " + sqlBuffer.toString());
        }

        // The array is sized by the token count. It is filled in the order the database returns
        // rows, not in input order, and any slots left over when fewer rows match stay 0.
        int[] cdIdArray = new int[idCount];
        ResultSet rs = null;
        PreparedStatement stmt = conn.prepareStatement(sqlBuffer.toString());
        try {
            for (int i = 0; i < rowidList.size(); i++) {
                stmt.setString(i + 1, rowidList.get(i));
            }
            rs = stmt.executeQuery();

            // idCount is reused as the fill index for the results.
            idCount = 0;
            while (rs.next()) {
                cdIdArray[idCount] = rs.getInt(1);
                idCount++;
            }
        } finally {
            // The nested finally closes the statement even if closing the result set throws.
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }

        return cdIdArray;
    }

}
