/*
 * Installs in three steps that must run in this order: the optional DBA step can create the owner,
 * the owner-side schema setup then connects as that owner, and the PL/SQL load runs scripts in the
 * owner schema. Every login, password, host, port and name comes from the shared InstallParameters
 * as the user's input. DBA and owner steps each open and close their own JDBC connection, while
 * the PL/SQL load runs as a separate SQL*Plus process.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Installs the cartridge into the database: as DBA, creates the owner schema if it does not
 * exist and grants it what the cartridge needs; as the owner, creates the master property
 * table and records the server and the structure cache id there; then loads the cartridge's
 * PL/SQL objects (types, operators, index type, package) with SQL*Plus from the scripts in
 * {@code <jchem home>/cartridge/sql}.
 */
public class Installer {

    /** The script that loads the PL/SQL objects; run as the owner with the owner schema as argument. */
    public static final String INSTALL_SCRIPT = "jcart_install.sql";

    private final InstallParameters ip;

    public Installer(InstallParameters ip) {
        this.ip = ip;
    }

    /**
     * Without a DBA login the owner is assumed to exist already, and only the owner-side steps
     * run.
     */
    public void install() throws Exception {
        if (ip.dbaLogin.hasUserInput()) {
            createOwner();
        }
        setUpOwnerSchema();
        loadPlSql();
    }

    private void createOwner() throws SQLException {
        String owner = ip.jcartOwnerLogin.getUserInput();
        // The name is spliced unquoted into create user and grant statements, so it must be a
        // plain identifier: for example JCC_OWNER passes, while 1abc or "a b" are rejected.
        if (!owner.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            throw new IllegalArgumentException("Bad owner name: " + owner);
        }
        Connection c = ip.connect(ip.dbaLogin, ip.dbaPassword);
        try {
            Statement st = c.createStatement();
            try {
                // userExists opens its own DBA connection. An existing user is not recreated, but
                // the grants below are issued again on every run.
                if (!InstallUtil.userExists(ip, ip.jcartOwnerLogin)) {
                    // Double quotes are removed so that the password cannot end the quoted
                    // identifier early.
                    st.execute("create user " + owner + " identified by \""
                        + ip.jcartOwnerPassword.getUserInput().replace("\"", "") + "\"");
                }
                st.execute("grant connect, resource, create type, create operator, create indextype,"
                    + " create sequence, create view, create procedure, create table to " + owner);
                st.execute("grant unlimited tablespace to " + owner);
                // The role is optional and is checked with the same identifier pattern, because it
                // too is spliced into the statement.
                if (ip.basicJccRole.hasUserInput()) {
                    if (!ip.basicJccRole.getUserInput().matches("[A-Za-z][A-Za-z0-9_$#]*")) {
                        throw new IllegalArgumentException("Bad role name: " + ip.basicJccRole.getUserInput());
                    }
                    st.execute("grant " + ip.basicJccRole.getUserInput() + " to " + owner + " with admin option");
                }
            } finally {
                st.close();
            }
        } finally {
            c.close();
        }
    }

    private void setUpOwnerSchema() throws SQLException {
        Connection c = ip.connect(ip.jcartOwnerLogin, ip.jcartOwnerPassword);
        try {
            JcMetaDataFunctions md = new JcMetaDataFunctions(new ClientSideSession(c));
            // Upper-cased because Oracle stores the unquoted user name from create user in upper
            // case.
            String owner = ip.jcartOwnerLogin.getUserInput().toUpperCase();
            // The table is created only when absent, so a rerun reuses it.
            if (!md.tableExists(JcMetaDataFunctions.MASTER_PROPERTY_TABLE)) {
                md.execDDLStatement("create table " + JcMetaDataFunctions.MASTER_PROPERTY_TABLE
                    + " (prop_name varchar2(200) primary key, prop_value varchar2(4000))");
            }
            md.setMasterProperty(owner, "jcserver.host", ip.jchemServerHost.getUserInput());
            md.setMasterProperty(owner, "jcserver.rmi.port", ip.jchemServerPort.getUserInput());
            if (ip.structureCacheId.hasUserInput()) {
                md.setMasterProperty(owner, JcCartContstants.STRUCTURE_CACHEID_KEY,
                    ip.structureCacheId.getUserInput());
            }
            // The DDL commits itself in Oracle, but the property rows need this commit before the
            // connection closes.
            c.commit();
        } finally {
            c.close();
        }
    }

    private void loadPlSql() throws IOException, InterruptedException {
        // The default is the working directory itself, because getParent of "<cwd>/." is <cwd>.
        // Run from /opt/jchem, the script is /opt/jchem/cartridge/sql/jcart_install.sql.
        String home = System.getProperty("beldetia.jchem.home", new File(".").getAbsoluteFile().getParent());
        File script = new File(new File(new File(home, "cartridge"), "sql"), INSTALL_SCRIPT);
        if (!script.isFile()) {
            throw new IOException("The cartridge's PL/SQL install script is missing: " + script);
        }
        // SQL*Plus gets no logon on its command line, so the first stdin line answers its logon
        // prompt. Then the script runs with the upper-cased owner as its argument, and exit ends
        // the session so the process can finish.
        String connect = ip.jcartOwnerLogin.getUserInput() + "/" + ip.jcartOwnerPassword.getUserInput()
            + "@" + ip.tnsName.getUserInput();
        InstallParameters.run(new String[] { ip.getSqlPlus().getPath(), "-L", "-S" },
            connect + "\n@\"" + script.getPath() + "\" "
            + ip.jcartOwnerLogin.getUserInput().toUpperCase() + "\nexit\n");
    }
}
