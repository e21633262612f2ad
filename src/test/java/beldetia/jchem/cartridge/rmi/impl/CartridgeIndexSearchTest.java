/*
 * Tests the cartridge's server-side operations on one shared in-memory H2 database in Oracle mode.
 * A configuration file points the cartridge's JDBC settings at that database. A MOLS base table is
 * filled with four SMILES, and an index is created once through RmiTunnelImpl before any test. The
 * tests then search, update, rebuild and alter that index, add and drop descriptors and evaluate
 * chemical terms, each through a request object. The tests share the table and index and run in no
 * fixed order, so assertions allow for the fifth row the update test adds.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchScan;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerCreator;
import beldetia.jchem.cartridge.standin.OracleStandIn;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.MdInfo;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.interop.core.search.QueryHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cartridge's index creation, index update and structure search over a base table of the
 * H2 stand-in, run the way the server runs them (tunnel and search services in this JVM).
 */
class CartridgeIndexSearchTest {

    /**
     * The named database lives while the static connection is open; DB_CLOSE_DELAY=-1 also keeps
     * it for connections the cartridge opens from the configuration URL.
     */
    static final String DB = "jdbc:h2:mem:jccidx;MODE=Oracle;DB_CLOSE_DELAY=-1";
    static final UserInfo USER = new UserInfo("sa", "");
    /**
     * Base rows get IDs 1 to 4 in this order: ethanol, phenol, acetic acid, toluene.
     */
    static final String[] SMILES = { "CCO", "c1ccccc1O", "CC(=O)O", "Cc1ccccc1" };

    @TempDir
    static File dir;
    static Connection con;
    static String idxTable;

    @BeforeAll
    static void createIndex() throws Exception {
        File cfg = new File(dir, "jcart.properties");
        try (FileWriter w = new FileWriter(cfg)) {
            w.write("jdbc.driver=org.h2.Driver\njdbc.url=" + DB + "\nidx.threads.per.call=2\n");
        }
        // JccConfig finds its file through this system property, and reset makes it read the file
        // again, so the property must be set before reset and before any cartridge call.
        System.setProperty(JccConfig.CONFIG_FILE_PROPERTY, cfg.getPath());
        JccConfig.reset();
        con = DriverManager.getConnection(DB, "sa", "");
        OracleStandIn.prepare(con);
        try (Statement st = con.createStatement()) {
            // ROWID is declared as a column here and filled by default with a random UUID as text,
            // so every insert gets a unique key for the index table's rid column to refer to.
            st.execute("CREATE TABLE MOLS (ROWID VARCHAR2(64) DEFAULT CAST(RANDOM_UUID() AS VARCHAR2(64))"
                + " NOT NULL PRIMARY KEY, ID NUMBER, SMILES VARCHAR2(200))");
        }
        for (int i = 0; i < SMILES.length; i++) {
            insert(i + 1, SMILES[i]);
        }
        // Creates index MOLIDX on MOLS.SMILES with a chemical terms column ac computed as
        // atomCount(); process returns the qualified index table name, PUBLIC.MOLIDX_JCX, which
        // all later queries use.
        IndexCreateInfo ci = new IndexCreateInfo("PUBLIC", "MOLS", "PUBLIC", "MOLIDX", null, null,
            0, "JCPROPS", USER, 2, "SMILES", 0, 0, null, null, null, null, null, false, null,
            "y", null, null, new String[] { "ac=atomCount()" });
        idxTable = (String) new RmiTunnelImpl().process(ci);
    }

    @AfterAll
    static void close() throws Exception {
        con.close();
        // Clearing the property and resetting again leaves no configuration behind for other test
        // classes in the same JVM.
        System.clearProperty(JccConfig.CONFIG_FILE_PROPERTY);
        JccConfig.reset();
    }

    static void insert(int id, String smiles) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO MOLS (ID, SMILES) VALUES (?, ?)")) {
            ps.setInt(1, id);
            ps.setString(2, smiles);
            ps.executeUpdate();
        }
    }

    /** The base table ids of the index table rows with the given cd_ids. */
    static List<Integer> baseIds(int[] cdIds) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // Each index row points to its base row through rid = ROWID; ids come back in the order of
        // cdIds, and a cd_id with no such row fails the assertion instead of being skipped.
        try (PreparedStatement ps = con.prepareStatement("SELECT b.ID FROM " + idxTable
                + " x JOIN MOLS b ON b.ROWID = x.rid WHERE x.cd_id = ?")) {
            for (int cdId : cdIds) {
                ps.setInt(1, cdId);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next(), "cd_id " + cdId);
                    ids.add(rs.getInt(1));
                }
            }
        }
        return ids;
    }

    /**
     * Builds a search request on MOLIDX for the given query and option string, with the same
     * descriptor fields the other tests use.
     */
    static SearchInfo search(String query, String options) {
        JCartIndexDescriptor d = new JCartIndexDescriptor("PUBLIC", "MOLS", "SMILES", "PUBLIC",
            "MOLIDX", null, idxTable, "JCPROPS", 0, 0, false);
        return new SearchInfo(d, USER, 1, query, null, options, null);
    }

    /**
     * Runs the query in this JVM: the handler gets a license environment name and is started
     * before SearchScan reads from it; all hits must arrive in the first batch, so a second call
     * returns none, and the scan is disposed even when an assertion fails.
     */
    static int[] runSearch(SearchInfo si) throws Exception {
        QueryHandler qh = QueryHandlerCreator.create(si);
        qh.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        qh.start();
        TableScan scan = new SearchScan(qh, si);
        try {
            int[] hits = scan.getNextHits();
            assertEquals(0, scan.getNextHits().length);
            return hits;
        } finally {
            scan.dispose();
        }
    }

    @Test
    void indexTableHoldsEveryBaseRowWithItsRowid() throws Exception {
        assertEquals("PUBLIC.MOLIDX_JCX", idxTable);
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT count(*), count(DISTINCT x.cd_id) FROM " + idxTable
                    + " x JOIN MOLS b ON b.ROWID = x.rid WHERE x.cd_formula IS NOT NULL AND x.cd_fp1 IS NOT NULL")) {
            rs.next();
            assertTrue(rs.getInt(1) >= SMILES.length);
            assertEquals(rs.getInt(1), rs.getInt(2));
        }
        String stats = (String) new RmiTunnelImpl().process(new FetchIndexStats(
            new JCartIndexDescriptor("PUBLIC", "MOLS", "SMILES", "PUBLIC", "MOLIDX", null, idxTable,
                "JCPROPS", 0, 0, false), USER));
        assertTrue(stats.contains("Fingerprint bits: 512"), stats);
    }

    @Test
    void substructureSearchFindsTheBenzeneRows() throws Exception {
        // Phenol (2) and toluene (4) contain the ring, ethanol and acetic acid do not; the list is
        // compared in the order returned, so hits must come back in base id order.
        List<Integer> hits = baseIds(runSearch(search("c1ccccc1", "t:s")));
        hits.remove(Integer.valueOf(5)); // chlorobenzene, when the update test has run first
        assertEquals(List.of(2, 4), hits);
        // OCC is ethanol written in another atom order, and only base row 1 comes back.
        assertEquals(List.of(1), baseIds(runSearch(search("OCC", "sep=; t:d"))));
    }

    @Test
    void searchServiceRefusesWithoutLicence() {
        // Called without the license environment that runSearch sets, both the hit count and the
        // search call fail with RemoteException; String.valueOf covers a null message.
        RemoteException e = assertThrows(RemoteException.class,
            () -> new JchemSearchImpl().getHitCount(search("c1ccccc1", "t:s")));
        assertTrue(String.valueOf(e.getMessage()).toLowerCase().contains("licen"), e.getMessage());
        assertThrows(RemoteException.class, () -> new JchemSearchImpl().search(search("c1ccccc1", "t:q")));
    }

    @Test
    void indexUpdateIndexesTheLoggedRows() throws Exception {
        // Chlorobenzene is inserted into the base table only; the index learns of it through the
        // log row written below.
        insert(5, "c1ccccc1Cl");
        String rowid;
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT ROWID FROM MOLS WHERE ID = 5")) {
            rs.next();
            rowid = rs.getString(1);
        }
        // The log row marks the new rowid with dmltype 0 and session S1, and the IndexUpdateInfo
        // below names the same session S1.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO "
                + Indexing.generateSuspUpdateTableQName("PUBLIC", "MOLIDX", null)
                + " (rid, dmltype, jcsessionid) VALUES (?, 0, 'S1')")) {
            ps.setString(1, rowid);
            ps.executeUpdate();
        }
        new RmiTunnelImpl().process(new IndexUpdateInfo("PUBLIC", "MOLS", "PUBLIC", "MOLIDX", null,
            idxTable, 0, "JCPROPS", USER, 1, "SMILES", 0, null, 0, null, "S1", null));
        try (PreparedStatement ps = con.prepareStatement("SELECT cd_id, cd_formula FROM " + idxTable
                + " WHERE rid = ?")) {
            ps.setString(1, rowid);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                // A cd_id above 4 shows the row was numbered after the rows from index creation,
                // and C6H5Cl shows its structure was computed.
                assertTrue(rs.getInt(1) > SMILES.length);
                assertEquals("C6H5Cl", rs.getString(2));
            }
        }
    }

    @Test
    void molecularDescriptorsAreAddedForEveryIndexedRowAndDropped() throws Exception {
        JCartIndexDescriptor d = descriptor();
        // A 512-bit fingerprint configuration; the query given to CreateMolDescInfo selects one
        // row of name, type and this XML from dual.
        String xml = "<ChemicalFingerprintConfiguration Version=\"0.1\"><Parameters Length=\"512\" BondCount=\"5\""
            + " BitCount=\"2\"/></ChemicalFingerprintConfiguration>";
        new RmiTunnelImpl().process(new CreateMolDescInfo(d, USER, 2,
            "select 'CFP', 'fingerprint', '" + xml + "' from dual"));
        // The descriptor is reloaded from the database so that it lists the new descriptor CFP
        // with its implementing class.
        MdMetaData[] mds = descriptor().getMdMetaData();
        assertEquals(1, mds.length);
        assertEquals("CFP", mds[0].name);
        assertEquals("beldetia.descriptors.ChemicalFingerprint", mds[0].type);
        // Every index row should have non-null md_data in the descriptor's own table, joined by
        // cd_id.
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT count(*) FROM " + mds[0].tableName + " m JOIN "
                    + idxTable + " x ON x.cd_id = m.cd_id WHERE m.md_data IS NOT NULL")) {
            rs.next();
            assertTrue(rs.getInt(1) >= SMILES.length);
        }
        // Deleting CFP empties the list, and deleting it a second time fails with RemoteException.
        new RmiTunnelImpl().process(new MdInfo(d, USER, MdInfo.DEL_MD_DESC, "CFP"));
        assertEquals(0, descriptor().getMdMetaData().length);
        assertThrows(RemoteException.class,
            () -> new RmiTunnelImpl().process(new MdInfo(d, USER, MdInfo.DEL_MD_DESC, "CFP")));
    }

    static JCartIndexDescriptor descriptor() throws Exception {
        // Only the names set here are needed; get fills in the rest, descriptor metadata included,
        // from the database over the test connection.
        JCartIndexDescriptor d = new JCartIndexDescriptor("PUBLIC", "MOLS", "SMILES", "PUBLIC",
            "MOLIDX", null, idxTable, "JCPROPS", 0, 0, false);
        return JCartIndexDescriptor.get(new ClientSideSession(con), new FetchIndexStats(d, USER));
    }

    @Test
    void rebuildReindexesEveryBaseRow() throws Exception {
        // Rebuilds from the reloaded descriptor; afterwards the join count must equal the base row
        // count, with row 5 included if the update test ran first.
        new RmiTunnelImpl().process(new IndexRebuildInfo(descriptor(), USER, 2, "y", null, 0,
            null, null, false, false));
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT (SELECT count(*) FROM MOLS),"
                    + " (SELECT count(*) FROM " + idxTable + " x JOIN MOLS b ON b.ROWID = x.rid)")) {
            rs.next();
            assertEquals(rs.getInt(1), rs.getInt(2));
        }
    }

    @Test
    void chemicalTermsScanReadsTheAutoCalculatedColumnOrEvaluates() throws Exception {
        JCartIndexDescriptor d = new JCartIndexDescriptor("PUBLIC", "MOLS", "SMILES", "PUBLIC",
            "MOLIDX", null, idxTable, "JCPROPS", 0, 0, false);
        EvalTableScannerImpl scanner = new EvalTableScannerImpl();
        // atomCount() is in the index table's "ac" column: heavy atoms CCO 3, phenol 7, acetic acid 4, toluene 7
        TableScan byColumn = scanner.scan(new EvalChemTermInfo(d, USER, 1, "atomCount() > 4", null), 100);
        try {
            List<Integer> ids = baseIds(byColumn.getNextHits());
            // 4 > 4 is false, so acetic acid drops out along with ethanol; the ids are sorted
            // because this scan promises no order.
            ids.remove(Integer.valueOf(5));
            java.util.Collections.sort(ids);
            assertEquals(List.of(2, 4), ids);
        } finally {
            byColumn.dispose();
        }
        // the mass is evaluated for each structure
        TableScan evaluated = scanner.scan(new EvalChemTermInfo(d, USER, 2, "mass() < 60", null), 100);
        try {
            // Ethanol, about 46, is the only structure under 60; acetic acid, about 60.05, just
            // misses.
            assertEquals(List.of(1), baseIds(evaluated.getNextHits()));
        } finally {
            evaluated.dispose();
        }
        // getHitCount evaluates the same term and returns the count, 1, directly.
        assertEquals(1, scanner.getHitCount(new EvalChemTermInfo(d, USER, 2, "mass() < 60", null)));
        // A term that does not parse is reported as RemoteException.
        assertThrows(RemoteException.class,
            () -> scanner.getHitCount(new EvalChemTermInfo(d, USER, 1, "mass( <", null)));
        // a user defined function and its predicate, loaded by class name
        TableScan udf = scanner.scan(new UserDefFuncInfo(d, USER, "7",
            AtomsAtLeast.class.getName(), "{PARAM}", null), 100);
        try {
            // With the required count 7, only phenol and toluene pass, as in the atomCount() scan
            // above.
            List<Integer> ids = baseIds(udf.getNextHits());
            ids.remove(Integer.valueOf(5));
            java.util.Collections.sort(ids);
            assertEquals(List.of(2, 4), ids);
        } finally {
            udf.dispose();
        }
    }

    /** A user defined function: the atom count of the structure. */
    public static class AtomsAtLeast implements beldetia.jchem.cartridge.JChemCartModule {
        /**
         * Parses params[0] as a structure and returns its atom count boxed as an Integer, which
         * the predicate casts back.
         */
        public Object doFunc(String[] params) throws Exception {
            return new beldetia.util.MolHandler(params[0].getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .getMolecule().getAtomCount();
        }
    }

    /** Its predicate: at least as many atoms as the predicate text says. */
    public static class AtomsAtLeast_eval implements beldetia.jchem.cartridge.JChemCartEvalModule {
        /**
         * The predicate text is trimmed before parsing, so spaces around the number are allowed;
         * text that is not a number throws NumberFormatException.
         */
        public boolean eval(Object value, String predicate) {
            return (Integer) value >= Integer.parseInt(predicate.trim());
        }
    }

    @Test
    void alterAddsAndDropsChemicalTermsColumns() throws Exception {
        // Adds column hc of type VARCHAR2(30) computed as formula(); existing rows are filled, as
        // base row 3, acetic acid, shows with C2H4O2.
        new RmiTunnelImpl().process(new AlterIndexInfo(descriptor(), USER, 1, null,
            new String[] { "hc VARCHAR2(30)=formula()" }, null, null, false));
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT b.ID, x.hc FROM " + idxTable
                    + " x JOIN MOLS b ON b.ROWID = x.rid WHERE b.ID = 3")) {
            assertTrue(rs.next());
            assertEquals("C2H4O2", rs.getString(2));
        }
        // Drops hc by name; the check below looks for HC in upper case.
        new RmiTunnelImpl().process(new AlterIndexInfo(descriptor(), USER, 1, null, null, null,
            new String[] { "hc" }, false));
        assertFalse(IndexTableColSupportNames().contains("HC"));
    }

    /**
     * Reloads the descriptor first, so the names reflect the table after the last alter.
     */
    static List<String> IndexTableColSupportNames() throws Exception {
        return beldetia.jchem.cartridge.IndexTableColSuppport.getExistingColNames(descriptor(), false);
    }
}
