/*
 * Launches and supervises a separate JVM that runs the cartridge admin entry point with a start,
 * stop or other command. serverControl resolves the working directory, home directory and
 * configuration file, stores the configuration in a static field that the private helpers read,
 * and builds the java command line from it: heap size, -XX and miscellaneous options, system
 * properties and a classpath of jchem.jar, an Oracle JDBC jar when none is loadable here, and
 * extra entries. A started child is kept in a volatile field that the wait, destroy and status
 * methods share, while other commands are waited for at once. main parses the arguments, drives
 * the shared instance and exits with the child's status.
 */
package beldetia.jchem.cartridge.server;

import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Utility class for starting/stopping the JChem Cartridge Server.
 */
public class Bootstrapper {
    private static final Logger logger = Logger.getLogger(Bootstrapper.class.getName());

    /**
     * Single shared instance returned by getInstance; main drives every control step through it.
     */
    private static final Bootstrapper instance = new Bootstrapper();


    public static Map envvars;



    /**
     * Child from the last start command; null when none was started or once a wait on it returned,
     * which isServerProcezzFinished reports as finished. Volatile because the asynchronous wait
     * thread clears it.
     */
    private volatile RuntimeUtils.Procezz serverProcezz;
    /**
     * Set by destroy before it kills the process so a second destroy returns early; a new start
     * clears it again.
     */
    private volatile boolean serverProcezzFinishing;
    /**
     * Stays -1 until the asynchronous wait stores the child's exit status.
     */
    private int exitCode = -1;

    // the configuration file handed to the server, read by serverControl
    private static JccConfig serverConfig;
    
    
    /**
     * Procedure which waits for the <code>serverProcezz</code> in another thread.
     */
    public void waitForServerProcezzAsynch() {
        // start server launcher proxy thread
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks only this helper thread until the child exits; getExitCode reads the
                    // stored status afterwards.
                    exitCode = serverProcezz.waitFor();
                }
                catch (InterruptedException e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Interrupted", e);
                    }
                    return;
                }
                finally {
                    // Runs on both normal return and interruption, so the process is marked
                    // finished either way.
                    serverProcezz = null;
                }
            }
        };
        t.start();    
    }
    
    
    /**
     * Waits for the <code>serverProcezz</code> process.
     * 
     * @return the exit code
     * @throws InterruptedException if the current thread was interrupted while waiting
     */
    public int waitForServerProcezz() throws InterruptedException {
        // No held process counts as a clean exit, which is what main sees after any command other
        // than start.
        if (serverProcezz == null) return 0;
        // This local exitCode shadows the field, so the status is returned but not stored for
        // getExitCode.
        int exitCode = serverProcezz.waitFor();
        serverProcezz = null;
        return exitCode;
    }
    
    

    /**
     * Indicates whether term was sent to <code>serverProcezz</code>.
     * 
     * @return <code>true</code> if term was sent, <code>false</code> otherwise
     */
    public boolean isServerProcezzFinishing() {
        boolean l = serverProcezzFinishing;
        if (logger.isLoggable(Level.FINEST))
            logger.finest("returning " + l);
        return l;
    }
    
    
    /**
     * Indicates whether <code>serverProcezz</code> finished.
     * 
     * @return <code>true</code> if <code>serverProcezz</code> finished, <code>false</code> otherwise
     */
    public boolean isServerProcezzFinished() {
        // Finished means no process is held, which also covers never having started one.
        boolean l = serverProcezz == null;
        if (logger.isLoggable(Level.FINEST))
            logger.finest("returning " + l);
        return l;
    }
    
    

    /**
     * Returns the exit code of the server.
     * 
     * @return the exit code of the server
     */
    public int getExitCode() {
        return exitCode;
    }
    
    
    /**
     * Destroys the <code>serverProcezz</code>.
     */
    public synchronized void destroy() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(
                    "getInstance().isManagedFinishing()=" + isServerProcezzFinishing() +
                    ",getInstance().isManagedFinished()" + isServerProcezzFinished());
        }
        // Returns early once destroy has run or no process is held, so repeated calls kill the
        // process at most once.
        if (isServerProcezzFinishing() || isServerProcezzFinished()) {
            return;
        }
        serverProcezzFinishing = true;
        // Checked again because the wait thread may clear the field after the test above.
        if (serverProcezz != null) {
            serverProcezz.destroy();
        }
    }


    private static String getServerProperty(String key) throws IOException {
        // Reads serverConfig, which only serverControl assigns, so every helper that calls this
        // must run after that assignment.
        return serverConfig.getProperty(key);
    }
    
    
    private static String getLogConfigClassName() {
        return "beldetia.jchem.cartridge.util.LoggingConfigurator";
    }
    
    
    private static void initLogConfig() throws SecurityException, IOException {
        // The property has to be set before readConfiguration, which then instantiates the named
        // class to configure logging.
        System.setProperty("java.util.logging.config.class", getLogConfigClassName());
        
        LogManager.getLogManager().readConfiguration();
    }

    
    public void serverControl(String jchemHome, String cmd) throws IOException, InterruptedException {
        serverControl(new File(jchemHome), null, cmd);
    }

    
    
    /**
     * Runs the server with the given command.
     * 
     * @param jchemHome jchem home (guessed if not specified)
     * @param workDir server working directory (current directory if not specified)
     * @param cmd start/stop/...
     */
    public void serverControl(File jchemHome, File workDir, String cmd) throws IOException, InterruptedException {
        if (logger.isLoggable(Level.FINE))
            logger.fine("server control command: " + cmd + ", jchemHome: " + jchemHome+", current working directory: "+workDir); 
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "debug stack", new Exception());
        if (workDir == null)
        	workDir = new File(System.getProperty("user.dir"));
        // The home directory falls back to the beldetia.jchem.home system property, then to the
        // parent of the working directory, e.g. a working directory /opt/jc/server gives /opt/jc.
        if (jchemHome == null) {
            String jchemHomeStr = System.getProperty("beldetia.jchem.home");
            if (jchemHomeStr != null)
            	jchemHome = new File(jchemHomeStr);
        }
        if (jchemHome == null) {
            jchemHome = workDir.getParentFile();
        }
        ArrayList argList = new ArrayList();

        final String serverConfigFilePath = System.getProperty("beldetia.jchem.cartridge.config.file");
        File serverConfigFile = null;
        // Without the config-file system property, the file is conf/jcart.properties under the
        // working directory.
        if (serverConfigFilePath == null) {
	        File confDir = new File(workDir, "conf");
	        serverConfigFile = new File(confDir, "jcart.properties");
        }
        else {
        	serverConfigFile = new File(serverConfigFilePath);
        }
        serverConfig = new JccConfig(serverConfigFile);

        // Java home comes from the config, then the JAVA_HOME environment variable, then this
        // JVM's own java.home; an empty value counts as missing at each step.
        String javaHome = getServerProperty("java.home");
        
        if (javaHome == null || javaHome.length() == 0) {
            javaHome = RuntimeUtils.getEnvVar("JAVA_HOME");
        }
        
        if (javaHome == null || javaHome.length() == 0) {
            javaHome = System.getProperty("java.home");
        }
        
        if (javaHome == null || javaHome.length() == 0) {
            throw new RuntimeException("Java home could not be determined");
        }

        String javaExeBaseName = "java";
        if (RuntimeUtils.isWindows()) {
            javaExeBaseName = "javaw.exe"; // hide console window
        }

        argList.add(javaHome + File.separator
                + "bin" + File.separator + javaExeBaseName); 

        argList.add("-server");

        // reduced use of OS signals by the JVM on Windows
        if (RuntimeUtils.isWindows()) {
            argList.add("-Xrs");
        }
        
        // Heap size is required, from jcserver.maxmem first and JAVA_HEAP_SIZE second; it is
        // appended verbatim, so 512m gives -Xmx512m.
        String javaHeapSize = getServerProperty("jcserver.maxmem");
        
        if (javaHeapSize == null || javaHeapSize.length() == 0) {
            javaHeapSize = RuntimeUtils.getEnvVar("JAVA_HEAP_SIZE");
        }
        
        if (javaHeapSize == null || javaHeapSize.length() == 0) {
            throw new RuntimeException("Either the JAVA_HEAP_SIZE environment variable or the jcserver.maxmem property should be set.");
        }

        argList.add("-Xmx" + javaHeapSize);

        addXXOptions(argList);
        addMiscOptions(argList);
        
        // The canonical path is absolute, so the child, which runs in workDir, reads the same file
        // even when the configured path is relative.
        argList.add("-Dbeldetia.jchem.cartridge.config.file=" + serverConfigFile.getCanonicalPath());

        argList.add("-Djava.util.logging.config.class=" + getLogConfigClassName());

        argList.add("-Djava.awt.headless=true"); // no awt needed

        
        addMiscSysProps(argList);

        argList.add("-classpath");
        argList.add(createClasspath(jchemHome));

        // The child's main class receives --no-pwprompt and the command as its last two arguments.
        argList.add("beldetia.jchem.cartridge.rmi.impl.AdminImpl");
        argList.add("--no-pwprompt");
        argList.add(cmd);
        String[] cmdarray = new String[argList.size()];
        argList.toArray(cmdarray);


        // Only start is refused while an earlier child is still held, and only after the whole
        // command line was built, so configuration errors are raised first.
        boolean startCommand = cmd.equals("start");
        if (startCommand && !isServerProcezzFinished()) {
            throw new IllegalArgumentException("Server process already running.");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(cmd + "-ing server process...");
        }
        RuntimeUtils.Procezz pz = RuntimeUtils.startProcess(cmdarray, workDir, System.out, System.err);
        if (startCommand) {
            // A start does not wait: the process is kept for waitForServerProcezz,
            // waitForServerProcezzAsynch or destroy, and the finishing flag is cleared for it.
            serverProcezz = pz;
            serverProcezzFinishing = false;
        }
        else {
            // Every other command blocks until its child exits, and a nonzero code becomes an
            // IOException.
            int rc = pz.waitFor();
            if (rc != 0) {
                throw new IOException("Server process " + cmd + " exited with code: " + rc);
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Server process " + cmd + "-ed.");
        }
    }
    
    
    /**
     * Each config key sysprop.NAME becomes -DNAME=value, e.g. sysprop.foo=bar gives -Dfoo=bar.
     */
    private static void addMiscSysProps(ArrayList argList) throws IOException {
        final String sysPropPrefix = "sysprop.";
        Properties serverProps = serverConfig;
        Enumeration e = serverProps.propertyNames();
        while (e.hasMoreElements()) {
            String pname = (String) e.nextElement();
            if (pname.startsWith(sysPropPrefix)) {
                argList.add("-D" + pname.substring(sysPropPrefix.length()) + "=" + serverProps.getProperty(pname));
            }
        }
    }
    
    
    /**
     * Each key xx.opt.NAME becomes -XX:NAME, with =value appended only when the value is not
     * blank, e.g. xx.opt.MaxPermSize=256m gives -XX:MaxPermSize=256m and an empty xx.opt.+UseG1GC
     * gives -XX:+UseG1GC.
     */
    private static void addXXOptions(ArrayList argList) throws IOException {
        final String xxOptPrefix = "xx.opt.";
        Properties serverProps = serverConfig;
        Enumeration e = serverProps.propertyNames();
        while (e.hasMoreElements()) {
            String pname = (String) e.nextElement();
            if (pname.startsWith(xxOptPrefix)) {
                String optString = "-XX:" + pname.substring(xxOptPrefix.length());
                String pvalue = serverProps.getProperty(pname);
                if (pvalue != null && pvalue.trim().length() > 0) {
                    optString += "=" + pvalue;
                }
                argList.add(optString);
            }
        }
    }
    
    
    /**
     * Each misc.opt.* value is added verbatim as one argument; the key suffix is ignored and the
     * order follows the property enumeration, which is unsorted.
     */
    private static void addMiscOptions(ArrayList argList) throws IOException {
        final String optPrefix = "misc.opt.";
        Properties serverProps = serverConfig;
        Enumeration e = serverProps.propertyNames();
        while (e.hasMoreElements()) {
            String pname = (String) e.nextElement();
            if (pname.startsWith(optPrefix)) {
                String pvalue = serverProps.getProperty(pname);
                argList.add(pvalue);
            }
        }
    }
    
    
    /**
     * Entries are joined with the platform path separator: jchem.jar first, then a JDBC jar only
     * when this JVM cannot load the Oracle driver class, then the xclasspath value unchanged.
     */
    private static String createClasspath(File jchemHome) throws IOException {
        StringBuffer cp = new StringBuffer();
        
        
        // JChem
        cp.append(getJChemJarPath(jchemHome).getCanonicalPath());

        
        // Check if Oracle JDBC driver is on the classpath
        try {
            Class.forName("oracle.jdbc.OracleDriver");
        }
        catch (ClassNotFoundException cnf) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("No Oracle JDBC driver found on classpath");
            }
            appendJdbcDriverPath(cp);
        }
        

        // Additional classpath entries
        String xclasspath = getServerProperty("xclasspath");
        if (xclasspath != null) {
            cp.append(File.pathSeparator).append(xclasspath);
        }
        
        
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Using classpath: " + cp.toString());
        }
        return cp.toString();
    }


    private static void appendJdbcDriverPath(StringBuffer cp) throws IOException {
        // A configured jdbc.driver.path is used as is; otherwise the jar is looked up under the
        // Oracle home's jdbc/lib, with ojdbc5.jar preferred over ojdbc14.jar.
        String jdbcDriverPath = getServerProperty("jdbc.driver.path");
        
        // Oracle home comes from the config, then the oracle.home system property, and, only when
        // no driver path is set, the ORACLE_HOME environment variable.
        String oracleHomeS = getServerProperty("oracle.home");
        if (oracleHomeS == null || oracleHomeS.length() == 0) {
            oracleHomeS = System.getProperty("oracle.home");
        }
        
        if (jdbcDriverPath == null || jdbcDriverPath.length() == 0) {
            if (oracleHomeS == null || oracleHomeS.length() == 0) {
                oracleHomeS = RuntimeUtils.getEnvVar("ORACLE_HOME");
            }
            if (oracleHomeS == null || oracleHomeS.length() == 0) {
                throw new RuntimeException("Either the ORACLE_HOME environment variable or the oracle.home property must be set");
            }
            File oracleHome = new File(oracleHomeS);
            File oraJdbcDir = new File(oracleHome, "jdbc");
            File jdbcLibDir= new File(oraJdbcDir, "lib");
            if (!jdbcLibDir.isDirectory()) {
                throw new RuntimeException(jdbcLibDir + " doesn't exist or is not a directory");
            }
            
            final File ojdbc5 = new File(jdbcLibDir, "ojdbc5.jar");
            final File ojdbc14 = new File(jdbcLibDir, "ojdbc14.jar");
            
            final File jdbcFile;
            if (ojdbc5.isFile()) {
                jdbcFile = ojdbc5;
            }
            else if (ojdbc14.isFile()) {
                jdbcFile = ojdbc14;
            }
            else {
                throw new RuntimeException("Neither " + ojdbc5.getCanonicalPath() + " nor " + ojdbc14.getCanonicalPath() + " exists");
            }
            
            jdbcDriverPath = jdbcFile.getCanonicalPath();
        }
        
        cp.append(File.pathSeparator).append(jdbcDriverPath);
    }

    
    private static File getJChemJarPath(File jchemHome) throws IOException {
        File jchemJar = null;
        File jclib = new File(jchemHome, "lib");
        jchemJar = new File(jclib, "jchem.jar");
        // A missing jchem.jar stops the launch before any process is started.
        if (!jchemJar.exists()) {
            throw new RuntimeException("No such file: " + jchemJar.getCanonicalPath() + ".");
        }
        return jchemJar;
    }

    
    public static Bootstrapper getInstance() {
        return instance;
    }
    
    
    /**
     * --srv-work-dir -- server process working directory
     * 
     * The last argument is the command: start/stop/... (default: start).
     * 
     * @param args
     */
    public static void main(String[] args) {
        int childExitValue = 0;
        try {
            initLogConfig();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Server control process started");
            }
            
            
            String serverWorkingDirectoryPath = System.getProperty("user.dir"); // default is the current directory
            int lastOptionValueIndex = -1;

            
            // --srv-work-dir option position is not fixed
            for (int i = 0; i < args.length; ++i) {
                final String arg = args[i];
                if (arg.equals("--srv-work-dir")) {
                    serverWorkingDirectoryPath = args[++i]; // following option contains the server working directory
                    lastOptionValueIndex = i;
                }
            }
            
            // cmd is the last parameter unless that is the --srv-work-dir value
            String cmd = "start";
            // With no arguments the command stays start.
            if (args.length > 0 && lastOptionValueIndex != args.length - 1) {
                // The last argument is the command unless it is the work directory value, e.g.
                // "--srv-work-dir /x" gives the default command.
                cmd = args[args.length - 1];
            }
            
            
            // Canonicalized here so a relative path resolves against this process's directory
            // before the child is given it.
            final File serverWorkingDirectory = new File(serverWorkingDirectoryPath).getCanonicalFile();
            getInstance().serverControl(null, serverWorkingDirectory, cmd);
            // For a started server this blocks, so the control process lives as long as the child.
            final int exitValue = getInstance().waitForServerProcezz();
            // A nonzero child exit is logged and becomes this process's exit status.
            if (exitValue != 0) {
                childExitValue = exitValue;
                if (logger.isLoggable(Level.SEVERE))
                    logger.severe("Server process exited with code: " + exitValue);
                System.exit(childExitValue);
            }
        }
        catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", throwable);
            }
            // Any throwable from setup, launch or waiting ends the process with status 1 by
            // default.
            int myExitValue = 1;
            // If the child process also returned with an error code,
            // than its exit value will be returned as exit value of bootstrapper(this java) process.
            if (childExitValue != 0) {
                myExitValue = childExitValue;
            }
            System.exit(myExitValue);
        }
    }
    

}
