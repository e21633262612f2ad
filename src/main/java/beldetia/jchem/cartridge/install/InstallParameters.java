package beldetia.jchem.cartridge.install;

import beldetia.util.RuntimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters of a cartridge installation (definitions in the resource
 * {@code install-params.properties}, whose names are also the keys of an unattended
 * parameter file) and the checks made on them against the Oracle instance, its SQL*Plus and
 * the cartridge server.
 */
public class InstallParameters {

    public final ParamProperties oracleHome;
    public final ParamProperties oracleHost;
    public final ParamProperties oracleListenerPort;
    public final ParamProperties oracleInstanceName;
    public final ParamProperties tnsName;
    public final ParamProperties jchemServerHost;
    /** The port of the server's RMI registry. */
    public final ParamProperties jchemServerPort;
    /** The port the server's services are exported on. */
    public final ParamProperties jchemServerRmiPort;
    public final ParamProperties jchemServerMaxmem;
    public final ParamProperties structureCacheId;
    public final ParamProperties dbaLogin;
    public final ParamProperties dbaPassword;
    public final ParamProperties jcartOwnerLogin;
    public final ParamProperties jcartOwnerPassword;
    public final ParamProperties basicJccRole;
    public final ParamProperties jdbcDriver;
    public final ParamProperties serviceName;
    public final ParamProperties serviceDisplayName;

    /** Skip the checks that need GRANT or DBA privileges. */
    public boolean skipPrivilegeChecks;
    /** The major version of SQL*Plus, known after {@link #checkOracleHome()}. */
    public int sqlPlusMajorVersion;

    private final Map<String, ParamProperties> params;

    /**
     * The resource must define every name fetched below, or the constructor fails with
     * IllegalStateException.
     */
    public InstallParameters() throws IOException {
        params = ParamProperties.loadFromResource("install-params.properties");
        oracleHome = get("oracle.home");
        oracleHost = get("oracle.host");
        oracleListenerPort = get("oracle.port");
        oracleInstanceName = get("oracle.sid");
        tnsName = get("oracle.tnsname");
        jchemServerHost = get("jcserver.host");
        // The key "jcserver.rmi.port" feeds jchemServerPort and "jcserver.port" feeds
        // jchemServerRmiPort; store() and Installer use the same pairing.
        jchemServerPort = get("jcserver.rmi.port");
        jchemServerRmiPort = get("jcserver.port");
        jchemServerMaxmem = get("jcserver.maxmem");
        structureCacheId = get("structure.cache.id");
        dbaLogin = get("dba.login");
        dbaPassword = get("dba.password");
        jcartOwnerLogin = get("jcart.owner.login");
        jcartOwnerPassword = get("jcart.owner.password");
        basicJccRole = get("base.role");
        jdbcDriver = get("jdbc.driver.path");
        serviceName = get("service.name");
        serviceDisplayName = get("service.display.name");
    }

    private ParamProperties get(String name) {
        ParamProperties p = params.get(name);
        if (p == null) {
            throw new IllegalStateException("No definition of installer parameter " + name);
        }
        return p;
    }

    /**
     * Takes the values of an unattended parameter file (a properties file keyed by parameter
     * names); values not in the file keep their defaults.
     * @throws IllegalArgumentException for a key that names no parameter
     */
    public void loadUiFromFiles(String file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        // Every parameter is reset to its default first, so values set earlier are replaced. An
        // unknown key throws after some values have already been taken.
        for (ParamProperties pp : params.values()) {
            pp.useDefault();
        }
        for (String key : p.stringPropertyNames()) {
            ParamProperties pp = params.get(key);
            if (pp == null) {
                throw new IllegalArgumentException("Unknown parameter in " + file + ": " + key);
            }
            // Values are trimmed, so "  1099 " is stored as "1099".
            pp.setUserInput(p.getProperty(key).trim());
        }
    }

    /**
     * Writes the server's settings into its configuration file (other settings in the file are
     * kept).
     */
    public void store(String file) throws IOException {
        Properties p = new Properties();
        File f = new File(file);
        // Settings already in the file are loaded first and kept unless overwritten below. A
        // missing file starts empty.
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        put(p, "jcserver.host", jchemServerHost);
        put(p, "jcserver.rmi.port", jchemServerPort);
        put(p, "jcserver.port", jchemServerRmiPort);
        put(p, "jcserver.maxmem", jchemServerMaxmem);
        put(p, "structure.cache.id", structureCacheId);
        put(p, "oracle.home", oracleHome);
        put(p, "jdbc.driver.path", jdbcDriver);
        // The URL is written only when host, port and SID are all given; otherwise any jdbc.url
        // already in the file stays.
        if (oracleHost.hasUserInput() && oracleListenerPort.hasUserInput() && oracleInstanceName.hasUserInput()) {
            p.setProperty("jdbc.driver", "oracle.jdbc.OracleDriver");
            p.setProperty("jdbc.url", ConnectUtil.getUrl(oracleHost.getUserInput(),
                oracleListenerPort.getUserInput(), oracleInstanceName.getUserInput()));
        }
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(f);
        try {
            p.store(out, "Cartridge server settings (written by the installer)");
        } finally {
            out.close();
        }
    }

    /**
     * Parameters without input leave the key in the file as it was.
     */
    private static void put(Properties p, String key, ParamProperties pp) {
        if (pp.hasUserInput()) {
            p.setProperty(key, pp.getUserInput());
        }
    }

    /**
     * The SQL*Plus program of the Oracle home.
     */
    public File getSqlPlus() {
        // A value given for the Oracle home wins over the ORACLE_HOME environment variable.
        String home = oracleHome.hasUserInput() ? oracleHome.getUserInput()
            : RuntimeUtils.getEnvVar("ORACLE_HOME");
        if (home == null || home.length() == 0) {
            throw new IllegalArgumentException("The Oracle home is not given (--oracle-home or ORACLE_HOME)");
        }
        return new File(new File(home, "bin"), RuntimeUtils.isWindows() ? "sqlplus.exe" : "sqlplus");
    }

    /**
     * Checks that the Oracle home holds SQL*Plus and reads its major version.
     * @throws IllegalArgumentException if there is no SQL*Plus or it does not run
     */
    public void checkOracleHome() throws IOException, InterruptedException {
        File sqlplus = getSqlPlus();
        if (!sqlplus.isFile()) {
            throw new IllegalArgumentException("SQL*Plus not found: " + sqlplus.getPath()
                + ". Please, specify an Oracle home with SQL*Plus.");
        }
        // The home is derived from the SQL*Plus path, e.g. "/u01/oracle/bin/sqlplus" gives
        // "/u01/oracle".
        if (!oracleHome.hasUserInput()) {
            oracleHome.setUserInput(sqlplus.getParentFile().getParent());
        }
        String out = run(new String[] { sqlplus.getPath(), "-V" }, null);
        // Takes the first number after "Release", e.g. "SQL*Plus: Release 19.0.0.0.0" gives 19.
        Matcher m = Pattern.compile("Release\\s+(\\d+)").matcher(out);
        if (!m.find()) {
            throw new IllegalArgumentException("Unknown SQL*Plus version: " + out.trim());
        }
        sqlPlusMajorVersion = Integer.parseInt(m.group(1));
    }

    /**
     * Runs a program and returns its output; fails on a nonzero exit code.
     */
    static String run(String[] cmd, String input) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // With stderr merged into stdout, one stream is drained, so the child cannot block on a
        // full stderr pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        try {
            if (input != null) {
                p.getOutputStream().write(input.getBytes("UTF-8"));
            }
            // Closing stdin lets a program that reads to end of input go on.
            p.getOutputStream().close();
        } catch (IOException e) {
            // the program ended without reading its input; its exit code tells the result
        }
        // All output is read before waitFor, so a program with lots of output does not stall on a
        // full pipe. The reader uses the platform charset.
        StringBuilder b = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                b.append(line).append('\n');
            }
        } finally {
            r.close();
        }
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IllegalArgumentException(cmd[0] + " failed (exit code " + rc + "): " + b.toString().trim());
        }
        return b.toString();
    }

    /**
     * A JDBC connection to the instance as the given user.
     */
    public Connection connect(ParamProperties login, ParamProperties password) throws SQLException {
        return ConnectUtil.getConnection(oracleHost.getUserInput(), oracleListenerPort.getUserInput(),
            oracleInstanceName.getUserInput(), login.getUserInput(), password.getUserInput());
    }

    /**
     * @throws IllegalArgumentException (with the SQLException as cause) if the login fails
     */
    public void checkLogin(ParamProperties login, ParamProperties password) {
        try {
            connect(login, password).close();
        } catch (SQLException e) {
            throw new IllegalArgumentException("Cannot log in as " + login.getUserInput() + ": "
                + e.getMessage(), e);
        }
    }

    /**
     * Checks that SQL*Plus can log in through the TNS name.
     * @throws IllegalArgumentException if it cannot
     */
    public void checkTnsName(ParamProperties login, ParamProperties password) {
        try {
            // The login goes on standard input rather than in the arguments, so the password is
            // not in the command line. With -L SQL*Plus tries the logon only once, and a failed
            // logon ends with a nonzero exit code, which run() reports.
            String connect = login.getUserInput() + "/" + password.getUserInput() + "@" + tnsName.getUserInput();
            run(new String[] { getSqlPlus().getPath(), "-L", "-S" }, connect + "\nexit\n");
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void checkDbaLogin() throws SQLException {
        checkLogin(dbaLogin, dbaPassword);
        // With skipPrivilegeChecks only the login itself is tested.
        if (!skipPrivilegeChecks) {
            checkDbaPrivileges(new String[] { "CREATE USER", "CREATE ROLE", "GRANT ANY PRIVILEGE" });
        }
    }

    public void checkJCartOwnerLogin() throws SQLException {
        checkLogin(jcartOwnerLogin, jcartOwnerPassword);
    }

    /**
     * @throws IllegalArgumentException if the DBA login lacks one of the privileges
     */
    public void checkDbaPrivileges(String[] privileges) throws SQLException {
        if (skipPrivilegeChecks) {
            return;
        }
        Set<String> have = new HashSet<String>();
        Connection c = connect(dbaLogin, dbaPassword);
        try {
            Statement st = c.createStatement();
            try {
                // session_privs lists the privileges active in the session, including those that
                // come through roles.
                ResultSet rs = st.executeQuery("select privilege from session_privs");
                while (rs.next()) {
                    have.add(rs.getString(1).toUpperCase(Locale.ENGLISH));
                }
            } finally {
                st.close();
            }
        } finally {
            c.close();
        }
        // Names are compared in upper case, so the requested privileges must be given in upper
        // case. An empty array always passes.
        for (String p : privileges) {
            if (!have.contains(p)) {
                throw new IllegalArgumentException(dbaLogin.getUserInput() + " lacks the privilege " + p);
            }
        }
    }

    /**
     * @return whether the base role of the cartridge users exists (true when none is given)
     */
    public boolean checkBasicJccRole() throws SQLException {
        if (!basicJccRole.hasUserInput()) {
            return true;
        }
        // As DBA every role is visible. As owner only roles granted to the owner are found, so a
        // role that exists but is not granted to the owner counts as missing.
        boolean dba = dbaLogin.hasUserInput();
        Connection c = dba ? connect(dbaLogin, dbaPassword) : connect(jcartOwnerLogin, jcartOwnerPassword);
        try {
            PreparedStatement ps = c.prepareStatement(dba
                ? "select 1 from dba_roles where role = upper(?)"
                : "select 1 from user_role_privs where granted_role = upper(?)");
            try {
                ps.setString(1, basicJccRole.getUserInput());
                ResultSet rs = ps.executeQuery();
                return rs.next();
            } finally {
                ps.close();
            }
        } finally {
            c.close();
        }
    }

    /**
     * Creates the base role of the cartridge users (with the privilege to connect) if it does
     * not exist; needs the DBA login.
     */
    public void createBasicJccRole() throws SQLException {
        if (!basicJccRole.hasUserInput() || checkBasicJccRole()) {
            return;
        }
        if (!dbaLogin.hasUserInput()) {
            throw new IllegalArgumentException("Role " + basicJccRole.getUserInput()
                + " does not exist; a DBA login is needed to create it");
        }
        String role = basicJccRole.getUserInput();
        // The name is concatenated into DDL, where a bind variable cannot be used, so only plain
        // identifiers are allowed.
        if (!role.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            throw new IllegalArgumentException("Bad role name: " + role);
        }
        Connection c = connect(dbaLogin, dbaPassword);
        try {
            Statement st = c.createStatement();
            try {
                st.execute("create role " + role);
                st.execute("grant create session to " + role);
            } finally {
                st.close();
            }
        } finally {
            c.close();
        }
    }

    /**
     * @throws IllegalArgumentException if the service name is not a plain name
     */
    public void checkServiceName() {
        // A missing value also fails here; its message then shows "null".
        if (!serviceName.hasUserInput() || !serviceName.getUserInput().matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Bad service name: " + serviceName.getUserInput()
                + " (letters, digits and _ only)");
        }
    }

    /**
     * @return host:port of the cartridge server's RMI registry
     */
    public String getRmiLocator() {
        return jchemServerHost.getUserInput() + ":" + jchemServerPort.getUserInput();
    }

    /**
     * @return whether the cartridge server is to run on this machine
     */
    public boolean isJCServerLocal() {
        String h = jchemServerHost.getUserInput();
        // A missing host counts as local, as does any 127.x.x.x address.
        if (h == null || h.equalsIgnoreCase("localhost") || h.startsWith("127.") || h.equals("::1")) {
            return true;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            return h.equalsIgnoreCase(local.getHostName()) || h.equals(local.getHostAddress());
        } catch (IOException e) {
            // If the local host name cannot be resolved, the server is taken as remote.
            return false;
        }
    }
}
