package beldetia.clustering;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command line program of the build in its own JVM (for programs that end with
 * System.exit).
 */
public final class CliRun {

	public final int exit;
	public final String out;
	public final String err;

	private CliRun(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	/**
	 * Starts the same java binary and class path as the tests, with dir as working directory.
	 * cli.out and cli.err are overwritten on each call.
	 */
	public static CliRun run(File dir, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// settings of the tools go to a scratch home
		cmd.add("-Duser.home=" + dir.getAbsolutePath());
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		File o = new File(dir, "cli.out");
		File e = new File(dir, "cli.err");
		// Output goes to files rather than pipes, so a talkative child cannot block on a full pipe
		// while waitFor waits.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(o).redirectError(e).start();
		// After 120 s the child is killed and the test fails instead of hanging.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("timeout: " + cmd);
		}
		// The files are read only after the child has exited, so they are complete.
		return new CliRun(p.exitValue(), Files.readString(o.toPath(), StandardCharsets.UTF_8),
			Files.readString(e.toPath(), StandardCharsets.UTF_8));
	}
}
