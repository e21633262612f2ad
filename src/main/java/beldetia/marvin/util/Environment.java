package beldetia.marvin.util;

import beldetia.marvin.modules.win.MarvinOleServer;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * The <TT><B>Environment</B></TT> class contains mostly static methods
 * used for getting information about the execution environment.
 */
public class Environment {
    public static final boolean LINUX;
    public static final boolean MACOS;
    public static final boolean MSWINDOWS;
    /**
     * Set when a security manager denies reading user.home; untrusted code is always treated as an
     * applet.
     */
    public static final boolean UNTRUSTED;
    public static final boolean APPLET;
    public static final boolean LIKELY_COMMAND_LINE;
    public static final boolean JAVAWEBSTART;
    /**
     * True if the Java version is at least 1.4.
     */
    public static final boolean JAVA14_COMPATIBLE;
    /**
     * True if the Java version is at least 1.4.2.
     */
    public static final boolean JAVA142_COMPATIBLE;
    /**
     * True if the Java version is at least 1.5.
     */
    public static final boolean JAVA15_COMPATIBLE;
    /**
     * True if the Java version is at least 1.6.
     */
    public static final boolean JAVA16_COMPATIBLE;
    /**
     * True if running as trusted code and Java >= 1.4.
     */
    public static final boolean IMAGECOPY_ENABLED;
    /**
     * Cached tri-state: -1 means not yet computed, 1 means in a jar, 0 means not in a jar.
     */
    private static int isMarvinInJar = -1;
    private static URL codeBase = null;
    private static boolean isSkinEnabled = false;

    static {
        String os = System.getProperty("os.name");
        // All three OS flags use prefix matching, so at most one of them is true, and none is true
        // on other systems. A null os.name would throw here during class initialization.
        LINUX = os.startsWith("Linux");
        MACOS = os.startsWith("Mac OS");
        MSWINDOWS = os.startsWith("Windows");

        boolean untrusted = false;
        try {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null)
                sm.checkPropertyAccess("user.home");
        } catch (Throwable e) {
            // Any failure of the check, not only a SecurityException, marks the code as untrusted.
            untrusted = true;
        }
        UNTRUSTED = untrusted;

        boolean applet;
        if (UNTRUSTED)
            applet = true;
        else {
            applet = false;
            // Code that is not untrusted counts as an applet only when this system property equals
            // exactly "true".
            String appletIndicator = System.getProperty("os.name.applet");
            if (appletIndicator != null)
                if (appletIndicator.equals("true"))
                    applet = true;
        }
        APPLET = applet;

        boolean jws = false;
        // Web Start detection is skipped for applets, so JAVAWEBSTART and APPLET are never both
        // true.
        if (!APPLET) {
            try {
                jws = System.getProperty("deployment.javaws.version") != null
                        || System.getProperty("javawebstart.version") != null;
            } catch (Throwable e) {
            }
        }
        JAVAWEBSTART = jws;


        String javaVersion = System.getProperty("java.version");
        // Each flag builds on the previous one by excluding more version prefixes, so any version
        // string not matching an excluded prefix, for example "17.0.2", sets all four flags true.
        // "1.4.1_07" sets only JAVA14_COMPATIBLE.
        JAVA14_COMPATIBLE = !javaVersion.startsWith("1.3")
                && !javaVersion.startsWith("1.2")
                && !javaVersion.startsWith("1.1")
                && !javaVersion.startsWith("1.0");
        JAVA142_COMPATIBLE = JAVA14_COMPATIBLE
                && !javaVersion.startsWith("1.4.1");
        JAVA15_COMPATIBLE = JAVA142_COMPATIBLE
                && !javaVersion.startsWith("1.4");
        JAVA16_COMPATIBLE = JAVA15_COMPATIBLE
                && !javaVersion.startsWith("1.5");

        IMAGECOPY_ENABLED = JAVA14_COMPATIBLE && !UNTRUSTED;

        // Runs last because checkCommandLine() reads MACOS, which must already be set.
        LIKELY_COMMAND_LINE = checkCommandLine();
    }

    private static boolean checkCommandLine() {
        try {
            String home = System.getProperty("user.home");
            String cwd = System.getProperty("user.dir");
            // Launching with the working directory equal to the home directory is taken as not a
            // command-line start.
            if (home == null || cwd == null || home.equals(cwd))
                return false;
            String shell = System.getenv("SHELL");
            if (shell == null)
                return false;
            if (shell.equals("/bin/sh"))
                return false;
            // On Mac OS, a missing TERM variable is taken to mean no terminal.
            if (MACOS && System.getenv("TERM") == null)
                return false;
            return true;
        } catch (Throwable e) {
            // Let's not make any assumptions here.
        }
        return false;
    }

    /**
     * Tries to decide whether the current user has administrative rights.
     * The method returns true if it successfully creates a file in the Java
     * runtime directory or on Windows platforms in the Windows system
     * directory.
     * In case of security restrictions it returns false.<br>
     * <b>Warning:</b> not completely reliable.
     */
    public static synchronized boolean isAdmin() {
        boolean admin = false;

        if (!UNTRUSTED)
            try {
                File f = null;

                if (MSWINDOWS) {
                    String libPath = System.getProperty("java.library.path");
                    StringTokenizer st = new StringTokenizer(libPath,
                            System.getProperty("path.separator"));
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        String s1 = s.toLowerCase();
                        // The path element is matched case-insensitively, with or without a
                        // trailing backslash.
                        if (s1.endsWith("\\system32") || s1.endsWith("\\system32\\")) {
                            f = new File(s);
                            break;
                        }
                    }
                }
                if (f == null)
                    f = new File(System.getProperty("java.home"));
                if (f.exists() && f.isDirectory()) {
                    // Write access is probed by creating and deleting a one-byte file in that
                    // directory. If the write fails, the IOException is caught and the method
                    // returns false.
                    f = new File(f, ".beldetia-writecheck.tmp");
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(0);
                    fos.close();
                    f.delete();
                    admin = true;
                }
            } catch (java.io.IOException ie) {
            } catch (java.lang.SecurityException se) {
            }
        return admin;
    }

    /**
     * Sets whether a skin is enabled.
     */
    public static synchronized void setSkinEnabled(boolean skinIsEnabled) {
        isSkinEnabled = skinIsEnabled;
    }

    /**
     * Indicates whether a skin is active.
     *
     * @return true if an explicitly installed skin is active
     */
    public static boolean isSkinEnabled() {
        return isSkinEnabled;
    }

    /**
     * Installs JGoodies Looks plastic look-and-feels if the JGoodies Looks
     * classes are available.
     *
     * @param wantXPLF determines that if the Plastic XP LaF should be
     *                 set after installation
     * @return true if succeeds, false if fails
     */
    public static boolean installPlasticLookAndFeel(boolean wantXPLF) {
        try {
            // The JGoodies classes are loaded reflectively, so this compiles and runs without
            // them. If any class is missing, or any step fails, the method returns false; the
            // look-and-feels installed before that failure stay installed.
            Class plasticLF = Class.forName(
                "com.jgoodies.looks.plastic.PlasticLookAndFeel");
            Class plasticTheme = Class.forName(
                "com.jgoodies.looks.plastic.PlasticTheme");
            Method setTheme = plasticLF.getMethod("setPlasticTheme",
                new Class[]{plasticTheme});
            Object skyBluer = Class.forName(
                "com.jgoodies.looks.plastic.theme.SkyBluer").getConstructor(new Class[]{}).
                    newInstance(new Object[]{});
            setTheme.invoke(null, new Object[]{skyBluer});
            UIManager.installLookAndFeel("JGoodies Plastic XP",
                "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            UIManager.installLookAndFeel("JGoodies Plastic",
                "com.jgoodies.looks.plastic.PlasticLookAndFeel");
            if (wantXPLF)
                UIManager.setLookAndFeel((LookAndFeel) Class.forName(
                    "com.jgoodies.looks.plastic.PlasticXPLookAndFeel").
                        getConstructor(new Class[]{}).
                    newInstance(new Object[]{}));

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the code base of the applet, if it was defined.
     *
     * @return the code base URL if defined, null otherwise
     * @see #getResourceAsStream(Class, String)
     */
    public static URL getCodeBase() {
        return codeBase;
    }

    /**
     * Sets the identity of the applet code base location.
     */
    public static synchronized void setCodeBase(URL applet_codebase) {
        codeBase = applet_codebase;
        try {
            // A null argument makes toString() throw a NullPointerException, which is not caught
            // here. The static field has already been set to null by then.
            System.setProperty("beldetia.marvin.util.codeBase",
                    applet_codebase.toString());
        } catch (SecurityException se) {
        }
    }

    /**
     * Determines if the application is a desktop application under
     * Mac OS X. The method returns always false.
     */
    public static boolean isDesktopApplication() {
        return false;
    }

    /**
     * Registers the application as a desktop application under Mac OS X.
     * Does nothing.
     */
    public static void registerAsDesktopApplication() {
    }

    /**
     * MSpace available returns true if it seems to be installed only.
     */
    public static boolean isMSpaceEnabled() {
        boolean mspaceAvailable = false;
        if (!UNTRUSTED && JAVA15_COMPATIBLE) {
            mspaceAvailable = true;
            // With no code base set, availability depends on whether the installer class can be
            // loaded; with a code base it is assumed available.
            if (getCodeBase() == null) {
                try {
                    Class.forName("beldetia.marvin.space.MSpaceInstaller");
                } catch (Exception ex) {
                    mspaceAvailable = false;
                }
            }
        }
        return mspaceAvailable;
    }

    /**
     * Gives an <TT><I>InputStream</I></TT> for reading the data of a resource.
     * First it tries to redirect it to <TT><I>java.lang.Class.
     * getResourceAsStream(String)</I></TT>,
     * than tries to get a connection to the applet code base. If fails, returns
     * <TT><I>null</I></TT>.
     *
     * @param class_  the class whose ClassLoader should be used to load the class
     * @param resName the name of the desired resource
     * @see #getCodeBase()
     * @see #setCodeBase(URL)
     */
    public static InputStream getResourceAsStream(Class<?> class_, String resName) {
        InputStream is;
        try {
            is = class_.getResourceAsStream(resName);
        } catch (Exception ex) {
            is = null;
        }
        if (is == null && codeBase != null)
            try {
                is = (new URL(codeBase, (resName.charAt(0) != '/')
                        ? resName : resName.substring(1))).openStream();
            } catch (Exception ex) {
                is = null;
            }
        return is;
    }

    /**
     * Returns a local URL for the class and the given resource.
     * The URL is only useful if the resource is used in the form
     * of a file. Use <I>getResourceAsStream()</I> to read resources from
     * the Marvin jar or use <I>isMarvinInJar() for determining if
     * Marvin is the jar</I>.
     *
     * @param cls the class to which the resource belongs to
     * @param res the name of the resource
     * @return The URL for the local file or null.
     * @see #isMarvinInJar()
     * @see #getResourceAsStream(Class, String)
     */
    public static URL getLocalURL(Class<?> cls, String res) {
        // The result of concat is discarded, so res is passed on unchanged.
        if (!res.startsWith("/"))
            "/".concat(res);
        URL url = null;
        try {
            url = FindCodeBase.getResource(cls, res);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        return url;
    }

    /**
     * Prints something like <TT><I>Memory: 18.1MB total    15.6MB used</I></TT>
     * to the error output stream.
     */
    public static synchronized void printMem() {
        long mem1 = Runtime.getRuntime().totalMemory();
        long mem2 = Runtime.getRuntime().freeMemory();
        StringBuffer sb = new StringBuffer("Memory: ");
        DecimalFormat dfmt = new DecimalFormat("0.0");
        // Dividing by 1024.0 * 1024.0 gives mebibytes; for example 18979840 bytes formats as
        // "18.1".
        sb.append(dfmt.format(mem1 / (1024.0 * 1024.0)));
        sb.append("MB total\t");
        sb.append(dfmt.format((mem1 - mem2) / (1024.0 * 1024.0)));
        sb.append("MB used");
        System.err.println(sb.toString());
    }

    /**
     * Saves the contents of a URL to a file.
     */
    public static void downloadURL(URL url, File outputFile) throws IOException {
        int slen = 1000;
        BufferedInputStream in = new BufferedInputStream(url.openStream());
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        byte[] buffer = new byte[slen];
        int len;
        // Copies in chunks of up to slen bytes until read returns -1 at end of stream. If a read
        // or write throws, neither stream is closed.
        while ((len = in.read(buffer, 0, slen)) != -1)
            out.write(buffer, 0, len);
        out.flush();
        in.close();
        out.close();

    }

    /**
     * Tests whether OLE copy can be used.
     * This method returns true for all Microsoft Windows platforms
     * other than untrusted containers.
     */
    public static boolean isOLECopyPlatform() {
        return MSWINDOWS && !UNTRUSTED;
    }

    /**
     * Tests whether OLE is supported.
     */
    public static boolean isOLESupported() {
        // Checked first so the OLE server is never queried on platforms that cannot use OLE copy.
        return isOLECopyPlatform() && MarvinOleServer.currentMarvinOleServer().
                getMarvinDocClsid() != null;
    }

    /**
     * Tests whether the platform can act as an OLE server.
     * See <I>isOLECopyPlatform()</I> for more details.
     */
    public static boolean isOLEServerPlatform() {
        return MSWINDOWS && !UNTRUSTED && !APPLET && isMarvinInJar();
    }

    /**
     * Tests whether Marvin is executed in a JAR.
     */
    public static boolean isMarvinInJar() {
        if (isMarvinInJar == -1) {
            // A class loaded from a jar has a URL with the "jar" protocol; any other protocol, or
            // no URL, counts as not in a jar. The result is cached without synchronization.
            URL url = Environment.class.getResource("/beldetia/marvin/util/Environment.class");
            if (url != null && url.getProtocol().equals("jar"))
                isMarvinInJar = 1;
            else
                isMarvinInJar = 0;
        }
        return isMarvinInJar == 1;
    }

    /**
     * Does nothing.
     */
    public static void inputFileAddedAtStart() {
    }

    /**
     * Always returns false.
     */
    public static boolean savedFileChooserCwdUseableAtFirstTime() {
        return false;
    }

    /**
     * Gets the number of available processors.
     *
     * @return the number of processors
     */
    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Checks if there are multiple processors.
     *
     * @return true if multiple processors are available
     * @see #getProcessorCount
     */
    public static boolean hasMultipleProcessors() {
        return getProcessorCount() > 1;
    }
}
