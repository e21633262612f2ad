/*
 * Tests that the bootstrapper starts the server as a separate JVM, both when it is called
 * in-process and when its main class is run on its own, and that it stops that server again. Each
 * test first writes a work directory with lib/jchem.jar and work/conf/jcart.properties for a free
 * port. It then polls the RMI registry on that port until jcc/Directory is bound, uses the server
 * and issues a stop. Finally it checks the exit codes the stop produces.
 */
package beldetia.jchem.cartridge.server;

import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.Evaluator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Bootstrapper starts the server as a child JVM; a client finds jcc/Directory on localhost.
 */
class BootstrapperTest {

    @TempDir
    File home;

    /** Makes lib/jchem.jar and work/conf/jcart.properties for a server on the given port; returns work. */
    private File prepareWork(int port, String extraSettings) throws IOException {
        // lib and conf are created only on the first call, so a second call in the same test just
        // rewrites the properties file.
        File lib = new File(home, "lib");
        File work = new File(home, "work");
        File conf = new File(work, "conf");
        if (!lib.isDirectory()) {
            assertTrue(lib.mkdirs() && conf.mkdirs());
            // The jar is opened and closed at once, so it is an empty archive that exists only to
            // be found under lib.
            new JarOutputStream(new FileOutputStream(new File(lib, "jchem.jar"))).close();
        }
        try (FileWriter w = new FileWriter(new File(conf, "jcart.properties"))) {
            // The test's own class path goes into xclasspath so the child JVM can load the server
            // classes. Backslashes are doubled because a single backslash is an escape in
            // properties-file syntax.
            w.write("jcserver.host=localhost\njcserver.rmi.port=" + port
                + "\njcserver.maxmem=256m\njcserver.admin.password=pw\nxclasspath="
                + System.getProperty("java.class.path").replace("\\", "\\\\") + "\n" + extraSettings);
        }
        return work;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port, and the socket is closed before the server is
        // started so that the port can be bound again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits for jcc/Directory on the port while the starter still runs. */
    private static Directory lookUpDirectory(int port, BooleanSupplier running, String ended) throws InterruptedException {
        Directory d = null;
        // There are at most 120 tries with a 500 ms pause between them, which is about 60 seconds
        // in all; the loop ends as soon as the lookup succeeds.
        for (int i = 0; i < 120 && d == null; i++) {
            try {
                d = (Directory) LocateRegistry.getRegistry("localhost", port)
                    .lookup(Directory.MY_RMI_REGISTRY_NAME);
            } catch (Exception notYet) {
                // Each failed lookup first checks that the process is still alive, so a server
                // that has died fails at once with the given message rather than after the full
                // wait.
                assertTrue(running.getAsBoolean(), ended);
                Thread.sleep(500);
            }
        }
        assertNotNull(d, "jcc/Directory not bound");
        return d;
    }

    @Test
    void startsServerProcessThatServesTheDirectory() throws Exception {
        int port = freePort();
        File work = prepareWork(port, "");
        // the settings come from work/conf, not from the current directory's conf/
        Bootstrapper b = Bootstrapper.getInstance();
        try {
            b.serverControl(home, work, "start");
            Directory d = lookUpDirectory(port, () -> !b.isServerProcezzFinished(), "server process ended");
            Evaluator ev = (Evaluator) d.get(Directory.EVALUATOR_SERVER);
            // "CCO" is ethanol, whose mass is about 46.07, so the first two characters of the
            // result are compared.
            assertEquals("46", ev.evaluateToNumeric("CCO".getBytes(StandardCharsets.US_ASCII), null,
                "mass()").substring(0, 2));
            b.serverControl(home, work, "stop");
            // Zero is expected from the server process after the stop command.
            assertEquals(0, b.waitForServerProcezz());
            // with no server left to stop, the stop command's failure is reported
            assertThrows(IOException.class, () -> b.serverControl(home, work, "stop"));
        } finally {
            // This runs even when an assertion fails, so no server JVM is left running.
            b.destroy();
        }
    }

    @Test
    void mainWithOnlyTheWorkDirStartsAndPassesOnTheServersExitCode() throws Exception {
        int port = freePort();
        File work = prepareWork(port, "");
        // This launches the bootstrapper's main in a fresh JVM with home as its working directory.
        // Its output and errors go to out.txt, and only --srv-work-dir is passed.
        ProcessBuilder pb = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Bootstrapper.class.getName(),
            "--srv-work-dir", work.getPath())
            .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
        // the command defaults to start
        Process p = pb.start();
        try {
            lookUpDirectory(port, p::isAlive, "bootstrapper ended");
            // The stop comes from this JVM through the singleton, while the separate bootstrapper
            // process waits for its server.
            Bootstrapper.getInstance().serverControl(home, work, "stop");
            assertEquals(0, p.waitFor());
        } finally {
            // The descendants are destroyed before the parent, so a server JVM started by the
            // bootstrapper does not outlive the test.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
        // a server that cannot start makes the bootstrapper fail as well
        prepareWork(port, "xx.opt.NoSuchBeldetiaOption=\n");
        p = pb.start();
        try {
            assertEquals(1, p.waitFor());
        } finally {
            p.destroy();
        }
    }
}
