/*
 * Reads Windows registry values by running a VBScript helper with cscript. On first use, the
 * shared instance copies the ReadReg.vbs class resource into a temporary file that is deleted at
 * JVM exit. The static init_level then records the outcome, 1 for ready and -1 for failure, and
 * both isAvailable and readReg depend on it. MarvinOleServer also uses runCommand to run the OLE
 * server executable.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WinReg {
	public final static String INVALID_VALUE = "INVALID VALUE";
	private static boolean DEBUG = false;
	private static int init_level = 0;

	private static WinReg currentReg = null;
	private File regfile = null;

	private WinReg() {
		if (init_level != 0) {
			return;
		}
		try {
			regfile = installScript();
			init_level = 1;
		} catch (IOException e) {
			init_level = -1;
			System.err.println("WinReg:" + e.getMessage());
		}
	}

	public boolean isAvailable() {
		return init_level == 1;
	}

	public static WinReg currentWinReg() {
		if (currentReg == null) {
			currentReg = new WinReg();
		}
		return currentReg;
	}

	private static File installScript() throws IOException {
		if (!Environment.MSWINDOWS || Environment.UNTRUSTED) {
			throw new UnsupportedPlatformException(
					"Windows registry is not accessible");
		}
		File f = File.createTempFile("ReadReg", ".vbs");
		f.deleteOnExit();
		URL u = WinReg.class.getResource("ReadReg.vbs");
		if (u == null) {
			throw new IOException("Cannot find ReadReg.vbs");
		}
		Environment.downloadURL(u, f);
		return f;
	}

	public String readReg(String key) {
		if (!isAvailable() || !regfile.exists()) {
			return null;
		}
		try {
			// The //B switch runs cscript in batch mode, and the script's standard output becomes
			// the returned value.
			String cmd = "cscript.exe //B \"" + regfile + "\" \"" + key + "\"";
			return runCommand(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			System.err.println("Script halt");
		}
		return null;
	}
	
	static String runCommand(String cmd) throws IOException, InterruptedException {
		Runtime runtime = Runtime.getRuntime();
		int c = -1;
		if (DEBUG) {
			System.err.println(cmd);
		}
		Process p = runtime.exec(cmd);
		// Output is read only after the process has exited. Each byte is appended as one char, so
		// bytes above 127 become their Latin-1 characters.
		p.waitFor();
		InputStream is = p.getInputStream();
		StringBuffer sb = new StringBuffer();
		while ((c = is.read()) != -1) {
			sb.append((char) c);
		}
		is.close();
		p.destroy();
		return sb.toString();
	}
}
