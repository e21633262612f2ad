/*
 * Runs the command-line structure importer against an in-memory H2 database in Oracle mode. It
 * loads SDfiles built from SMILES into tables created beforehand, each with a matching sequence.
 * One test limits the import to two of three records and checks the ids, the mapped names and the
 * stored structures. The other checks that a record without the mapped data field gets a null in
 * that column while the records around it stay in their own rows. Both tests use one named
 * database, so each test has its own table and sequence.
 */
package beldetia.jchem.cartridge.importer;

import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The structure importer loading an SD file into a table of the H2 stand-in of the database.
 */
class JccImporterTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so the
     * connection the importer opens from --url and the test's own connection see the same tables.
     */
    static final String DB = "jdbc:h2:mem:jccimp;MODE=Oracle;DB_CLOSE_DELAY=-1";

    /**
     * A fresh directory for each test holds the SDfile passed to --inputfile.
     */
    @TempDir
    File dir;

    /**
     * Turns the SMILES into a molfile, then appends a NAME data field and the $$$$ delimiter,
     * giving one complete SDfile record.
     */
    static String record(String smiles, String name) throws Exception {
        Molecule m = new MolHandler(smiles.getBytes(StandardCharsets.US_ASCII)).getMolecule();
        return m.toFormat("mol") + "> <NAME>\n" + name + "\n\n$$$$\n";
    }

    @Test
    void importsStructuresAndMappedFieldsWithIdsFromTheSequence() throws Exception {
        File sdf = new File(dir, "in.sdf");
        Files.write(sdf.toPath(), (record("CCO", "ethanol") + record("c1ccccc1", "benzene")
            + record("CC(=O)O", "acetic acid")).getBytes(StandardCharsets.US_ASCII));
        try (Connection con = DriverManager.getConnection(DB, "sa", "");
                Statement st = con.createStatement()) {
            // on the stand-in the table is made beforehand (H2 does not report a missing table
            // with Oracle's error code 942, on which the importer creates it), and with a
            // character column: CLOB values go through Oracle's temporary LOBs
            st.execute("CREATE TABLE MOLS (cd_id NUMBER NOT NULL PRIMARY KEY, structure VARCHAR2(4000),"
                + " name VARCHAR2(100))");
            // A fresh sequence named after the table with the _pksq suffix; the first imported row
            // is expected to get cd_id 1.
            st.execute("CREATE SEQUENCE MOLS_pksq");
            // --field-col-map NAME=name copies the SDfile NAME field into the name column, and
            // --record-count 2 stops after the second of the three records; the return value is
            // the number of records imported.
            long n = JccImporter.mainUc(new String[] { "--driver", "org.h2.Driver", "--url", DB,
                "-l", "sa", "-p", "", "--inputfile", sdf.getPath(), "--table", "MOLS",
                "--field-col-map", "NAME=name", "--record-count", "2" });
            assertEquals(2, n);
            try (ResultSet rs = st.executeQuery("SELECT cd_id, name, structure FROM MOLS ORDER BY cd_id")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals("ethanol", rs.getString(2));
                // The stored structure is parsed back and compared by formula, so any valid text
                // form of ethanol passes.
                assertEquals("C2H6O", new MolHandler(rs.getString(3).getBytes(StandardCharsets.US_ASCII))
                    .getMolecule().getFormula());
                assertTrue(rs.next());
                assertEquals("benzene", rs.getString(2));
                // The third record, acetic acid, was not imported because of the record count.
                assertFalse(rs.next());
            }
        }
        assertThrows(IllegalArgumentException.class, () -> JccImporter.mainUc(new String[] { "--bad" }));
    }

    @Test
    void recordWithoutAMappedFieldGoesIntoTheRightColumns() throws Exception {
        File sdf = new File(dir, "in2.sdf");
        Molecule m = new MolHandler("CCN".getBytes(StandardCharsets.US_ASCII)).getMolecule();
        // The middle record is a bare molfile followed by $$$$, with no NAME field.
        Files.write(sdf.toPath(), (record("CCO", "ethanol") + m.toFormat("mol") + "$$$$\n"
            + record("CC(=O)O", "acetic acid")).getBytes(StandardCharsets.US_ASCII));
        try (Connection con = DriverManager.getConnection(DB, "sa", "");
                Statement st = con.createStatement()) {
            st.execute("CREATE TABLE MOLS2 (cd_id NUMBER NOT NULL PRIMARY KEY, structure VARCHAR2(4000),"
                + " name VARCHAR2(100))");
            st.execute("CREATE SEQUENCE MOLS2_pksq");
            // Without --record-count all three records are imported, so the call returns 3.
            assertEquals(3, JccImporter.mainUc(new String[] { "--driver", "org.h2.Driver", "--url", DB,
                "-l", "sa", "-p", "", "--inputfile", sdf.getPath(), "--table", "MOLS2",
                "--field-col-map", "NAME=name" }));
            try (ResultSet rs = st.executeQuery("SELECT cd_id, name FROM MOLS2 ORDER BY cd_id")) {
                assertTrue(rs.next());
                assertEquals("ethanol", rs.getString(2));
                assertTrue(rs.next());
                // The record without a name still takes the next id, 2, and gets a null name, so
                // acetic acid is not shifted into its row.
                assertEquals(2, rs.getInt(1));
                assertNull(rs.getString(2));
                assertTrue(rs.next());
                assertEquals("acetic acid", rs.getString(2));
            }
        }
    }
}
