/*
 * Runs the BM command line entry point in the same JVM on a small SMILES file written to a JUnit
 * temporary directory. It checks the files written by the output actions, the exit codes and
 * messages for bad options, and the HTTP cluster browser. The helpers input, lines and file let
 * each test refer to files by name within the per-test directory. sizes adds up the SIZE fields of
 * the cluster lines, so a test can check that they total the number of input structures. The
 * browser test runs BM on a thread and polls until the server answers. It then requests a stop and
 * waits for the thread to end.
 */
package beldetia.clustering.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.clustering.CliRun;
import beldetia.clustering.util.RAIterator;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** bm: clustering of a SMILES file, output actions and the cluster browser. */
class BMTest {

	/**
	 * JUnit injects a new directory for each test method, so the files written by one test never
	 * reach another.
	 */
	@TempDir
	File dir;

	// frameworks: benzene (m1-m3), two rings linked by CH2 (m4, m5), none (m6)
	static final String SMI = "c1ccccc1CC m1\nc1ccccc1CCO m2\nOc1ccccc1 m3\n"
		+ "C1CCCCC1CC1CCCCC1 m4\nc1ccccc1Cc1ccccc1N m5\nCCCC m6\n";

	/**
	 * Each call rewrites in.smi with SMI and returns its path, so calling it twice in one test is
	 * harmless.
	 */
	String input() throws Exception {
		File f = new File(dir, "in.smi");
		Files.writeString(f.toPath(), SMI);
		return f.getPath();
	}

	List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	String file(String name) {
		return new File(dir, name).getPath();
	}

	@Test
	void frameworkClustersAndOutputActions() throws Exception {
		// Each -o value is action:format:file, with an optional fourth part. Four outputs are
		// written from one clustering run.
		BM.main(new String[]{"-c", "bm", "-o", "wrclus:smiles:" + file("clus.txt"),
			"-o", "wrmols:smiles:" + file("mols.txt") + ":s2-", "-o", "wrstat:brief:" + file("stat.txt"),
			"-o", "wrclus:sdf:" + file("clus.sdf") + ":descs;id0", input()});
		// The lines are ordered by descending size (3, 2, 1), with IDs 0 to 2 in that order. The
		// sizes add up to the six input structures.
		assertEquals(Arrays.asList("C1CCCCC1\tID: 0 SIZE: 3", "C(C1CCCCC1)C1CCCCC1\tID: 1 SIZE: 2",
			"C\tID: 2 SIZE: 1"), lines("clus.txt"));
		// members of the clusters of size 2 and more, as stored SMILES
		List<String> mols = lines("mols.txt");
		// There are five lines because the clusters of size 3 and 2 give 3 + 2 members, and the
		// singleton m6 is left out.
		assertEquals(5, mols.size());
		assertTrue(mols.contains("OCCc1ccccc1\tGID: 0 GSIZE: 3"), mols.toString());
		assertTrue(mols.contains("Nc1ccccc1Cc1ccccc1\tGID: 1 GSIZE: 2"), mols.toString());
		String stat = String.join("\n", lines("stat.txt"));
		assertTrue(stat.contains("Structure count:                6"), stat);
		assertTrue(stat.contains("Total cluster count:            3"), stat);
		assertTrue(stat.contains("Singleton cluster/struct count: 1"), stat);
		// descending by size, only the first (largest) one
		String sdf = Files.readString(new File(dir, "clus.sdf").toPath());
		// With limit -1, split keeps the trailing empty piece after the last $$$$, so two pieces
		// means exactly one SDF record.
		assertEquals(2, sdf.split("\\$\\$\\$\\$", -1).length, sdf);
		assertTrue(sdf.contains(">  <BELDETIA.BM.CLUSTERSIZE>\n3"), sdf);
		assertTrue(sdf.contains(">  <BELDETIA.BM.CLUSTERSMILES>\nC1CCCCC1"), sdf);
	}

	@Test
	void sphereExclusionAndKMeansOnFingerprints() throws Exception {
		BM.main(new String[]{"-c", "sphex:0.6", "-o", "wrclus:smiles:" + file("sphex.txt"), input()});
		List<String> sphex = lines("sphex.txt");
		// the two phenylethyl structures are within 0.6 of the first centroid
		assertEquals("CCc1ccccc1\tID: 0 SIZE: 2", sphex.get(0));
		// The sizes add up to 6, so sphere exclusion counts all six input structures across its
		// clusters.
		assertEquals(6, sizes(sphex));

		BM.main(new String[]{"-c", "kmeans:3", "-o", "wrclus:smiles:" + file("km.txt"), input()});
		List<String> km = lines("km.txt");
		assertEquals(3, km.size(), km.toString());
		assertEquals(6, sizes(km));
		for (String l : km) {
			// Each line must begin with a representative SMILES rather than the text null.
			assertFalse(l.startsWith("null"), km.toString());
		}
	}

	@Test
	void kMeansKeepsEveryClusterOnDuplicates() throws Exception {
		File f = new File(dir, "dup.smi");
		Files.writeString(f.toPath(), "CCO d1\nCCO d2\nCCO d3\n");
		// There are three identical structures and k is 2. Both clusters must still be written,
		// and their sizes must add up to 3.
		BM.main(new String[]{"-c", "kmeans:2", "-o", "wrclus:smiles:" + file("dup.txt"), f.getPath()});
		List<String> km = lines("dup.txt");
		assertEquals(2, km.size(), km.toString());
		assertEquals(3, sizes(km));
	}

	@Test
	void phantomGroupIteratorReportsSizeUntilAnAdd() {
		// The group's iterator reports its size only while the group is unchanged. After a further
		// add, size throws ConcurrentModificationException.
		PhantomEntityGroup g = new PhantomEntityGroup(null);
		g.add(null);
		RAIterator<Entity> it = g.iterator();
		assertEquals(1, it.size());
		assertTrue(it.hasNext());
		g.add(null);
		assertThrows(ConcurrentModificationException.class, it::size);
	}

	static int sizes(List<String> clusters) {
		int n = 0;
		for (String l : clusters) {
			// The number is taken after the 6-character marker. For example, "C\tID: 2 SIZE: 1"
			// gives "1", which is 1.
			n += Integer.parseInt(l.substring(l.indexOf("SIZE: ") + 6).trim());
		}
		return n;
	}

	static String get(int port, String path) throws Exception {
		// Before the server listens, openConnection or getInputStream throws ConnectException. The
		// polling loop below relies on this.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setReadTimeout(10000);
		try (InputStream in = c.getInputStream()) {
			// ISO-8859-1 maps every byte to a character, so decoding any response body cannot
			// fail.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void browserServesPagesUntilExit() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system. The socket is closed so that BM can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String in = input();
		Thread t = new Thread(() -> {
			try {
				BM.main(new String[]{"-l", "-s", "" + port, "-c", "sphex:0.6", in});
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		});
		t.start();
		String list = null;
		// The loop retries up to 100 times, 100 ms apart, which is about ten seconds for the
		// server to start listening.
		for (int i = 0; i < 100 && list == null; i++) {
			try {
				list = get(port, "/list");
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		assertTrue(list.contains("<a href=\"/members?id=0\">0</a>"), list);
		String members = get(port, "/members?id=0");
		assertTrue(members.contains("OCCc1ccccc1"), members);
		assertTrue(get(port, "/static/style.css").contains("font-size: 10px; /* replaced font size */"));
		assertTrue(get(port, "/exit?confirm=true").contains("Server stop requested"));
		// the listening loop ends with the next request, unless the stop was seen before the loop
		// went back to accept; then nothing answers that request
		try {
			get(port, "/index");
		} catch (java.io.IOException e) {
		}
		// The thread is given up to ten seconds to end after the stop request.
		t.join(10000);
		assertFalse(t.isAlive());
	}

	@Test
	void badOptionsExit() throws Exception {
		// CliRun runs BM in its own process with the given arguments. Bad options give exit code
		// 255 and a message on standard error. -h exits with 0 and prints the usage text.
		CliRun r = CliRun.run(dir, BM.class, "-c", "nosuch", "C");
		assertEquals(255, r.exit);
		assertTrue(r.err.contains("Unknown clustering method nosuch"), r.err);
		r = CliRun.run(dir, BM.class, "-o", "wrclus:smi", "C");
		assertEquals(255, r.exit);
		assertTrue(r.err.contains("Unknown wrclus format \"smi\""), r.err);
		r = CliRun.run(dir, BM.class, "-h");
		assertEquals(0, r.exit);
		assertTrue(r.err.contains("-c <clus>") && r.err.contains("\"-o wrclus:smiles:-\""), r.err);
	}
}
