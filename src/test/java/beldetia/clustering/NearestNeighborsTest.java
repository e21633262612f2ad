/*
 * Tests the nneib tool NearestNeighbors in a separate JVM through CliRun, because the tool ends
 * with System.exit. From a file or an SQL query of fingerprints, and optionally descriptors, the
 * tool writes each id followed by the ids within the dissimilarity threshold. Option errors and
 * input errors exit with status 1 and a message on standard error.
 */
package beldetia.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.util.ConnectionHandler;
import beldetia.util.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** nneib: neighbour lists of a chemical space file or query. */
class NearestNeighborsTest {

	/**
	 * This directory serves as both the working directory and user.home of the child JVM, so
	 * relative paths such as space.txt resolve inside it.
	 */
	@TempDir
	File dir;

	// 15 = 4 bits, 7 = 3 bits of them: Tanimoto dissimilarity 0.25; -16 shares no bit with
	// them; 0 has no bits (two empty fingerprints are at distance 0)
	static final String SPACE = "# id fingerprint\n10 15\n20 7\n30 -16\n40 0\n50 0\n";

	@Test
	void neighboursWithinThresholdFromFile() throws Exception {
		Files.writeString(new File(dir, "space.txt").toPath(), SPACE);
		// With -f 32 each fingerprint is one int. At threshold 0.3, ids 10 and 20 (0.25 apart) are
		// neighbours, 40 and 50 (both empty, distance 0) are neighbours, and 30 has none.
		CliRun r = CliRun.run(dir, NearestNeighbors.class, "-f", "32", "-t", "0.3", "-i", "space.txt", "-o", "out.txt");
		assertEquals(0, r.exit, r.err);
		// Carriage returns are stripped so the comparison also holds with Windows line endings.
		assertEquals("10 2\n20 1\n30\n40 5\n50 4\n", Files.readString(new File(dir, "out.txt").toPath()).replace("\r", ""));
	}

	@Test
	void neighboursFromQueryWithGeneratedIdsAndDescriptors() throws Exception {
		ConnectionHandler ch;
		try {
			ch = TestDatabase.connect();
		} catch (Exception e) {
			// The test is skipped, not failed, when no database is reachable.
			Assumptions.abort("test database not reachable: " + e.getMessage());
			return;
		}
		try (Statement st = ch.getConnection().createStatement()) {
			st.execute("DROP TABLE IF EXISTS nneib_space");
			st.execute("CREATE TABLE nneib_space (cd_id INT, cd_fp1 INT, d1 REAL)");
			// All three rows share fingerprint 15, so only the descriptor d1 can separate them.
			st.execute("INSERT INTO nneib_space VALUES (1, 15, 0.0), (2, 15, 0.2), (3, 15, 2.0)");
		}
		try {
			Properties p = TestDatabase.settings();
			// weighted descriptor distance: sqrt(0.5*0.2^2) = 0.14 for rows 1 and 2
			CliRun r = CliRun.run(dir, NearestNeighbors.class,
				"-d", p.getProperty(ConnectionHandler.KEY_DRIVER), "-u", p.getProperty(ConnectionHandler.KEY_URL),
				"-l", p.getProperty(ConnectionHandler.KEY_LOGIN), "-p", p.getProperty(ConnectionHandler.KEY_PASSWORD),
				"-q", "SELECT cd_fp1, d1 FROM nneib_space ORDER BY cd_id", "-g",
				"-f", "32", "-m", "1", "-w", "0.5", "-t", "0.3");
			assertEquals(0, r.exit, r.err);
			// With -g the ids 1 to 3 follow the row order. Row 3 lies sqrt(0.5*2.0^2) = 1.41 from
			// row 1 and sqrt(0.5*1.8^2) = 1.27 from row 2, both over 0.3, so its line lists no
			// neighbours. Without -o the lines go to standard output.
			assertEquals("1 2\n2 1\n3\n", r.out.replace("\r", ""));
		} finally {
			// The table is dropped in finally, so a failed assertion does not leave it behind for
			// the next run.
			try (Statement st = ch.getConnection().createStatement()) {
				st.execute("DROP TABLE nneib_space");
			}
			ch.close();
		}
	}

	@Test
	void optionAndInputErrorsExitWithOne() throws Exception {
		Files.writeString(new File(dir, "space.txt").toPath(), SPACE);
		// No fingerprint length is given with -f, which is an option error.
		CliRun r = CliRun.run(dir, NearestNeighbors.class, "-t", "0.3", "-i", "space.txt");
		assertEquals(1, r.exit);
		assertTrue(r.err.startsWith("Error:"), r.err);
		r = CliRun.run(dir, NearestNeighbors.class, "-f", "48", "-t", "0.3", "-i", "space.txt");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("dividable by 32"), r.err);
		r = CliRun.run(dir, NearestNeighbors.class, "-f", "64", "-t", "0.3", "-i", "space.txt");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("Line 2: 3 values expected, 2 found"), r.err);
		// A trailing unknown option is rejected even when every required option is present.
		r = CliRun.run(dir, NearestNeighbors.class, "-f", "32", "-t", "0.3", "-i", "space.txt", "-x");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("Unknown or unnecessary parameter: -x"), r.err);
	}
}
