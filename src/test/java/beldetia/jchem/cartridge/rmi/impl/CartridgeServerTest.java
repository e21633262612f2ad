/*
 * Starts the cartridge RMI server once for the whole class against an H2 in-memory database. Each
 * test reaches a remote service through the Directory found in the RMI registry. start writes a
 * properties file with the host, a free port, the admin password and the JDBC settings. It then
 * prepares the database, points JccConfig at the file and starts AdminImpl; stop undoes this. The
 * database, server and Directory are static and shared, so rows and cache ids written by one test
 * stay visible to the others. The tests cover evaluation, errors, licence refusals, admin, DML,
 * the in-database operators, scans, the tunnel, indexing and profiling.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.cartridge.rmi.WrongPassword;
import beldetia.jchem.cartridge.oresident.nonidxscan.NisDissimilarity;
import beldetia.jchem.cartridge.oresident.nonidxscan.NisEvaluate;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.standin.OracleStandIn;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cartridge RMI server started in this JVM on a free localhost port.
 */
class CartridgeServerTest {

    @TempDir
    static File dir;
    static AdminImpl server;
    static Directory directory;
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive when no connection is open.
     * Without it, the tables made in start would be lost when the setup connections close, before
     * the server connects.
     */
    static final String DB = "jdbc:h2:mem:jcc;MODE=Oracle;DB_CLOSE_DELAY=-1";

    /**
     * Binding port 0 gets a free port from the system. The socket is closed again so the server
     * can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        File cfg = new File(dir, "jcart.properties");
        try (FileWriter w = new FileWriter(cfg)) {
            // The server reads these keys: the host and RMI port, the admin password checked by
            // startServer, and the JDBC driver and URL.
            w.write("jcserver.host=localhost\njcserver.rmi.port=" + freePort()
                + "\njcserver.admin.password=secret\njdbc.driver=org.h2.Driver\njdbc.url=" + DB + "\n");
        }
        try (Connection con = DriverManager.getConnection(DB, "sa", "")) {
            // OracleStandIn.prepare runs on a connection that is closed right away. The database
            // survives because of DB_CLOSE_DELAY.
            OracleStandIn.prepare(con);
        }
        ConnectionHandler conh = new ConnectionHandler();
        conh.setConnection(DriverManager.getConnection(DB, "sa", ""));
        // The property table and the MOLS structure table are created here. Later tests insert
        // into MOLS, scan it and read its statistics.
        DatabaseProperties.createPropertyTable(conh);
        TableInfo.createStructureTable(conh, "MOLS", 0, 0, false, null, null);
        conh.close();
        // The property is set before reset, so the JccConfig used by startServer and getInstance
        // below is read from this file.
        System.setProperty(JccConfig.CONFIG_FILE_PROPERTY, cfg.getPath());
        JccConfig.reset();
        // The password given here must match jcserver.admin.password in the file.
        server = AdminImpl.startServer("secret".toCharArray());
        JccConfig c = JccConfig.getInstance();
        // The registry is looked up at the host and port from the same configuration the server
        // used.
        Registry r = LocateRegistry.getRegistry(c.getHost(), c.getRmiRegistryPort());
        directory = (Directory) r.lookup(Directory.MY_RMI_REGISTRY_NAME);
    }

    @AfterAll
    static void stop() {
        // Clearing the property and resetting again keeps this configuration from reaching later
        // tests in the same JVM.
        server.stopServer();
        System.clearProperty(JccConfig.CONFIG_FILE_PROPERTY);
        JccConfig.reset();
    }

    @Test
    void directoryServesChemicalTermsThroughRmi() throws Exception {
        Evaluator ev = (Evaluator) directory.get(Directory.EVALUATOR_SERVER);
        byte[] ethanol = "CCO".getBytes(StandardCharsets.US_ASCII);
        // Results come back as strings. atomCount() gives 3 for ethanol (two carbons and one
        // oxygen), so hydrogens are not counted.
        assertEquals("3", ev.evaluateToNumeric(ethanol, null, "atomCount()"));
        assertEquals("C2H6O", ev.evaluate(ethanol, null, "chemTerms:formula()"));
    }

    @Test
    void unknownServiceAndBadExpressionAreRemoteErrors() throws Exception {
        // An unknown service name and an expression that cannot be parsed (missing closing
        // parenthesis) both reach the client as RemoteException.
        assertThrows(RemoteException.class, () -> directory.get("NoSuchServer"));
        Evaluator ev = (Evaluator) directory.get(Directory.EVALUATOR_SERVER);
        assertThrows(RemoteException.class,
            () -> ev.evaluateToNumeric("CCO".getBytes(StandardCharsets.US_ASCII), null, "noSuchFunction("));
    }

    @Test
    void licensedCalculationIsRefusedWithoutLicence() throws Exception {
        Evaluator ev = (Evaluator) directory.get(Directory.EVALUATOR_SERVER);
        // logP needs a licence that this configuration does not give. Matching on "licen" accepts
        // both the licence and license spellings.
        RemoteException e = assertThrows(RemoteException.class,
            () -> ev.evaluateToNumeric("CCO".getBytes(StandardCharsets.US_ASCII), null, "logp()"));
        assertTrue(e.getMessage().toLowerCase().contains("licen"), e.getMessage());
    }

    @Test
    void adminRefusesWrongPassword() throws Exception {
        Admin admin = (Admin) directory.get(Directory.ADMIN_SERVER);
        // RMI hands a server-side RemoteException to the client as the cause of a ServerException
        RemoteException e = assertThrows(RemoteException.class,
            () -> admin.execute("nope".toCharArray(), "stop"));
        assertInstanceOf(WrongPassword.class, e.getCause());
        // getGlobalMemoryInfo takes no password and still answers after the refused call.
        assertTrue(admin.getGlobalMemoryInfo().maxMemory > 0);
    }

    @Test
    void adminRegistersCacheIdsInTheStandInDatabase() throws Exception {
        Admin admin = (Admin) directory.get(Directory.ADMIN_SERVER);
        UserInfo user = new UserInfo("sa", "");
        // Ids are separated by semicolons. Registering C1;C2 and then C2;C3 gives C1, C2, C3 with
        // C2 only once, so a repeated id is merged.
        admin.registerCacheIds(user, "C1;C2");
        admin.registerCacheIds(user, "C2;C3");
        assertArrayEquals(new String[] { "C1", "C2", "C3" }, admin.getAllJccCacheIds(user));
    }

    @Test
    void inDatabaseEvaluateOperatorCallsTheServer() throws Exception {
        // Resetting the client singleton keeps this test from depending on state that earlier
        // tests left there.
        RmiDirectory.instance().reset();
        NisEvaluate op = new NisEvaluate();
        op.setCxOptions(new CxOptions("chemTerms:atomCount()"));
        // The operator reaches the evaluator over RMI. With the chemTerms: option it returns "3"
        // for ethanol, as the direct call does.
        assertEquals("3", op.execute(new JChemProperties(null, null),
            "CCO".getBytes(StandardCharsets.US_ASCII), null));
    }

    @Test
    void dmlCalculatesInsertDataForATableOfTheStandIn() throws Exception {
        Dml dml = (Dml) directory.get(Directory.DML_SERVER);
        // Receiving the stub class shows that the call crosses RMI rather than using a local
        // object.
        assertInstanceOf(DmlImpl_Stub.class, dml);
        InsertReqData req = new InsertReqData();
        req.structure = "Oc1ccccc1";
        req.tableName = "MOLS";
        req.propTableName = ConnectionHandler.DEFAULT_PROPERTY_TABLE;
        req.userInfo = new UserInfo("sa", "");
        req.isJChemTable = true;
        req.tableTimeStamp = "1";
        InsertRespData resp = dml.createInsertData(req);
        // Phenol gives the formula C6H6O and a mass of about 94.11. The fingerprint array must not
        // be empty.
        assertEquals("C6H6O", resp.formula);
        assertEquals(94.11, resp.mass, 0.01);
        assertNotNull(resp.smilesOrSmarts);
        assertTrue(resp.fps.length > 0);
    }

    @Test
    void inDatabaseSimilarityOperatorCallsTheServer() throws Exception {
        RmiDirectory.instance().reset();
        NisDissimilarity op = new NisDissimilarity();
        op.setCxOptions(new CxOptions("dissimilarityMetric:Tanimoto"));
        JChemProperties jcp = new JChemProperties(null, null);
        // Results are text in the client's number format, so they are parsed with that same
        // NumberFormat.
        java.text.NumberFormat nf = RmiDirectory.instance().getNumberFormat();
        double same = nf.parse((String) op.execute(jcp, "Oc1ccccc1".getBytes(StandardCharsets.US_ASCII),
            "c1ccccc1O".getBytes(StandardCharsets.US_ASCII))).doubleValue();
        double other = nf.parse((String) op.execute(jcp, "CCCCCCCC".getBytes(StandardCharsets.US_ASCII),
            "c1ccccc1O".getBytes(StandardCharsets.US_ASCII))).doubleValue();
        // Phenol written two ways scores 1.0, and octane against phenol scores below 0.5.
        assertEquals(1.0, same, 1e-6);
        assertTrue(other < 0.5, "similarity " + other);
        // with a threshold the similar row matches and the other does not
        op.setDissimThreshold(0.5);
        assertEquals("1", op.execute(jcp, "Oc1ccccc1".getBytes(StandardCharsets.US_ASCII),
            "c1ccccc1O".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("0", op.execute(jcp, "CCCCCCCC".getBytes(StandardCharsets.US_ASCII),
            "c1ccccc1O".getBytes(StandardCharsets.US_ASCII)));
        // An unknown metric name reaches the client as RemoteException.
        op.setCxOptions(new CxOptions("dissimilarityMetric:NoSuchMetric"));
        assertThrows(RemoteException.class, () -> op.execute(jcp, "CC".getBytes(StandardCharsets.US_ASCII),
            "CC".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void tableScansAndIndexOperationsRunThroughRmi() throws Exception {
        ConnectionHandler conh = new ConnectionHandler();
        conh.setConnection(DriverManager.getConnection(DB, "sa", ""));
        // One phenol row is inserted into the shared MOLS table. The scan and the statistics below
        // expect one row.
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "MOLS", "");
        uh.setStructure("c1ccccc1O");
        uh.execute();
        uh.close();
        conh.close();
        UserInfo user = new UserInfo("sa", "");
        JCartIndexDescriptor d = new JCartIndexDescriptor("PUBLIC", "MOLS", "cd_structure", null, null,
            null, "MOLS", ConnectionHandler.DEFAULT_PROPERTY_TABLE, 0, 0, true);
        EvalTableScanner scanner = (EvalTableScanner) directory.get(Directory.EVALTABLESCANNER_SERVER);
        // The term atomCount() == 7 matches phenol's six carbons and one oxygen. dispose runs in
        // finally so the server-side scan is released even when the assertion fails.
        TableScan scan = scanner.scan(new EvalChemTermInfo(d, user, 1, "atomCount() == 7", null), 10);
        try {
            assertEquals(1, scan.getNextHits().length);
        } finally {
            scan.dispose();
        }
        // index operations go through the tunnel
        RmiTunnel tunnel = (RmiTunnel) directory.get(Directory.TUNNEL);
        // The tunnel takes a request object and returns the result. Here that is a text summary of
        // the index statistics that includes the row count.
        String stats = (String) tunnel.process(new FetchIndexStats(d, user));
        assertTrue(stats.contains("Rows: 1"), stats);
        // the structure search service is licensed: without a licence it is refused
        JchemSearch search = (JchemSearch) directory.get(Directory.JCHEMSEARCH_SERVER);
        // Structure search needs a licence, so both the hit count and MolSearch.search are refused
        // with a message that mentions it.
        RemoteException e = assertThrows(RemoteException.class,
            () -> search.getHitCount(new SearchInfo(d, user, 1, "c1ccccc1", null, "t:s", null)));
        assertTrue(String.valueOf(e.getMessage()).toLowerCase().contains("licen"), e.getMessage());
        beldetia.jchem.cartridge.rmi.MolSearch ms =
            (beldetia.jchem.cartridge.rmi.MolSearch) directory.get(Directory.MOLSEARCH_SERVER);
        assertInstanceOf(MolSearchImpl_Stub.class, ms);
        e = assertThrows(RemoteException.class, () -> ms.search(0, 2, "c1ccccc1".getBytes(StandardCharsets.US_ASCII),
            null, false, false, null, false, "Oc1ccccc1".getBytes(StandardCharsets.US_ASCII), false, false, false));
        assertTrue(String.valueOf(e.getMessage()).toLowerCase().contains("licen"), e.getMessage());
    }

    @Test
    void indexAndProfilerCallsGoThroughTheirStubs() throws Exception {
        try (Connection con = DriverManager.getConnection(DB, "sa", "")) {
            // An update log table for MOLS is created with one row. truncateUpdateLogTable must
            // leave it empty, which the count of 0 checks.
            con.createStatement().execute("CREATE TABLE MOLS_ULOG (RID VARCHAR2(64))");
            con.createStatement().execute("INSERT INTO MOLS_ULOG VALUES ('r1')");
            Index index = (Index) directory.get(Directory.INDEX_SERVER);
            assertInstanceOf(IndexImpl_Stub.class, index);
            index.truncateUpdateLogTable(new IndexingInfo(new JCartIndexDescriptor("PUBLIC", "MOLS",
                "cd_structure", null, null, null, "MOLS", ConnectionHandler.DEFAULT_PROPERTY_TABLE, 0, 0, true),
                new UserInfo("sa", ""), 1, null, null, 0));
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM MOLS_ULOG");
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
        JCartProfiler profiler = (JCartProfiler) directory.get(Directory.PROFILER);
        assertInstanceOf(JCartProfilerImpl_Stub.class, profiler);
        // The server runs in this JVM, so the host data it reports must equal this runtime's
        // processor count and VM version.
        assertEquals(Runtime.getRuntime().availableProcessors(), profiler.createHostEnv().nrOfCpus);
        assertEquals(System.getProperty("java.vm.version"), profiler.createJcsrvHost().jvmVersion);
        long id = profiler.startProfiling(new UserInfo("sa", ""));
        // The session is read directly on the server side, which works only because the server
        // shares this JVM. A profile point followed by the chunk "done" gives text of the form
        // digits;done.
        JCartProfilerImpl session = JCartProfilerImpl.getSession(id);
        session.newProfilePoint();
        session.addProfileChunk("done");
        assertTrue(session.getLastProfile().toString().matches("\\d+;done"), session.getLastProfile().toString());
        // The stop options are sent as ASCII bytes ending in the {STOPPROFILE_OPTIONS_END} marker.
        // A non-null result is the only thing checked.
        assertNotNull(profiler.stopProfiling(id, "force=true{STOPPROFILE_OPTIONS_END}".getBytes(StandardCharsets.US_ASCII)));
    }
}
