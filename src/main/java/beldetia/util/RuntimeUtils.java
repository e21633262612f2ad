package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Operating system helpers: environment variables, platform test and
 * starting processes whose output is copied to given streams.
 */
public final class RuntimeUtils {

    private RuntimeUtils() {
    }

    /**
     * @param name the name of an environment variable
     * @return its value, <code>null</code> if it is not set
     */
    public static String getEnvVar(String name) {
	return System.getenv(name);
    }

    /**
     * @return <code>true</code> on Windows
     */
    public static boolean isWindows() {
	// The empty default means a missing os.name gives false instead of throwing.
	return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Starts a process. Its standard output and error are copied to the given
     * streams by background threads (discarded where the stream is
     * <code>null</code>); its standard input is closed.
     *
     * @param cmdarray the command and its arguments
     * @param dir      the working directory, <code>null</code> for the current one
     * @param out      where the process output goes
     * @param err      where the process error output goes
     * @return the running process
     * @exception IOException if the process cannot be started
     */
    public static Procezz startProcess(String[] cmdarray, File dir,
				       PrintStream out, PrintStream err)
	throws IOException
    {
	Process p = Runtime.getRuntime().exec(cmdarray, null, dir);
	// Closing stdin lets a child that reads input see end of file instead of waiting for input.
	p.getOutputStream().close();
	return new Procezz(p, out, err);
    }

    /**
     * A started process with the threads that copy its output.
     */
    public static class Procezz {

	private final Process process;
	private final Thread outPump;
	private final Thread errPump;

	Procezz(Process p, PrintStream out, PrintStream err) {
	    process = p;
	    // Both streams are drained even when the target is null, because a child whose output pipe
	    // fills can block.
	    outPump = pump(p.getInputStream(), out);
	    errPump = pump(p.getErrorStream(), err);
	}

	private static Thread pump(final InputStream in, final PrintStream to) {
	    Thread t = new Thread("process output") {
		@Override
		public void run() {
		    byte[] buf = new byte[4096];
		    try {
			int n;
			// read returns -1 at end of stream. Flushing each chunk makes output show up while the
			// process is still running.
			while ((n = in.read(buf)) > 0) {
			    if (to != null) {
				to.write(buf, 0, n);
				to.flush();
			    }
			}
		    } catch (IOException e) {
			// the process went away; nothing more to copy
		    } finally {
			try {
			    in.close();
			} catch (IOException e) {
			}
		    }
		}
	    };
	    // Daemon threads do not keep the JVM alive if the process never closes its output.
	    t.setDaemon(true);
	    t.start();
	    return t;
	}

	/**
	 * Waits for the process and for the copying of its output.
	 *
	 * @return the exit code of the process
	 * @exception InterruptedException if the waiting thread is interrupted
	 */
	public int waitFor() throws InterruptedException {
	    int code = process.waitFor();
	    // Joining the pumps means all output has been written to out and err before the exit code
	    // is returned.
	    outPump.join();
	    errPump.join();
	    return code;
	}

	/**
	 * Kills the process.
	 */
	public void destroy() {
	    process.destroy();
	}
    }
}
