/*
 * Reads and writes boolean flags stored as DWORD values under HKEY_CURRENT_USER through the
 * JNIRegistry library. The constructor runs configure, install and Registry.init in that order.
 * configure picks the directory for the native library, and install fetches or locates the natives
 * jar and extracts the DLL if it is absent. The DLL's absolute path is then handed to
 * Registry.init. Any Throwable along the way, including link errors, surfaces as an IOException
 * with the same message.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class WindowsRegistryUtil {
	/**
	 * Static and reassigned by every configure call, so all instances share the directory chosen
	 * last.
	 */
	private static File JNIRegistryDir = null;
	private static String libname = "chemaxonregistry.dll";

	private File jniRegistryNativelibraryFile = null;
	private RegistryKey registry;

	public WindowsRegistryUtil() throws IOException {
		try {
			configure();
			install();
			Registry.init(jniRegistryNativelibraryFile.getAbsolutePath());
			registry = Registry.HKEY_CURRENT_USER;
		} catch (Throwable ue) {
			throw new IOException(ue.getMessage());
		}
	}

	private void configure() throws SecurityException {
		if (Environment.UNTRUSTED) {
			throw new SecurityException(
					"Non secure context: JNIRegistry library is not accessible");
		}
		// Under Web Start or as an applet, the library goes into the dotfile lib directory;
		// otherwise it sits in the code base directory.
		if (Environment.JAVAWEBSTART || Environment.APPLET) {
			JNIRegistryDir = DotfileUtil.getDotFile("lib/");
		} else {
			JNIRegistryDir = new File(FindCodeBase.getCodeBaseDir());
		}
	}

	private void install() throws IOException {
		if (!JNIRegistryDir.exists() && !JNIRegistryDir.mkdirs()) {
			throw new IOException("Cannot create "
					+ JNIRegistryDir.getAbsolutePath());
		}
		jniRegistryNativelibraryFile = new File(JNIRegistryDir, libname);

		URL u = Environment.getCodeBase();

		String codeBase = FindCodeBase.getCodeBaseDir();
		String nativeJarName = getNativeJarName(codeBase);
		File natives = null;
		// Under Web Start, a code base given as a URL takes precedence over
		// Environment.getCodeBase as the download location.
		if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codeBase)) {
			u = new URL(codeBase);
		}
		if (u != null) {
			u = new URL(u, nativeJarName);
			natives = new File(JNIRegistryDir, nativeJarName);
			Environment.downloadURL(u, natives);
		} else {
			natives = new File(codeBase, nativeJarName);
		}
		if (!jniRegistryNativelibraryFile.exists()) {
			InstallFromJar.extractFromJar(natives, libname, JNIRegistryDir);
		}
		if (!jniRegistryNativelibraryFile.canRead()) {
			throw new IOException("Cannot find "
					+ jniRegistryNativelibraryFile.getAbsolutePath());
		}
	}

	private String getNativeJarName(String codeBase) throws IOException {
		String str = "chemaxonregistry-native.jar";
		// Under Web Start from a non-URL code base, the jar name gets the prefix RM.
		if (Environment.JAVAWEBSTART && !FindCodeBase.isURL(codeBase)) {
			str = "RM" + str;
		}
		return str;
	}

	public boolean getBooleanFromDWord(String keyPath, String name)
			throws IOException {
		try {
			RegistryKey key = registry.openSubKey(keyPath);
			RegistryValue v = key.getValue(name);
			// A value that is not a DWORD is rejected rather than read as false. Any nonzero
			// DWORD, for example 2, reads as true.
			if (!(v instanceof com.ice.jni.registry.RegDWordValue)) {
				throw new IOException(
						"The given key has not a dword value with the given name.");
			}
			boolean out = false;
			int i = ((RegDWordValue) v).getData();
			if (i != 0) {
				out = true;
			}
			return out;
		} catch (NoSuchKeyException nske) {
			throw new IOException(nske.getMessage());
		} catch (RegistryException re) {
			throw new IOException(re.getMessage());
		} catch (UnsatisfiedLinkError ue) {
			throw new IOException(ue.getMessage());
		}
	}

	public void setBooleanAsDword(String keyPath, String name, boolean value)
			throws IOException {
		try {
			// true is stored as 1 and false as 0. Library exceptions and link errors are rethrown
			// as IOException with the same message.
			RegistryKey key = registry.openSubKey(keyPath, 4);
			RegDWordValue v = new RegDWordValue(key, name);
			v.setData(value ? 1 : 0);
			key.setValue(v);
		} catch (NoSuchKeyException nske) {
			throw new IOException(nske.getMessage());
		} catch (RegistryException re) {
			throw new IOException(re.getMessage());
		} catch (UnsatisfiedLinkError ue) {
			throw new IOException(ue.getMessage());
		}
	}

}
