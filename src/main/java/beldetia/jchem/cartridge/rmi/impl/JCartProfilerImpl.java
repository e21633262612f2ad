package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.InsertProfile;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;
import beldetia.util.StringConverter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for collecting and organizing profile information about
 * operations running on the JChem cartridge.
 *
 * A profiler session is created by startProfiling() and assigned to the given user info.
 * It is stopped and removed by stopProfiling(), which returns the collected profiles
 * in serialized form.
 */
public class JCartProfilerImpl implements JCartProfiler {

    private static Log log = LogFactory.getLog(JCartProfilerImpl.class);

    ///////////////////////// STATIC INTERFACE //////////////////////////////////
    private static long sessionIdCounter = 0;
    /**
     * Maps Long session ids to profiler instances. Every access synchronizes on this map, because
     * RMI calls arrive on several threads.
     */
    private static Map sessions = new HashMap();

    private static long createSession(UserInfo userInfo) {
        JCartProfiler s = new JCartProfilerImpl(userInfo);
        long id = 0;
        synchronized (sessions) {
            // Ids start at 0 and increase by one. They are unique only within this JVM run and are
            // never reused while the counter does not wrap.
            id = sessionIdCounter++;
            sessions.put(new Long(id), s);
        }
        return id;
    }

    private static void deleteSession(Long id) {
        synchronized (sessions) {
            sessions.remove(id);
        }
    }

    public static JCartProfilerImpl getSession(Long id) {
        if(id == null) throw new IllegalArgumentException("id must not be null");
        JCartProfilerImpl impl;
        synchronized (sessions) {
            // Returns null for an unknown or already deleted id.
            impl = (JCartProfilerImpl) sessions.get(id);
        }
        return impl;
    }

    public static boolean isProfiling(SearchInfo searchInfo) {
        // A search is profiled only when the client sent a profile id; getProfiler can still
        // return null if that session was removed.
        return searchInfo.getProfileId() != null;
    }

    public static JCartProfilerImpl getProfiler(SearchInfo searchInfo) {
        return getSession(searchInfo.getProfileId());
    }

    ///////////////////////// END OF STATIC INTERFACE ///////////////////////////


    ///////////////////////// INSTANCE INTERFACE ////////////////////////////////

    /**
     * Creates a profiler instance without user info.
     */
    public JCartProfilerImpl() {
    }

    private UserInfo userInfo;

    private JCartProfilerImpl(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public HostEnv createHostEnv()
            throws RemoteException {
        try {
            HostEnv hostEnv = new HostEnv();
            hostEnv.hostName = getHostName();
            hostEnv.osName = System.getProperty("os.name");
            hostEnv.osVersion = System.getProperty("os.version");
            hostEnv.nrOfCpus = Runtime.getRuntime().availableProcessors();
            hostEnv.cpuVendor = System.getProperty("sun.cpu.isalist");
            // CPU speed is not measured and is always reported as 0.
            hostEnv.cpuSpeed = 0;
            return hostEnv;
        } catch (Throwable e) {
            RmiExceptionHandler.handleError(log, e);
            return null;
        }
    }

    public JcsrvHost createJcsrvHost()
            throws RemoteException {
        try {
            JcsrvHost jcsrvHost = new JcsrvHost(createHostEnv());
            // Always "None", because no code in this class assigns containerInfo.
            jcsrvHost.jcsrvContainer = this.containerInfo;
            jcsrvHost.jvmVersion = System.getProperty("java.vm.version");
            jcsrvHost.jchemVersion = VersionInfo.JCHEM_VERSION;
            jcsrvHost.nrOfThreadsPerOp = JccConfig.getInstance().getJcSearchThreadsPerCall();
            return jcsrvHost;
        } catch (Throwable e) {
            RmiExceptionHandler.handleError(log, e);
            return null;
        }
    }

    public long startProfiling(UserInfo userInfo) throws RemoteException {
        return createSession(userInfo);
    }

    public synchronized byte[] stopProfiling(Long sessionId, byte[] data) throws RemoteException {
        try {
            // The session is removed only after stopProfiling0 succeeds. An unknown id raises a
            // NullPointerException here, which goes to the handler.
            byte[] out = JCartProfilerImpl.getSession(sessionId).stopProfiling0(data);
            JCartProfilerImpl.deleteSession(sessionId);
            return out;
        } catch (Throwable e) {
            RmiExceptionHandler.handleError(log, e);
            return null;
        }
    }

    /**
     * Stops the profiling of this instance and returns the collected profiles serialized.
     *
     * The data consists of options, the "{STOPPROFILE_OPTIONS_END}" marker and the raw
     * profile point sets separated by "{END_PROFILE_SET}". With the "force=true" option the
     * collected profiles are returned without further processing; with the "search" option
     * the search profiles are completed from the raw point sets first.
     */
    public synchronized byte[] stopProfiling0(byte[] ba
    ) throws Exception {

        // Input is decoded as US-ASCII, so non-ASCII bytes do not survive in options or point
        // data.
        String data = new String(ba, "US-ASCII");

        if (log.isDebugEnabled()) log.debug("JChemProfiler.stopProfiling: data=" + data);

        // A null profileList marks a stopped profiler. A second stop with "force=true" returns
        // null instead of failing.
        if (profileList == null) {
            if (data.startsWith("force=true")) {
                return null;
            } else {
                throw new IllegalStateException("Profiling has already been stopped");
            }
        }

        // we will start to return data, so we set our state
        ArrayList l = profileList;
        // The state is cleared before any parsing, so a parse failure below still leaves the
        // profiler stopped and its profiles lost.
        profileList = null;


        int idxOptEnd = data.indexOf("{STOPPROFILE_OPTIONS_END}");
        // If the marker is missing, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String options = data.substring(0, idxOptEnd);

        if (log.isDebugEnabled()) log.debug("JChemProfiler.stopProfiling: options=" + options);

        if (options.startsWith("force=true")) {
            return objToBytes(l);
        }

        int idxPlainDataStart = idxOptEnd + "{STOPPROFILE_OPTIONS_END}".length();

        data = data.substring(idxPlainDataStart);

        if (log.isDebugEnabled()) log.debug("JChemProfiler.stopProfiling: profile points=" + data);

        ArrayList rawPointSetList = new ArrayList();
        StringTokenizer rowPointSetData =
                new StringTokenizer(data, "{END_PROFILE_SET}");
        while (rowPointSetData.hasMoreTokens()) {
            rawPointSetList.add(rowPointSetData.nextToken());
        }

        // Options other than "search" and "insert" return the profiles unprocessed.
        if (options.equals("search")) {
            // postprocess raw profile
            completeSearchProfiles(rawPointSetList, l);
        } else if (options.equals("insert")) {
            throw new RemoteException("insert not supported");
        }
        return objToBytes(l);
    }

    /**
     * Completes each search profile with the data of the raw point set at the same index.
     */
    private void completeSearchProfiles(
            ArrayList rawPointSetList, ArrayList searchProfileList) throws Exception {

        // Raw point sets and profiles are paired by index, so their counts must match exactly.
        if (rawPointSetList.size() != searchProfileList.size()) {
            throw new Exception(
                    "rawPointSetList.size() = " + rawPointSetList.size() +
                    ", searchProfileList.size() = " + searchProfileList.size());
        }

        for (int ix=0; ix<rawPointSetList.size(); ix++) {
            String rawPointSet = (String)rawPointSetList.get(ix);
            SearchProfile sp = (SearchProfile)searchProfileList.get(ix);

            processSearchProfile(rawPointSet, sp);
        }

    }

    /**
     * Fills in the table size of the search profile.
     */
    private void processSearchProfile(String rawPointSet, SearchProfile sp) throws Exception {
        // Only the table size is filled in; the raw points of the set are not read.
        sp.tableSize = getTableSize(sp.tableName);
    }

    /**
     * Completes each insert profile with the data of the raw point set at the same index.
     */
    private static void completeInsertProfiles(
            ArrayList rawPointSetList, ArrayList insertProfileList) throws Exception {

        if (rawPointSetList.size() != insertProfileList.size()) {
            throw new Exception(
                    "rawPointSetList.size() = " + rawPointSetList.size() +
                    ", insertProfileList.size() = " + insertProfileList.size());
        }

        for (int ix=0; ix<rawPointSetList.size(); ix++) {
            String rawPointSet = (String)rawPointSetList.get(ix);
            InsertProfile ip = (InsertProfile)insertProfileList.get(ix);

            processInsertProfile(rawPointSet, ip);
        }

    }

    /**
     * @param ip unprocessed source data will be used to fill this object
     */
    private static void processInsertProfile(String rawPointSet, InsertProfile ip) throws Exception {
        StringTokenizer stRest = new StringTokenizer(rawPointSet, ";");

        // The eight timestamps must appear in exactly this order. Fewer tokens make nextToken
        // throw NoSuchElementException, and more make the check below throw.
        ip.plsqlEntered = Long.parseLong(stRest.nextToken());
        ip.jspEntered = Long.parseLong(stRest.nextToken());
        ip.leaveJspForServlet = Long.parseLong(stRest.nextToken());
        ip.backFromServlet = Long.parseLong(stRest.nextToken());

        ip.insertPsReady = Long.parseLong(stRest.nextToken());
        ip.startUpdateTracking = Long.parseLong(stRest.nextToken());

        ip.leaveJspForPlsql = Long.parseLong(stRest.nextToken());
        ip.backInPlsql = Long.parseLong(stRest.nextToken());


        if (stRest.hasMoreTokens()) {
            throw new Exception("Too many profile elements in set");
        }

    }



    /**
     * Serializes the given object to a byte array.
     */
    private static byte[] objToBytes(Object obj) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(bout);
            objOut.writeObject(obj);
            objOut.close();
            return bout.toByteArray();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    private String containerInfo = "None";

    /**
     * A table name made of simple or double quoted SQL identifiers, optionally schema qualified.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(
            "(\"[^\"]+\"|\\p{L}[\\p{L}\\p{N}_$#]*)(\\.(\"[^\"]+\"|\\p{L}[\\p{L}\\p{N}_$#]*))*");

    private static String checkTableName(String tableName) {
        String name = tableName == null ? null : tableName.trim();
        // The name is concatenated into the SQL text, so only names matching the identifier
        // pattern may reach the statement.
        if (name == null || !TABLE_NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        return name;
    }

    private int getTableSize(String tableName) throws Exception {

        // The cache is keyed by the untrimmed name, so " T" and "T" are counted separately. Sizes
        // are never refreshed while this profiler lives.
        Integer tableSize = (Integer) tableSizeCache.get(tableName);
        if (tableSize != null) return tableSize.intValue();

        // this is an expensive "SELECT COUNT(*) FROM table" statement, first we check
        // cache if we already had it in memory

        Connection conn = getCartridgeConnection();
        try {
            String stmt = "SELECT count(*) FROM " + checkTableName(tableName);
            PreparedStatement ps = conn.prepareStatement(stmt);

            ResultSet rs = ps.executeQuery();
            rs.next();
            int tsize = rs.getInt(1);
            tableSizeCache.put(tableName, new Integer(tsize));
            return tsize;
        } finally {
            close(conn);
        }
    }

    /**
     * Reads out a value from data set as: optionName=value,nextOptionName=value,...
     * Looks up an option name in data and returns the value.
     *
     * @return null if there is no such option, or the string value of the option otherwise.
     */
    private static String getOptionValue(String options,
            String optName) {
        int idxStart = options.indexOf(optName);
        if (idxStart == -1) return null;

        // Skips the name and one separator character: in "a=1,b=2", looking up "b" starts the
        // value at index 6. The name is matched anywhere, so looking up "a" in "ba=1" also
        // matches.
        idxStart = idxStart + optName.length() + 1;

        int idxEnd = options.indexOf(",", idxStart);
        if (idxEnd == -1) return options.substring(idxStart);

        return options.substring(idxStart, idxEnd);

    }

    private ArrayList profileList = new ArrayList();

    public synchronized boolean isProfiling() {
        return profileList != null;
    }
    public InsertProfile createNewInsertProfile() {
        InsertProfile ip = new InsertProfile();
        // Throws NullPointerException once profiling has stopped, because profileList is then
        // null.
        profileList.add(ip);
        return ip;
    }

    public void newProfilePoint() {
        addProfileChunk(String.valueOf(System.currentTimeMillis()));
    }

    public SearchProfile createNewSearchProfile() {
        SearchProfile sp = new SearchProfile();
        profileList.add(sp);
        return sp;
    }

    public SearchProfile getLastSearchProfile() {
        return (SearchProfile)profileList.get(profileList.size() - 1);
    }

    /**
     * Adds data chunk to the ongoing, active profile; a new one is started when the last list
     * entry is not a StringBuffer (the list is empty or ends with a search or insert profile).
     *
     * @param chunk the data to append
     */
    public void addProfileChunk(String chunk) {
        int lastIdx = profileList.size() - 1;
        if (lastIdx < 0 || !(profileList.get(lastIdx) instanceof StringBuffer)) {
            profileList.add(new StringBuffer());
            lastIdx++;
        }
        StringBuffer b = (StringBuffer)profileList.get(lastIdx);
        if(b.length() > 0) b.append(";");
        b.append(chunk);
    }

    public synchronized StringBuffer getLastProfile() {
        return (StringBuffer)profileList.get(profileList.size() - 1);
    }


    // instance specific cache of table sizes
    private Map tableSizeCache = new HashMap();


    ///////////////////////// COMMON SECTION ////////////////////////////////////
    private static void close(Connection conn) throws Exception {
        if (conn != null) conn.close();
    }


    public Connection getCartridgeConnection() throws Exception {
        return JCartConnectionManager.getInstance().getConnection(userInfo);
    }


    public static Connection getTestDataConnection() throws Exception {
        return getConnection(".testdata");
    }

    public static Connection getConnection(String propExtension) throws Exception {
        String fileSep = System.getProperty("file.separator");
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();

        // Drops one trailing separator so the file name below does not contain a doubled
        // separator.
        if (chemDir.endsWith(fileSep)) {
            chemDir = chemDir.substring(0, chemDir.length() - 1);
        }
        String propsFileName = chemDir + fileSep + propExtension;
        Properties props = new Properties();

        try {
            props.load(new FileInputStream(propsFileName));
        } catch (FileNotFoundException fnfExc) {
            // A missing properties file is reported as this configuration message; other read
            // errors are rethrown unchanged.
            throw new Exception("Please, set the JDBC connection properties for Tomcat");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        String url = props.getProperty("url");
        String driver = props.getProperty("driver");
        String login = props.getProperty("login");
        String password = props.getProperty("password");

        if (propExtension.equals(".cartridge")) {
            // Only the ".cartridge" properties file has its password converted before use; the
            // other files are used as they are.
            password = StringConverter.megfejt(password);
        }

        Class.forName(driver);
        return DriverManager.getConnection(url, login, password);
    }

    public static String getHostName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

}
