/*
 * Runs the sketcher's main with --help and checks the usage text on the standard output.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The sketcher application's start: its resources load and the help is printed. */
class SketchTest {

	@Test
	void helpOptionPrintsUsageWithoutOpeningAWindow() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The help goes to System.out, which is swapped for a buffer and restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			Sketch.main(new String[] {"--help"});
		} finally {
			System.setOut(old);
		}
		String s = out.toString();
		assertTrue(s.startsWith("MarvinSketch "), s);
		assertTrue(s.contains("Usage: msketch [options] [files or URLs...]"), s);
	}
}
