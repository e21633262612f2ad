/*
 * Prepares and loads a native COM bridge DLL once per JVM. start runs configure, install and init
 * in that order. configure picks the versioned dotfile directory. install fetches or locates a
 * natives jar and extracts the DLL and its licence file into that directory. init loads the DLL
 * and registers it through reflection. The static flags isStarted and failure make later start
 * calls return at once after a success or an IOException.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

public class Jacozoom {

    private static final String JACOZOOM_VERSION = "1_0";

    private static boolean isStarted = false;
    private static boolean failure = false;
    
    private File jacozoomDir = null;

    private String dllPath;

    private static final String libname = "izmjnicom.dll";
    private static final String licence = "21100624.LIC";
    private static final int licenceKey = 643128833;

    
	/**
	 * Synchronized so two threads cannot install and load at once. Only an IOException sets
	 * failure; a SecurityException from configure leaves both flags unchanged, so a later call
	 * tries again.
	 */
	public synchronized static void start() throws IOException {
        if (isStarted || failure) {
        	return;
        }
        Jacozoom jacozoom = new Jacozoom();
        try {
        	jacozoom.configure();
        	jacozoom.install();
        	jacozoom.init();
        } catch (IOException ie) {
        	failure = true;
        	throw ie;
        }
        isStarted = true;
    }
    
    private Jacozoom() {
      
    }

    private void init() throws IOException {
        if (!Environment.MSWINDOWS || Environment.UNTRUSTED) {
        	throw new UnsupportedPlatformException("Jacozoom features are not supported in this platform.");
        }
        configure();
        install();
        try {
			// System.load needs an absolute path, which is why install stores the canonical path
			// of the extracted DLL.
			System.load(dllPath);
			registerDll();
		} catch (UnsatisfiedLinkError ue) {
        	throw new IOException("File "+dllPath+" cannot be loaded, file did not found.");
		} catch (SecurityException se) {
        	throw new IOException("File "+dllPath+" cannot be loaded due to security problems.");
		} catch (NullPointerException ne) {
        	throw new IOException("Dll file name cannot be calculated for jacozoom.");
		}
    }

    private void configure() throws SecurityException {
        if (Environment.UNTRUSTED) {
        	throw new SecurityException("Non secure context: JacoZoom library is not accessible");
        }
        jacozoomDir = DotfileUtil.getDotFile("lib/jacozoom-"+JACOZOOM_VERSION);
    }

    private void install() throws IOException {
        if (!jacozoomDir.exists() && !jacozoomDir.mkdirs()) {
        	throw new IOException("Cannot create "+jacozoomDir.getAbsolutePath());
        }
        File f = new File(jacozoomDir, libname);
        File licenceF = new File(jacozoomDir, licence);

        URL u = Environment.getCodeBase();

        String nativeJarName;
        File natives = null;
        
        nativeJarName = getNativeJarName(null, null);

        // With a code base URL, the natives jar is downloaded into the install directory on each
        // call. Otherwise it is read from the local code base directory, under the RM-prefixed
        // name when running under Web Start from a non-URL code base.
        if (u != null) {
            u = new URL(u, nativeJarName);
            natives = new File(jacozoomDir, nativeJarName);
            Environment.downloadURL(u, natives);
        } else {
        	String codeBase = FindCodeBase.getCodeBaseDir();
        	if (Environment.JAVAWEBSTART && !FindCodeBase.isURL(codeBase)) {
        		nativeJarName = getNativeJarName("RM", null);
        	}
        	natives = new File(codeBase, nativeJarName);
        }
        // A DLL or licence already present is not extracted again, even from a newer natives jar.
        // The canRead checks then catch an extraction that produced nothing readable.
        if (!f.exists()) {
        	InstallFromJar.extractFromJar(natives, libname, jacozoomDir);
        }
        if (!f.canRead()) {
        	throw new IOException("Cannot find "+f.getAbsolutePath());
        }
        
        if (!licenceF.exists()) {
        	InstallFromJar.extractFromJar(natives, licence, jacozoomDir);
        }
        if (!licenceF.canRead()) {
        	throw new IOException("Cannot find "+licenceF.getAbsolutePath());
        }
        
        this.dllPath = f.getCanonicalPath();
    }

    private void registerDll() throws IOException {
        Method m = null;
        try {
            Class<?> pclass = Class.forName("com.inzoom.comjni.Dll");
            // The method is found by reflection, so the bridge class is needed only at run time.
            // Any failure, including a missing class, becomes an IOException.
            m = pclass.getMethod("runRoyaltyFree", String.class, Long.TYPE);
        } catch (Throwable e) {
        	throw new IOException("Cannot load com.inzoom.comjni.Dll.runRoyaltyFreeMethod(String,long)"+e.getMessage());
        }
        try {
	        if (dllPath != null && m != null) {
	            m.invoke(null, dllPath, new Long(licenceKey));
	        }
	    } catch (Throwable e) {
	        throw new IOException("Registration of OLE Dll was unsuccessful.");
	 	}
    }
    
	/**
	 * Prefix and suffix are applied only under Web Start. For example, ("RM", null) gives
	 * RMizmcom-natives.jar there and izmcom-natives.jar elsewhere.
	 */
	private String getNativeJarName(String prefix, String suffix) throws IOException {
		String str = "izmcom-natives.jar";
	
		if (Environment.JAVAWEBSTART) {
			if (prefix != null) {
				str = prefix + str;
			}
			if (suffix != null) {
				str = str + suffix;
			}
		}
		return str;
	}
}
