/*
 * Finds where classes and resources were loaded from: a jar file name, a code-base directory or
 * URL, or a resource URL. getEncodedAbsolutPath looks up a class-file resource through this class
 * and returns its still-encoded URL path, which getJarName and getCodeBaseDir then trim. Under
 * Java Web Start, a jar URL whose path does not end in the resource name is replaced by the JNLP
 * code base plus "lib/", fetched by getJwsCodeBase. getResource likewise rebuilds jar URLs from
 * the class's code source in that mode.
 */
package beldetia.util;

import beldetia.marvin.util.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class FindCodeBase {

    /**
     * Returns the name of the jar file containing the 
     * class with the specified classname. 
     * Returns null if the specified class is not in a jar-file.
     */
    public static String getJarName(String classname) {
        String jarName = null;
        // classname must be slash-separated, such as beldetia/util/FindCodeBase, because the
        // leading "/" makes the lookup absolute.
        String classfile = "/"+classname + ".class";
        String path = getEncodedAbsolutPath(classfile);
        // A jar resource path looks like file:/dir/app.jar!/pkg/Cls.class, so cutting "!" plus the
        // class file leaves file:/dir/app.jar, and File.getName keeps app.jar.
        String tail = "!"+classfile;
        if( path != null && path.endsWith(tail)) {
            String packagePath = path.substring(0, path.length()-tail.length());
            File f = new File(packagePath);
            jarName = f.getName();
        }
        return jarName;
    }
    /**
     * Resource path of this class itself, used by the no-argument getCodeBaseDir.
     */
    private static String classfile = "/beldetia/util/FindCodeBase.class";
    private static String getEncodedAbsolutPath(String resName) {
        URL resurl = FindCodeBase.class.getResource(resName);
        if (resurl == null) {
            return null;
        }
        String path = resurl.getPath();
        String protocol = resurl.getProtocol();
        // The substituted Web Start path holds no resource name, so getCodeBaseDir returns it
        // unchanged.
        if( Environment.JAVAWEBSTART
            && protocol.equals("jar") 
            && (!path.endsWith(resName))
            ) {
            path = getJwsCodeBase()+"lib/";
        }
        return path;
    }
    
    public static URL getResource(Class cls, String resName) {
    	URL retURL = cls.getResource(resName);
    	if(Environment.JAVAWEBSTART && retURL != null && "jar".equals(retURL.getProtocol()))
    	{
    		String absResName = resName;
    		// Relative names are made absolute against the class's package, e.g. "img.png" for a
    		// class in beldetia.util becomes "/beldetia/util/img.png".
    		if(!resName.startsWith("/")) {
    			Package pckg = cls.getPackage();
    			String pckgName = pckg.getName();
    			String pckgResNamePart = pckgName.replace('.', '/');
    			absResName = "/" + pckgResNamePart + "/" + resName;
    		}
    		// The jar URL is rebuilt as "jar:" + code-source location + "!" + absolute resource
    		// name.
    		URL codeBase = cls.getProtectionDomain().getCodeSource().getLocation();
    		String absURL = "jar:" + codeBase.toExternalForm() + "!" + absResName;
			try {
				retURL = new URL(absURL);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				retURL = null;
			}
    	}
    	return retURL;    	
    }
    
    /**
     * Returns the code base
     * directory of this class.
     */
    public static String getCodeBaseDir() {
        return getCodeBaseDir(classfile);
    }

    /**
     * Returns the code base
     * directory of the specified class file resource.
     */
    public static String getCodeBaseDir(String classfile) {

        String path = getEncodedAbsolutPath(classfile);
        if (path == null) {
            System.err.println("The code base can not be determined.");
            return null;
        }
        //CodeBase/[classFile]
        int indexURL = path.lastIndexOf(classfile);
        // Without the class file in the path, such as a Web Start code base, the path is returned
        // as found.
        if (indexURL == -1) {
            return path;
        }
        path = path.substring(0, indexURL);

        //a path file zip:/codebase/filename.zip!
        if (path.startsWith("file:")) {
            path = path.substring("file:".length()); //file codebase
        }
        // For a jar, e.g. /opt/app/lib/app.jar!, the "!" and the jar name are removed, leaving
        // /opt/app/lib/; a directory code base keeps its trailing path unchanged.
        if (path.endsWith("!")) {
            path = path.substring(0, path.length()-1);
            path = path.substring(0, path.lastIndexOf("/")+1);
        }
        //http://host/codebase
        if( path.startsWith("http://") || path.startsWith("https://")) {
            // Remote code bases are returned still encoded and not canonicalized.
            return path;
        }
        // Percent escapes such as %20 are decoded so File sees the real file name.
        String strPath = URLDecoder.decode(path);
        File f = new File(strPath);
        try {
            return f.getCanonicalPath();
        } catch (IOException ex) {
            System.err.println("Incorrect code base syntax:"+strPath);
            return null;
        }
    }

	/**
	 * <code>true</code> if the string is a valid URL.
	 * This method approves all URL that begin with http or https.
     */
    public static boolean isURL(String urlStr) {
        // Only the scheme prefix is checked; the rest of the string is not parsed.
        if( urlStr != null &&
            (urlStr.startsWith("http:") || urlStr.startsWith("https:"))
          ) {
            return true;
        }
        return false;
    }
    
    public static String getJwsCodeBase() {
    	if(!Environment.JAVAWEBSTART) {
    		return null;
    	}
    	try {
    		// The JNLP API is reached by reflection; any failure, including missing classes,
    		// yields null.
    		Class sm = Class.forName("javax.jnlp.ServiceManager");
    		Method lm = sm.getMethod("lookup", new Class[]{String.class});
    		Object basicService = lm.invoke(null, new Object[]{"javax.jnlp.BasicService"});
    		Class bs = basicService.getClass();
    		Method cb = bs.getMethod("getCodeBase", (Class[]) null);
    		Object url = cb.invoke(basicService, (Object[]) null);
    		return url.toString();
    	} catch (Throwable t) {
    		return null;
    	}
    }
}
