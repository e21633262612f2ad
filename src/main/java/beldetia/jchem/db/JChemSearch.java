package beldetia.jchem.db;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Structure search in a structure table: the rows are screened by the
 * generated columns (hash for duplicate and exact search, fingerprint for
 * substructure and superstructure search), then the remaining structures are
 * compared atom by atom with {@link MolSearch}. Results are cd_ids in
 * ascending order.
 * <p>
 * Similarity search is not done here (it needs no atom matching but a
 * dissimilarity threshold and metric); it is refused.
 */
public class JChemSearch {

    /** Run mode: {@link #run()} returns when the search is done. */
    public static final int RUN_MODE_SYNCH_COMPLETE = 0;
    /** Run mode: {@link #run()} starts the search in a thread and returns. */
    public static final int RUN_MODE_ASYNCH_COMPLETE = 1;

    private ConnectionHandler conh;
    private String structureTable;
    private final String baseTable;
    private final String idxColumn;
    private JChemSearchOptions options = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
    private Molecule query;
    private int[] filterIds;
    private int runMode = RUN_MODE_SYNCH_COMPLETE;
    /**
     * Replaced as a whole only when a search ends. Readers of an asynchronous search see either
     * the earlier array or the complete new one, never a partial one.
     */
    private volatile int[] results = new int[0];
    private volatile boolean running;
    /**
     * Set only by asynchronous runs. Synchronous runs throw instead, and run() does not reset this
     * field.
     */
    private volatile Exception error;
    private Thread thread;
    private String licenseEnvironment = "";

    public JChemSearch() {
        this(null, null);
    }

    /**
     * For index tables: the structures are read from a base table column.
     * The base table must hold a cd_id column that matches the index table.
     */
    public JChemSearch(String baseTable, String idxColumn) {
        this.baseTable = baseTable;
        this.idxColumn = idxColumn;
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureTable(String table) {
        structureTable = table;
    }

    public void setSearchOptions(JChemSearchOptions options) {
        this.options = options;
    }

    public void setQueryStructure(Molecule mol) {
        query = mol;
    }

    /**
     * @param q the query in any format read by {@link MolHandler} (SMARTS too)
     * @throws DatabaseSearchException if it cannot be read
     */
    public void setQueryStructure(String q) throws DatabaseSearchException {
        try {
            query = new MolHandler(q, true).getMolecule();
        } catch (Exception e) {
            throw new DatabaseSearchException(e);
        }
    }

    /** Restricts the search to the given cd_ids (null: no restriction). */
    public void setFilterIDList(int[] ids) {
        // Copied, so later changes to the caller's array do not change the search.
        filterIds = ids == null ? null : ids.clone();
    }

    /**
     * Sets the license environment the atom-by-atom search is checked in
     * (see {@link MolSearch#setLicenseEnvironment}).
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public void setRunMode(int mode) {
        runMode = mode;
    }

    /**
     * Runs the search; in asynchronous mode it returns at once and
     * {@link #isRunning()} tells when the results are complete.
     */
    public void run() throws DatabaseSearchException, SQLException {
        // Checked before any thread starts, so missing settings are thrown by run() even in
        // asynchronous mode.
        if (conh == null || structureTable == null || query == null) {
            throw new DatabaseSearchException("Connection, structure table and query must be set before run()");
        }
        int type = options.getSearchType();
        if (type == SearchConstants.SIMILARITY) {
            throw new DatabaseSearchException("Similarity search is not supported by this search");
        }
        if (runMode == RUN_MODE_ASYNCH_COMPLETE) {
            // Set before the thread starts, so isRunning() is already true when run() returns.
            running = true;
            thread = new Thread(() -> {
                try {
                    search();
                } catch (Exception e) {
                    error = e;
                } finally {
                    running = false;
                }
            }, "JChemSearch");
            thread.start();
        } else {
            running = true;
            try {
                search();
            } finally {
                running = false;
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** @return the error that stopped an asynchronous search, or null */
    public Exception getException() {
        return error;
    }

    private void search() throws DatabaseSearchException, SQLException {
        String table = TableInfo.getTableNameWithSchema(conh.getConnection(), structureTable);
        UpdateHandler.RowData q;
        try {
            // Used only to compute the query's hash and fingerprint in the same way the rows were
            // stored. Chemical terms are not needed for that, and empty queries are allowed.
            UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.UPDATE, table, "", true, null, null);
            try {
                uh.setEmptyStructuresAllowed(true);
                uh.setChemTermCalc(false);
                q = uh.createRowData(query);
            } finally {
                uh.close();
            }
        } catch (Exception e) {
            throw new DatabaseSearchException(e);
        }
        int type = options.getSearchType();
        // query atoms and bonds ([#6], *, lists, any bond) match more than their fingerprint and hash tell
        boolean screen = !query.isQuery();
        // && binds tighter than ||: duplicate search always screens by hash, full search only when
        // the query has no query features.
        boolean byHash = type == SearchConstants.DUPLICATE || type == SearchConstants.FULL && screen;
        StringBuilder sql = new StringBuilder("SELECT t.cd_id, ");
        // The structure is column 2 and the fingerprint words start at column 3, as read below.
        sql.append(baseTable != null ? "b." + idxColumn : "t.cd_structure");
        int fpCount = q.fingerprint.length;
        // The number of cd_fp columns is taken from the query fingerprint, so the table must have
        // at least that many.
        for (int i = 1; i <= fpCount; i++) {
            sql.append(", t.cd_fp").append(i);
        }
        sql.append(" FROM ").append(table).append(" t");
        if (baseTable != null) {
            sql.append(" JOIN ").append(baseTable).append(" b ON b.cd_id = t.cd_id");
        }
        List<String> conds = new ArrayList<String>();
        if (byHash) {
            conds.add("t.cd_hash = ?");
        }
        if (filterIds != null) {
            StringBuilder in = new StringBuilder("t.cd_id IN (");
            for (int i = 0; i < filterIds.length; i++) {
                in.append(i > 0 ? ", ?" : "?");
            }
            // "IN ()" is not valid SQL, so an empty id list becomes a condition that matches no
            // row.
            conds.add(filterIds.length == 0 ? "1 = 2" : in.append(")").toString());
        }
        if (options.getFilterQuery() != null) {
            // The filter query must be an SQL subquery returning cd_ids. It is inserted as is.
            conds.add("t.cd_id IN (" + options.getFilterQuery() + ")");
        }
        for (int i = 0; i < conds.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(conds.get(i));
        }
        // Ascending ids make the results sorted. When the maximum count is reached, the lowest
        // matching ids are kept.
        sql.append(" ORDER BY t.cd_id");
        int max = options.getMaxResultCount();
        // A max time of zero or less means no time limit.
        long deadline = options.getMaxTime() > 0 ? System.currentTimeMillis() + options.getMaxTime() : Long.MAX_VALUE;
        List<Integer> hits = new ArrayList<Integer>();
        MolSearch ms = new MolSearch();
        ms.setLicenseEnvironment(licenseEnvironment);
        ms.setSearchOptions(options);
        ms.setQuery(query);
        try (PreparedStatement ps = conh.getConnection().prepareStatement(sql.toString())) {
            int p = 1;
            if (byHash) {
                ps.setInt(p++, q.hashCode);
            }
            if (filterIds != null) {
                for (int id : filterIds) {
                    ps.setInt(p++, id);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                int[] fp = new int[fpCount];
                // A max count of zero or less means no limit. When the count or time limit is
                // reached, the hits found so far are returned without any error.
                while (rs.next() && (max <= 0 || hits.size() < max) && System.currentTimeMillis() < deadline) {
                    for (int i = 0; i < fpCount; i++) {
                        fp[i] = rs.getInt(3 + i);
                    }
                    // For superstructure search the roles swap: the target's bits must lie within
                    // the query's. Hash-screened rows skip the fingerprint test, and queries with
                    // query features skip all screening.
                    if (screen && (type == SearchConstants.SUPERSTRUCTURE
                            ? !FingerprintHandler.targetContainsQuery(fp, q.fingerprint)
                            : !byHash && !FingerprintHandler.targetContainsQuery(q.fingerprint, fp))) {
                        continue;
                    }
                    byte[] s = DatabaseTools.readBytes(rs, 2);
                    // Rows without a structure are never hits.
                    if (s == null) {
                        continue;
                    }
                    try {
                        ms.setTarget(new MolHandler(s).getMolecule());
                        if (ms.isMatching()) {
                            hits.add(rs.getInt(1));
                        }
                    } catch (Exception e) {
                        // a stored structure that cannot be read or compared is no hit
                    }
                }
            }
        }
        int[] r = new int[hits.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = hits.get(i);
        }
        // Published only when the whole search is complete.
        results = r;
    }

    /** @return the cd_ids found */
    public int[] getResults() {
        // A copy, so callers cannot alter the stored results.
        return results.clone();
    }

    public int getResultCount() {
        return results.length;
    }

    public int getResult(int i) {
        // Throws ArrayIndexOutOfBoundsException outside 0 to getResultCount() - 1.
        return results[i];
    }

    /**
     * Reads structures of the table, with the query hit coloured and the hit
     * aligned as the options say.
     *
     * @param cdIds the rows to read
     * @param options colouring and alignment, or null for none
     * @param dataFieldNames columns whose values are set as molecule
     *        properties (null: none)
     * @param dataFieldValues receives the values of those columns, row by
     *        row, in the order of the names; may be null
     * @return the molecules, in the order of the ids; rows not found are null
     */
    public Molecule[] getHitsAsMolecules(int[] cdIds, HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames, List<String> dataFieldValues) throws SQLException, DatabaseSearchException {
        String table = TableInfo.getTableNameWithSchema(conh.getConnection(), structureTable);
        Molecule[] mols = new Molecule[cdIds.length];
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(baseTable != null ? "b." + idxColumn : "t.cd_structure");
        // The names are pasted into the SQL as column names of the structure table.
        List<String> names = dataFieldNames == null ? new ArrayList<String>() : dataFieldNames;
        for (String n : names) {
            sql.append(", t.").append(n);
        }
        sql.append(" FROM ").append(table).append(" t");
        if (baseTable != null) {
            sql.append(" JOIN ").append(baseTable).append(" b ON b.cd_id = t.cd_id");
        }
        sql.append(" WHERE t.cd_id = ?");
        MolSearch ms = null;
        // The atom matching is set up only when a query is set and colouring or alignment is asked
        // for.
        if (query != null && options != null && (options.coloring
                || options.alignmentMode != HitColoringAndAlignmentOptions.ALIGNMENT_OFF)) {
            ms = new MolSearch();
            ms.setLicenseEnvironment(licenseEnvironment);
            // this.options holds the search options. The parameter of the same name only holds the
            // colouring and alignment settings.
            ms.setSearchOptions(this.options);
            ms.setQuery(query);
        }
        try (PreparedStatement ps = conh.getConnection().prepareStatement(sql.toString())) {
            for (int k = 0; k < cdIds.length; k++) {
                ps.setInt(1, cdIds[k]);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row leaves null in its slot and adds nothing to dataFieldValues.
                    if (!rs.next()) {
                        continue;
                    }
                    byte[] s = DatabaseTools.readBytes(rs, 1);
                    Molecule m = new MolHandler(s).getMolecule();
                    for (int i = 0; i < names.size(); i++) {
                        String v = rs.getString(2 + i);
                        m.setProperty(names.get(i), v);
                        if (dataFieldValues != null) {
                            dataFieldValues.add(v);
                        }
                    }
                    if (ms != null) {
                        ms.setTarget(m);
                        // Only the first hit is coloured and used for rotation. With no hit, the
                        // molecule is returned unchanged.
                        int[] hit = ms.findFirst();
                        if (hit != null) {
                            if (options.coloring) {
                                HitDisplayUtil.color(query, m, hit, options);
                            }
                            if (options.alignmentMode == HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE) {
                                HitDisplayUtil.rotateTarget(query, m, hit);
                            }
                        }
                    }
                    mols[k] = m;
                } catch (SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DatabaseSearchException(e);
                }
            }
        }
        return mols;
    }

    @Override
    public String toString() {
        return "JChemSearch[" + structureTable + ", type " + options.getSearchType() + ", "
                + Arrays.toString(results) + "]";
    }
}
