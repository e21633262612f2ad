/*
 * Exercises structure tables end to end on PostgreSQL. TableInfo creates a table with a name
 * column and a mass() chemical-terms column, FileToSQLHandler imports SD files built from SMILES,
 * and JChemSearch, UpdateHandler, Regenerator, PreRegeneration and Updater then read and rewrite
 * that table. Each test starts and ends by dropping the property table, both structure tables and
 * their suffixed companions, so it runs on an empty schema. Tests that outdate a table set its
 * version property to 107 and overwrite generated columns, then check that the code under test
 * restores them.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.ConnectionHandler;
import beldetia.util.TestDatabase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Structure tables on the PostgreSQL test database: creation, file import,
 * regeneration and the table upgrade.
 */
class StructureTableTest {

    /**
     * Registered on the handler, so table creation and all DatabaseProperties instances use this
     * property table.
     */
    private static final String PROPS = "jcp_struc_test";
    private static final String T = "struc_t";
    private static final String OLD = "struc_old";

    private ConnectionHandler ch;
    private Connection con;

    private void exec(String sql) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    private void dropAll() throws SQLException {
        // Suffixed names cover companion tables such as the _UL log table checked in the upgrade
        // test; dropping them keeps one test's leftovers from reaching the next.
        for (String t : new String[] {PROPS, PROPS + "_CR", T, T + "_UL", T + "_PR", OLD, OLD + "_UL"}) {
            exec("DROP TABLE IF EXISTS " + t);
        }
    }

    @BeforeEach
    void connect() throws Exception {
        ch = TestDatabase.connect();
        ch.setPropertyTable(PROPS);
        con = ch.getConnection();
        dropAll();
    }

    @AfterEach
    void close() throws Exception {
        // The upgrade test switches autocommit off; restoring it here lets the drops commit even
        // if that test failed partway.
        con.setAutoCommit(true);
        dropAll();
        ch.close();
    }

    /**
     * Arguments come in SMILES/name pairs: each SMILES becomes a molfile, a trailing newline is
     * ensured, then a name data field and the $$$$ record end follow. An odd count throws at i +
     * 1.
     */
    private static String sdf(String... smilesAndNames) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < smilesAndNames.length; i += 2) {
            String mol = MolImporter.importMol(smilesAndNames[i]).toFormat("mol");
            sb.append(mol.endsWith("\n") ? mol : mol + "\n");
            sb.append("> <name>\n").append(smilesAndNames[i + 1]).append("\n\n$$$$\n");
        }
        return sb.toString();
    }

    /**
     * The property table must exist first because creation records the table in it; the returned
     * name is schema-qualified, as public.struc_t, and mass_ct is bound to the mass() expression.
     */
    private String createTable() throws SQLException {
        DatabaseProperties.createPropertyTable(ch);
        return TableInfo.createStructureTable(ch, T, 2, 0, false, "name VARCHAR(100), mass_ct DOUBLE PRECISION",
                Collections.singletonMap("mass_ct", "mass()"));
    }

    private int importSdf(String sdf, boolean duplicatesAllowed) throws Exception {
        return importSdf(new FileToSQLHandler(ch, T), sdf, duplicatesAllowed);
    }

    /**
     * TableInfo and DatabaseOptions are built anew on each call, and duplicatesAllowed is passed
     * straight to importFile, whose return value is the count of imported records.
     */
    private int importSdf(FileToSQLHandler fh, String sdf, boolean duplicatesAllowed) throws Exception {
        TableInfo ti = new TableInfo(ch, T);
        FileInfo fi = new FileInfo("test.sdf", "sdf");
        return fh.importFile(new ByteArrayInputStream(sdf.getBytes(StandardCharsets.UTF_8)),
                new ProgressWriter("import", 0, 10), new DatabaseOptions(ch), ti, 0, fi, true, duplicatesAllowed,
                false, false, false, false, null, false, true, true, null);
    }

    @Test
    void importFillsTheGeneratedColumnsAndRefusesDuplicates() throws Exception {
        String name = createTable();
        assertEquals("public." + T, name);
        assertTrue(new DatabaseProperties(ch).getStructureTableNames().contains(name));
        assertEquals(String.valueOf(VersionInfo.JCHEM_TABLE_VERSION),
                new DatabaseProperties(ch).getProperty("table." + name + ".ctVersion"));

        // OCC is ethanol written another way, so with duplicates refused it is skipped: three
        // records, two imported.
        int imported = importSdf(sdf("CCO", "ethanol", "c1ccccc1", "benzene", "OCC", "ethanol again"), false);
        assertEquals(2, imported);

        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT name, cd_formula, cd_sortable_formula, cd_molweight, cd_hash,"
                        + " cd_smiles, cd_fp1 + cd_fp2 + cd_fp3 + cd_fp4, mass_ct FROM " + T + " ORDER BY cd_id")) {
            assertTrue(rs.next());
            assertEquals("ethanol", rs.getString(1));
            assertEquals("C2H6O", rs.getString(2));
            // Each element count is padded to five digits: C2 becomes C00002, H6 becomes H00006
            // and O1 becomes O00001.
            assertEquals("C00002H00006O00001", rs.getString(3));
            assertEquals(46.07, rs.getDouble(4), 0.01);
            assertNotEquals(0, rs.getInt(5));
            assertNotNull(rs.getString(6));
            // mass_ct is filled from mass(), which matches the molecular weight of about 46.07.
            assertEquals(46.07, rs.getDouble(8), 0.01);
            assertTrue(rs.next());
            assertEquals("C6H6", rs.getString(2));
            assertFalse(rs.next());
        }
        // allowed duplicates are written
        assertEquals(1, importSdf(sdf("CCO", "ethanol 3"), true));
        assertEquals(3, DBUtil.getRowCount(con, T));
    }

    @Test
    void aSecondImportWithTheSameHandlerCountsOnlyItsOwnRecords() throws Exception {
        createTable();
        FileToSQLHandler fh = new FileToSQLHandler(ch, T);
        assertEquals(2, importSdf(fh, sdf("CCO", "ethanol", "c1ccccc1", "benzene"), true));
        assertEquals(1, importSdf(fh, sdf("CCN", "ethylamine"), true));
        // After two imports through one handler totalling three records, getProcessed reports 1,
        // the count of the latest import only.
        assertEquals(1, fh.getProcessed());
        assertEquals(3, DBUtil.getRowCount(con, T));
    }

    @Test
    void searchFindsSubstructuresAndExactMatchesAndColoursHits() throws Exception {
        createTable();
        importSdf(sdf("CCO", "ethanol", "Oc1ccccc1", "phenol", "CCN", "ethylamine"), true);
        JChemSearch s = new JChemSearch();
        s.setConnectionHandler(ch);
        s.setStructureTable(T);
        s.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        s.setSearchOptions(new JChemSearchOptions(SearchConstants.SUBSTRUCTURE));
        s.setQueryStructure("CC"); // SMARTS: aliphatic carbons, so phenol is no hit
        s.run();
        // Ids 1 and 3 are ethanol and ethylamine, in import order.
        assertArrayEquals(new int[] {1, 3}, s.getResults());
        // The filter limits candidates to ids 2 and 3, so only ethylamine remains.
        s.setFilterIDList(new int[] {2, 3});
        s.run();
        assertArrayEquals(new int[] {3}, s.getResults());

        // A null filter searches the whole table again.
        s.setFilterIDList(null);
        s.setQueryStructure("[#6]O"); // a query atom: not screened away from the aromatic carbon
        s.run();
        // Ethanol and phenol both have a carbon bonded to oxygen.
        assertArrayEquals(new int[] {1, 2}, s.getResults());
        s.setSearchOptions(new JChemSearchOptions(SearchConstants.FULL));
        // In FULL mode both *CO and OCC match only ethanol.
        s.setQueryStructure("*CO");
        s.run();
        assertArrayEquals(new int[] {1}, s.getResults());
        s.setQueryStructure("OCC");
        s.run();
        assertArrayEquals(new int[] {1}, s.getResults());

        HitColoringAndAlignmentOptions h = new HitColoringAndAlignmentOptions();
        h.coloring = true;
        s.setSearchOptions(new JChemSearchOptions(SearchConstants.SUBSTRUCTURE));
        s.setQueryStructure("CO");
        List<String> values = new ArrayList<String>();
        // values receives the name column's value for each requested hit, in hit order.
        Molecule[] hits = s.getHitsAsMolecules(new int[] {1}, h, List.of("name"), values);
        assertEquals(List.of("ethanol"), values);
        int coloured = 0;
        // The set numbers of the hit's atoms are expected to sum to 2 for the two-atom query CO.
        for (int i = 0; i < hits[0].getAtomCount(); i++) {
            coloured += hits[0].getAtom(i).getSetSeq();
        }
        assertEquals(2, coloured);
        s.setSearchOptions(new JChemSearchOptions(SearchConstants.SIMILARITY));
        // A similarity search on this table is expected to raise DatabaseSearchException.
        assertThrows(DatabaseSearchException.class, s::run);
    }

    @Test
    void updateHandlerTellsStereoisomersApartWritesNullTermsAndUpdatesAdditionalColumns() throws Exception {
        createTable();
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, T, "name");
        uh.setDuplicateFiltering(true);
        uh.setValueForAdditionalColumn(1, "butene");
        // With duplicate filtering on, E-butene (id 1) and Z-butene (id 2) are both inserted
        // because their stereo differs.
        uh.setStructure("C/C=C/C");
        assertEquals(1, uh.execute(true));
        uh.setStructure("C/C=C\\C");
        assertEquals(2, uh.execute(true));
        // This is the Z isomer written with a branch; execute returns -2, pointing at row 2, which
        // it duplicates.
        uh.setStructure("C(\\C)=C\\C");
        assertEquals(-2, uh.execute(true));
        uh.setEmptyStructuresAllowed(true);
        uh.setIgnoreChemicalTermsExceptions(true); // mass() of no atoms fails: the column stays null
        uh.setStructure("");
        // With empty structures allowed, the empty entry is inserted as row 3.
        assertEquals(3, uh.execute(true));
        uh.close();
        // In UPDATE mode, setID chooses row 1, and both its structure and its name column are
        // replaced.
        uh = new UpdateHandler(ch, UpdateHandler.UPDATE, T, "name");
        uh.setID(1);
        uh.setStructure("CCCC");
        uh.setValueForAdditionalColumn(1, "butane");
        uh.execute();
        uh.close();
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT name, cd_formula, mass_ct FROM " + T + " ORDER BY cd_id")) {
            rs.next();
            assertEquals("butane", rs.getString(1));
            assertEquals("C4H10", rs.getString(2));
            rs.next();
            rs.next();
            // Row 3, the empty structure, keeps a null mass_ct because its chemical term failed.
            assertNull(rs.getObject(3));
        }
    }

    @Test
    void regeneratorRewritesAnOutdatedTableWithSeveralThreads() throws Exception {
        String name = createTable();
        importSdf(sdf("CCO", "a", "CCN", "b", "CCC", "c", "c1ccncc1", "d", "CC(=O)O", "e"), true);
        DatabaseProperties dp = new DatabaseProperties(ch);
        // Generated columns and the chemical-terms column are overwritten, and version 107 marks
        // the table as outdated.
        exec("UPDATE " + T + " SET cd_formula = 'x', cd_hash = 0, mass_ct = NULL");
        dp.setProperty("table." + name + ".version", "107");

        // an outdated table is refused for writing
        SQLException e = assertThrows(SQLException.class, () -> new UpdateHandler(ch, UpdateHandler.INSERT, T, ""));
        assertTrue(e.getMessage().contains("older version"));

        // The regenerator is expected to finish without error, raise the version property to the
        // current one and restore every overwritten value.
        Regenerator r = new Regenerator(ch, T, false, null, null, new ProgressWriter("", 0, 1), 3);
        r.run();
        assertFalse(r.wasError);
        assertEquals(String.valueOf(VersionInfo.JCHEM_TABLE_VERSION), dp.getProperty("table." + name + ".version"));
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT count(*) FROM " + T
                        + " WHERE cd_formula = 'x' OR cd_hash = 0 OR mass_ct IS NULL")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void updaterUpgradesAnOldTableStepByStep() throws Exception {
        // An old schema is built by hand: a property table with 200-character values, 16
        // fingerprint columns with an index, and one row whose structure is the raw bytes of CCO.
        exec("CREATE TABLE " + PROPS + " (prop_name VARCHAR(200) NOT NULL PRIMARY KEY, prop_value VARCHAR(200))");
        StringBuilder fp = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            fp.append(", cd_fp").append(i).append(" INTEGER DEFAULT 0 NOT NULL");
        }
        exec("CREATE TABLE " + OLD + " (cd_id SERIAL PRIMARY KEY, cd_structure BYTEA NOT NULL, cd_smiles TEXT,"
                + " cd_formula VARCHAR(100), cd_molweight DOUBLE PRECISION" + fp + ")");
        exec("CREATE INDEX " + OLD + "_fp ON " + OLD + " (cd_fp1)");
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + OLD + " (cd_structure) VALUES (?)")) {
            ps.setBytes(1, "CCO".getBytes(StandardCharsets.US_ASCII));
            ps.executeUpdate();
        }
        DatabaseProperties old = new DatabaseProperties(ch);
        old.setProperty("table." + OLD + ".version", "107");
        old.setProperty("table." + OLD + ".tableType", "2");

        // Each step commits on its own; the loop runs until getNextUpdateInfo returns null, and
        // each step must return a non-null message.
        con.setAutoCommit(false);
        Updater u = new Updater(ch);
        List<String> steps = new ArrayList<String>();
        Updater.UpdateInfo ui;
        while ((ui = u.getNextUpdateInfo()) != null) {
            steps.add(ui.processingMessage);
            assertNotNull(u.performCurrentUpdate(new ProgressWriter("", 0, 1)));
            con.commit();
        }
        con.setAutoCommit(true);
        assertEquals(List.of("Prefixing names of structure tables", "Updating property table \"" + PROPS + "\"",
                "Altering tables", "Creating log tables", "Altering tables", "Altering tables",
                "Regenerating structure tables"), steps);

        // After the prefixing step the table is known by its schema-qualified name.
        String name = "public." + OLD;
        DatabaseProperties dp = new DatabaseProperties(ch);
        assertEquals(String.valueOf(VersionInfo.JCHEM_TABLE_VERSION), dp.getProperty("table." + name + ".version"));
        assertTrue(TableInfo.isTableExists(ch, name + "_UL"));
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT cd_formula, cd_sortable_formula, cd_hash, cd_fp1 FROM " + OLD)) {
            assertTrue(rs.next());
            assertEquals("C2H6O", rs.getString(1));
            // The formula columns, computed from the stored CCO bytes, show the regeneration step
            // ran.
            assertEquals("C00002H00006O00001", rs.getString(2));
            assertNotEquals(0, rs.getInt(3));
        }
        // A fresh Updater finds nothing more to do.
        assertTrue(new Updater(ch).getNextUpdateInfo() == null);
    }

    @Test
    void preCalculatedDataIsAppliedByTheUpdater() throws Exception {
        String name = createTable();
        importSdf(sdf("CCO", "a", "CCN", "b"), true);
        exec("UPDATE " + T + " SET cd_formula = 'x'");
        DatabaseProperties dp = new DatabaseProperties(ch);
        dp.setProperty("table." + name + ".version", "107");

        // Precalculation mode writes results to the temp table, two rows here, while the main
        // table keeps 'x' until the Updater applies them.
        assertTrue(UpdateHandler.recalculateTable(ch, name, false, null, null, null, new ProgressWriter("", 0, 1),
                RegenerationConstants.REGENERATION_MODE_PRECALCULATION));
        assertEquals(2, DBUtil.getRowCount(con, PreRegeneration.getTempTableName(name)));
        assertTrue(new PreRegeneration(ch).preRegeneratedDataExist(name));

        // Restricted to this table, the Updater offers a single step that copies the precalculated
        // data in and drops the temp table.
        Updater u = new Updater(ch, List.of(name));
        Updater.UpdateInfo ui = u.getNextUpdateInfo();
        assertEquals("Applying precalculated data", ui.processingMessage);
        assertEquals("Precalculation results have been set successfully",
                u.performCurrentUpdate(new ProgressWriter("", 0, 1)));
        assertTrue(u.getNextUpdateInfo() == null);
        assertFalse(TableInfo.isTableExists(ch, PreRegeneration.getTempTableName(name)));
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT count(*) FROM " + T + " WHERE cd_formula = 'x'")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void badSettingsGiveTheirErrors() throws Exception {
        createTable();
        DatabaseProperties dp = new DatabaseProperties(ch);
        // Each case fails on its own: table type 99, a table that already exists, a chemical term
        // on a column that does not exist, a commit interval of 0, and a property table used as a
        // structure table.
        assertThrows(SQLException.class, () -> TableInfo.createStructureTable(ch, "bad_t", 99, 0, false, null, null));
        assertThrows(SQLException.class, () -> TableInfo.createStructureTable(ch, T, 2, 0, false, null, null));
        assertThrows(SQLException.class,
                () -> TableInfo.saveChemTermColNamesAndExprs(ch, dp, "public." + T,
                        Collections.singletonMap("nosuchcol", "mass()")));
        assertThrows(IllegalArgumentException.class, () -> new ParallelStructTableUpdater().setCommitInterval(0));
        assertThrows(PropertyNotSetException.class, () -> new UpdateHandler(ch, UpdateHandler.INSERT, PROPS, ""));

        // A non-numeric fingerprint column count stops UpdateHandler construction; 16 is restored
        // before the next check.
        dp.setProperty("table.public." + T + ".fingerprint.numberOfStrucFPCols", "many");
        assertThrows(PropertyNotSetException.class, () -> new UpdateHandler(ch, UpdateHandler.INSERT, T, ""));
        dp.setProperty("table.public." + T + ".fingerprint.numberOfStrucFPCols", "16");

        // a chemical terms expression that does not parse stops the import when halting at errors
        dp.setProperty("table.public." + T + ".chemTerm.mass_ct", "nosuchfunction(");
        // The import is expected to throw with this unparsable expression.
        assertThrows(Exception.class, () -> importSdf(sdf("CCO", "x"), true));
    }
}
