/*
 * Drives the installer's unattended mode from a properties file and checks the order of its
 * checks: first a sqlplus program under the given Oracle home, then the login as the cartridge
 * owner. A second test loads server settings from a parameters file, stores them as a
 * configuration file and reads that file back with java.util.Properties. Every file is written
 * into a fresh temporary directory.
 */
package beldetia.jchem.cartridge.install;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The cartridge installer's command line in unattended mode, as far as it runs without an
 * Oracle installation.
 */
class InstallCmdLineTest {

    @TempDir
    File dir;

    /**
     * Writes the text to params.properties in the temporary directory and returns the file; a
     * second call in the same test overwrites it.
     */
    File params(String text) throws Exception {
        File f = new File(dir, "params.properties");
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    @Test
    void unattendedInstallChecksSqlPlusThenTheOwnerLogin() throws Exception {
        File p = params("oracle.host=localhost\noracle.port=1\noracle.sid=XE\noracle.tnsname=XE\n"
            + "jcart.owner.login=jchem\njcart.owner.password=secret\n");
        // The Oracle home points to a directory that was never created, so install fails on the
        // sqlplus check before any login is tried.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new InstallCmdLine(
            new String[] { "--oracle-home", new File(dir, "none").getPath(), "--unattended-params", p.getPath() })
            .install());
        assertTrue(e.getMessage().contains("SQL*Plus not found"), e.getMessage());

        // with an Oracle home whose SQL*Plus answers (a script standing in for Oracle's program)
        // the installer gets to the JDBC login of the owner, which needs the database itself
        assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        // bin.getParent() is passed as the Oracle home below, so the script sits in its bin
        // directory and only prints a version banner.
        File bin = new File(dir, "oracle/bin");
        assertTrue(bin.mkdirs());
        File sqlplus = new File(bin, "sqlplus");
        try (FileWriter w = new FileWriter(sqlplus)) {
            w.write("#!/bin/sh\necho 'SQL*Plus: Release 19.0.0.0.0 - Production'\n");
        }
        // Without the executable bit the script cannot be started as a program.
        assertTrue(sqlplus.setExecutable(true));
        e = assertThrows(IllegalArgumentException.class, () -> new InstallCmdLine(new String[] {
            "--oracle-home", bin.getParent(), "--unattended-params", p.getPath() }).install());
        // No database answers at localhost port 1 from the parameters, so the owner login fails
        // and the message names the jchem login.
        assertTrue(e.getMessage().startsWith("Cannot log in as jchem"), e.getMessage());

        // The constructor itself rejects --jcserver-only together with --unattended-params, before
        // install is called.
        assertThrows(IllegalArgumentException.class, () -> new InstallCmdLine(new String[] { "--jcserver-only",
            "--unattended-params", p.getPath() }));
    }

    @Test
    void parameterFileGivesTheServerSettings() throws Exception {
        InstallParameters ip = new InstallParameters();
        // Only host, SID and RMI port are given; the JDBC URL checked below shows the port
        // defaulting to 1521.
        ip.loadUiFromFiles(params("oracle.host=db.example\noracle.sid=ORCL\njcserver.rmi.port=1199\n").getPath());
        File conf = new File(dir, "conf/jcart.properties");
        ip.store(conf.getPath());
        Properties c = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            c.load(in);
        }
        assertEquals("jdbc:oracle:thin:@//db.example:1521/ORCL", c.getProperty("jdbc.url"));
        assertEquals("1199", c.getProperty("jcserver.rmi.port"));
        // The locator pairs localhost with the configured RMI port, and the server counts as
        // local.
        assertEquals("localhost:1199", ip.getRmiLocator());
        assertTrue(ip.isJCServerLocal());
        // Nothing listens at localhost port 1, so no running server is reported.
        assertEquals(InstallUtil.RUNNING_JCSRV_NONE, InstallUtil.checkJChemServer("localhost:1"));
        // A parameters file with an unknown key is rejected.
        assertThrows(IllegalArgumentException.class, () -> ip.loadUiFromFiles(params("no.such=1\n").getPath()));
    }
}
