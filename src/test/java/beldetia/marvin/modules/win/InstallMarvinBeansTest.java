/*
 * Runs the installer against a local HTTP server whose /beans/ context answers each request with
 * "content of" plus the path and counts the requests. user.home is pointed at a temporary
 * directory for the run and restored in finally. A first run must fetch every listed file once,
 * and a second run must replace a jar whose content was changed locally.
 */
package beldetia.marvin.modules.win;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import beldetia.util.DotfileUtil;

/** InstallMarvinBeans downloads its files from a URL into the dot directory. */
class InstallMarvinBeansTest {

	@TempDir
	Path home;

	@Test
	void downloadsMissingFilesAndReplacesChangedOnes() throws Exception {
		AtomicInteger gets = new AtomicInteger();
		// Port 0 lets the system choose a free port, which is read back when the base URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/beans/", ex -> {
			gets.incrementAndGet();
			byte[] body = ("content of " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/beans/";
			InstallMarvinBeans.main(new String[] {base});
			File dir = DotfileUtil.getDotFile("lib/marvinbeans");
			File jar = new File(dir, "MarvinBeans.jar");
			assertEquals("content of /beans/MarvinBeans.jar", Files.readString(jar.toPath()));
			// A first install issues exactly one request per listed file.
			assertEquals(InstallMarvinBeans.beansfiles.length, gets.get());
			for (String name : InstallMarvinBeans.beansfiles) {
				assertTrue(new File(dir, name).isFile(), name);
			}

			// Writing different content into the jar gives the second run a changed file to
			// replace.
			Files.writeString(jar.toPath(), "old");
			InstallMarvinBeans.main(new String[] {base});
			assertEquals("content of /beans/MarvinBeans.jar", Files.readString(jar.toPath()));
		} finally {
			System.setProperty("user.home", oldHome);
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}
}
