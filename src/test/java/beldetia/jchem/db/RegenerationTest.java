/*
 * Runs RegenerationChecker, PreRegeneration and DatabaseProperties against a PostgreSQL structure
 * table whose properties live in a separate property table. Each test starts from freshly created
 * tables: two rows with only the first marked precalculated, version properties set to 107, and
 * logp registered as a chemical-terms column. The tests then change version and status properties
 * and check what the checker reports, which rows precalculated data is copied into, and how the
 * property store reads back long values and lists structure tables.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RegenerationChecker and PreRegeneration on a structure table of the
 * PostgreSQL test database.
 */
class RegenerationTest {

    /**
     * Registered on the connection handler in setup, so every DatabaseProperties built from ch
     * reads and writes this table.
     */
    private static final String PROPS = "jcp_regen_test";
    private static final String T = "regen_t";

    private ConnectionHandler ch;
    private Connection con;
    private DatabaseProperties dp;

    private void exec(String sql) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Tables are dropped first, including the temp table PreRegeneration would use, so leftovers
     * from an earlier failed run cannot break creation.
     */
    @BeforeEach
    void createTables() throws Exception {
        ch = TestDatabase.connect();
        ch.setPropertyTable(PROPS);
        con = ch.getConnection();
        for (String t : new String[] {PROPS, T, PreRegeneration.getTempTableName(T)}) {
            exec("DROP TABLE IF EXISTS " + t);
        }
        DatabaseProperties.createPropertyTable(ch);
        exec("CREATE TABLE " + T + " (cd_id INTEGER PRIMARY KEY, cd_structure BYTEA, cd_smiles VARCHAR(100),"
                + " cd_pre_calculated SMALLINT DEFAULT 0 NOT NULL, logp DOUBLE PRECISION)");
        exec("INSERT INTO " + T + " (cd_id, cd_smiles, cd_pre_calculated) VALUES (1, 'old1', 1), (2, 'old2', 0)");
        dp = new DatabaseProperties(ch);
        // With 107 stored, the table counts as outdated; the first test expects result 1 and the
        // FULL regeneration type for it.
        dp.setProperty("table." + T + ".version", "107");
        dp.setProperty("table." + T + ".ctVersion", "107");
        // Registering logp as a chemical-terms column is why getColumnsToRegenerate later lists
        // logp.
        dp.setChemTermForColumn(T, "logp", "logP()");
    }

    @AfterEach
    void dropTables() throws Exception {
        for (String t : new String[] {PROPS, T, PreRegeneration.getTempTableName(T)}) {
            exec("DROP TABLE IF EXISTS " + t);
        }
        ch.close();
    }

    @Test
    void olderTablesNeedFullRegenerationNewerOnesAreReported() throws Exception {
        // A stored version below the current one gives 1; equal to it gives 0; one above it gives
        // 2; and an unknown table throws SQLException.
        assertEquals(1, RegenerationChecker.isRegenerationNeeded(T, dp));
        assertEquals(RegenerationConstants.REGENERATION_TYPE_FULL, RegenerationChecker.getRegenerationTypeForTable(dp, T));
        assertEquals(Arrays.asList(T), RegenerationChecker.getTablesToRegenerate(ch, RegenerationConstants.REGENERATION_TYPE_ANY));
        assertEquals(VersionInfo.JCHEM_TABLE_VERSION, RegenerationChecker.deduceTableVersion(T, dp));

        dp.setProperty("table." + T + ".version", "" + VersionInfo.JCHEM_TABLE_VERSION);
        dp.setProperty("table." + T + ".ctVersion", "" + VersionInfo.JCHEM_TABLE_VERSION);
        assertEquals(0, RegenerationChecker.isRegenerationNeeded(T, dp));
        dp.setProperty("table." + T + ".version", "" + (VersionInfo.JCHEM_TABLE_VERSION + 1));
        assertEquals(2, RegenerationChecker.isRegenerationNeeded(T, dp));
        assertThrows(SQLException.class, () -> RegenerationChecker.isRegenerationNeeded("no_such_table", dp));

        List<String> columns = RegenerationChecker.getColumnsToRegenerate(ch, T, RegenerationConstants.REGENERATION_TYPE_FULL);
        // Only cd_smiles and the chemical-terms column logp are listed; cd_id, cd_structure and
        // cd_pre_calculated are not.
        assertEquals(Arrays.asList("cd_smiles", "logp"), columns);
    }

    @Test
    void preRegeneratedDataIsCopiedOnlyToPrecalculatedRowsWhileValid() throws Exception {
        PreRegeneration pr = new PreRegeneration(ch);
        pr.createTempTable(T, RegenerationConstants.REGENERATION_TYPE_FULL);
        String temp = PreRegeneration.getTempTableName(T);
        assertEquals(RegenerationConstants.REGENERATION_TYPE_FULL, pr.getPreRegenerationType(T));
        // createTempTable leaves the status unset to ready, so the data counts as present only
        // after the status property is set below.
        assertFalse(pr.preRegeneratedDataExist(T), "status is still 'not ready'");

        exec("INSERT INTO " + temp + " (cd_id, cd_smiles, logp) VALUES (1, 'new1', 1.5), (2, 'new2', 2.5)");
        dp.setProperty("table." + T + "." + PreRegeneration.PROP_PREREGEN_STATUS, PreRegeneration.VALUE_STATUS_READY);
        assertTrue(pr.preRegeneratedDataExist(T));

        // Only row 1 has cd_pre_calculated = 1, so only it takes the temp values; row 2 keeps old2
        // and a null logp even though the temp table holds new2 and 2.5 for it.
        pr.applyRegeneratedData(T);
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT cd_smiles, logp FROM " + T + " ORDER BY cd_id")) {
            rs.next();
            assertEquals("new1", rs.getString(1));
            assertEquals(1.5, rs.getDouble(2));
            rs.next();
            assertEquals("old2", rs.getString(1));
            assertNull(rs.getObject(2));
        }

        // a changed table property makes the precalculated data invalid
        dp.setProperty("table." + T + ".standardizerConfig", "<config/>");
        // The changed standardizer property makes both checks false, even though the temp table
        // still holds its rows.
        assertFalse(pr.isValid(T));
        assertFalse(pr.preRegeneratedDataExist(T));

        // Removing the temp table also clears the stored pre-regeneration version, and counting
        // the dropped table throws.
        pr.removeTempTable(T);
        assertNull(pr.getVersion(T));
        assertThrows(SQLException.class, () -> DBUtil.getRowCount(con, temp));
    }

    @Test
    void propertiesKeepLongValuesAndListTheStructureTables() throws Exception {
        // The loop builds a value of about 1400 characters, 8 for the opening tag, 13 or 14 for
        // each step and 9 for the closing tag, which must read back unchanged.
        StringBuilder xml = new StringBuilder("<config>");
        for (int i = 0; i < 100; i++) {
            xml.append("<step n=\"").append(i).append("\"/>");
        }
        String longValue = xml.append("</config>").toString();
        dp.setProperty("table." + T + ".standardizerConfig", longValue);
        dp.setProperty("table." + T + ".preregen.version", "1");
        dp.setProperty("table.other_t.version", "5030");
        // A new instance has to read the values from the database rather than from the instance
        // that wrote them.
        DatabaseProperties again = new DatabaseProperties(ch);
        assertEquals(longValue, again.getProperty("table." + T + ".standardizerConfig"));
        // The expected list is other_t then the test table, and the preregen.version key adds no
        // extra table name.
        assertEquals(Arrays.asList("other_t", T), again.getStructureTableNames());
        assertEquals(Arrays.asList("logp"), Arrays.asList(again.getChemTermColumns(T)));
        again.deleteChemTermForColumn(T, "logp");
        // A deletion made through one instance is visible through the other.
        assertEquals(0, dp.getChemTermColumns(T).length);
        // With true as the second argument, the upper-cased table name still finds the table's
        // properties.
        assertEquals("107", new DatabaseProperties(ch, true).getTableProperties(T.toUpperCase()).get("version"));
        // No commit interval property is set, so the default value is returned.
        assertEquals(DatabaseOptions.DEFAULT_COMMIT_INTERVAL, DatabaseOptions.getCommitInterval(dp));
    }
}
