/*
 * Registers and unregisters an OLE server executable and reads back what the Windows registry
 * holds for it. A lazily created shared instance caches three strings: the local executable path,
 * the server path from the registry and the document CLSID. Each cache uses INVALID_VALUE to
 * remember a failed lookup, so callers get null or an exception instead of a retry. Under Web
 * Start the executable is first updated through InstallMarvinBeans; otherwise it is expected in
 * the code base directory. Registry reads go through WinReg.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class MarvinOleServer {
	private static final String OLESERVER_REGPATH = "HKCR\\MarvinOLE.Document\\protocol\\StdFileEditing\\server\\";
	private static final String OLESERVER_CLID = "HKCR\\MarvinOLE.Document\\CLSID\\";
	private static final String OLESERVEREXE = "marvinOLEServer.exe";
	private final static String INVALID_VALUE = "invalid_value";
	private static boolean DEBUG = false;

	private String registeredOLEServerPath = null;
	private String currentOLEServerPath = null;

	private static MarvinOleServer moleserv = null;

	private String MarvinDocClsid = null;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static MarvinOleServer currentMarvinOleServer() {
		if (moleserv == null) {
			moleserv = new MarvinOleServer();
		}
		return moleserv;
	}

	private void initCurrentOLEServerPath() throws IOException {
		if (currentOLEServerPath != null) {
			return;
		}
		// Set before any step that can throw. A failed first attempt therefore leaves
		// INVALID_VALUE, later calls return early, and runOLEServerExe reports the executable as
		// unavailable.
		currentOLEServerPath = INVALID_VALUE;
		File olefile = null;
		String codeBase = FindCodeBase.getCodeBaseDir();

		if (Environment.JAVAWEBSTART) {
			File installDir = DotfileUtil.getDotFile("lib/marvinbeans");
			olefile = new File(installDir, OLESERVEREXE);

			boolean exists = olefile.exists();

			URL u;

			if (FindCodeBase.isURL(codeBase)) {
				u = new URL(codeBase);
			} else {
				String ws = FindCodeBase.getJwsCodeBase();
				u = new URL(new URL(ws), "lib");
			}

			try {
				new InstallMarvinBeans(u, installDir);
			} catch (IOException e) {
				// A failed update is only logged when a copy of the executable already exists;
				// with no copy, the error propagates.
				if (exists) {
					System.err.println("Cannot update "
							+ installDir.getAbsolutePath() + " :\n"
							+ e.getMessage());
				} else {
					throw e;
				}
			}
		} else {
			olefile = new File(codeBase, OLESERVEREXE);
		}
		if (!olefile.exists()) {
			throw new IOException("Cannot find " + olefile.getAbsolutePath());
		}
		currentOLEServerPath = olefile.getCanonicalPath();
	}

	public void register() throws IOException, InterruptedException {
		String cb = FindCodeBase.getCodeBaseDir();
		File f = new File(cb, "jar.properties");
		// An existing jar.properties is never overwritten. It is written only when FindCodeBase
		// names a jar for beldetia/marvin/Sketch other than MarvinBeans.jar, giving a line such as
		// marvinjar.name=foo.jar. A write failure is only logged, and registration goes on.
		if (!f.exists()) {
			String jar = FindCodeBase.getJarName("beldetia/marvin/Sketch");
			if (jar != null && !jar.equals("MarvinBeans.jar")) {
				String str = "marvinjar.name=" + jar;
				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(f));
					bos.write(str.getBytes(), 0, str.length());
					bos.close();
				} catch (IOException e) {
					System.err.println("Cannot create " + f.getAbsolutePath());
				}
			}
		}
		runOLEServerExe("/Register");
	}

	public void unregister() throws IOException, InterruptedException {
		runOLEServerExe("/unregister");
	}

	private void runOLEServerExe(final String opt) throws IOException,
			InterruptedException {
		if (!Environment.isOLEServerPlatform()) {
			throw new UnsupportedPlatformException(
					"OLE Server (un)registration is not supported.");
		}

		initCurrentOLEServerPath();
		if (currentOLEServerPath.equals(INVALID_VALUE)) {
			throw new IOException("marvinOLEServer.exe is not available.");
		}

		String cmd = "\"" + currentOLEServerPath + "\"";
		if (opt != null) {
			cmd = cmd + " " + opt;
		}
		// Clearing the cached registry path makes the next getRegisteredOLEServerPath read the
		// registry again, after this command has changed it.
		if (WinReg.currentWinReg().isAvailable()) {
			registeredOLEServerPath = null;
		}

		String str;
		try {
			str = WinReg.runCommand(cmd);
			if (DEBUG) {
				System.err.println("command:" + cmd + "\n" + str);
			}
		} catch (IOException e) {
			throw new IOException(
					"Unknow I/O exception by running the following command:"
							+ cmd + "\n");
		} catch (InterruptedException e) {
			throw new InterruptedException("Running of " + cmd + " halt.");
		}
	}

	public String getRegisteredOLEServerPath() {
		if (registeredOLEServerPath == null) {
			String str = WinReg.currentWinReg().readReg(OLESERVER_REGPATH);
			// The last five characters of the registry value are cut off before the path is made
			// canonical, so a 30-character value keeps its first 25. A value of five characters or
			// fewer counts as invalid.
			if (str != null && str.length() > 5) {
				String path = str.substring(0, str.length() - 5);
				File f = new File(path);
				try {
					registeredOLEServerPath = f.getCanonicalPath();
				} catch (IOException e) {
					registeredOLEServerPath = INVALID_VALUE;
				}
			} else {
				registeredOLEServerPath = INVALID_VALUE;
			}
		}
		if (registeredOLEServerPath.equals(INVALID_VALUE)) {
			return null;
		}
		return registeredOLEServerPath;
	}

	public String getMarvinDocClsid() {
		// The CLSID is read once while WinReg is available, and its first and last characters are
		// dropped, so a 7-character value yields the middle 5. An empty or missing value, or an
		// unavailable WinReg, is cached as INVALID_VALUE and returned as null.
		if (MarvinDocClsid == null && WinReg.currentWinReg().isAvailable()) {
			String str = WinReg.currentWinReg().readReg(OLESERVER_CLID);
			StringBuffer sb = new StringBuffer(str != null ? str : "");
			if (sb.length() != 0) {
				sb.deleteCharAt(sb.length()-1);
				sb.deleteCharAt(0);
				MarvinDocClsid = sb.toString();
			} else {
				MarvinDocClsid = INVALID_VALUE;
			}
		} else {
			if (!WinReg.currentWinReg().isAvailable()) {
				MarvinDocClsid = INVALID_VALUE;
			}
		}
		if (MarvinDocClsid.equals(INVALID_VALUE)) {
			return null;
		}
		return MarvinDocClsid;
	}
}
