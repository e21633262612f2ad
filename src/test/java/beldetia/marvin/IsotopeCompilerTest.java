/*
 * Runs IsotopeCompiler as a command-line program on a small whitespace-separated isotope table and
 * decodes the start of the gzip data file it writes. The data file starts with an unsigned count
 * of rows. After it come, for each isotope, a flag byte, a neutron count, an encoded mass and,
 * when a flag bit says so, an abundance.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.clustering.CliRun;

class IsotopeCompilerTest {

	@Test
	void compilesTableIntoGzipDataFileThatReadsBack(@TempDir Path dir) throws Exception {
		Path txt = dir.resolve("isotopes.txt");
		Files.writeString(txt, "Atno Neutrons Mass Abundance\n"
			+ "1 0 1.007825032 0.999885\n"
			+ "1 1 2.014101778 0.000115\n"
			+ "1 2 3.016049278 0\n"
			+ "2 1 3.016029319 0.000054\n"         // below 1e-4: read back in plain notation
			+ "2 2 4.002603254 0.999946\n");
		// The program runs in the temporary directory and writes isotopes.data there. A nonzero
		// exit shows its error output in the failure message.
		CliRun run = CliRun.run(dir.toFile(), IsotopeCompiler.class, txt.toString());
		assertEquals(0, run.exit, run.err);

		Path data = dir.resolve("isotopes.data");
		assertTrue(Files.exists(data));
		try (DataInputStream d = new DataInputStream(new GZIPInputStream(new FileInputStream(data.toFile())))) {
			// The count is read as an unsigned short: five table rows give 5.
			assertEquals(5, d.readShort() & 0xFFFF);
			byte first = d.readByte();
			assertEquals(0x03, first & 0x03);           // new element, abundance follows
			assertEquals(9, (first >> 2) & 0x0F);       // 9 decimal digits in the mass
			assertEquals(0, d.readByte());              // neutrons of the first isotope
			// The mass is rebuilt as atomic number plus neutrons plus int/2e9 minus 0.125. For
			// example, 1.007825032 is stored as 265650064, because (0.007825032 + 0.125) times 2e9
			// is 265650064.
			double mass = 1 + 0 + d.readInt() / 2000000000.0 - 0.125;
			assertEquals(1.007825032, mass, 1e-9);
			// The abundance is stored times 1e7, so 0.999885 is read back as 9998850.
			assertEquals(9998850, d.readInt());
		}
	}
}
