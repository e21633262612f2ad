/*
 * Runs hit-count lookups against a LocalWebSearchServer that serves a small text corpus, then runs
 * the tools built on them. startServer writes the corpus, starts the server, points SearchGoogle
 * at its URL through a system property and moves user.home into the temporary folder. stopServer
 * undoes all three steps, and the two methods must stay paired because system properties are
 * shared by the whole JVM. SearchCache wraps a SearchGoogle and keeps its answers in a
 * tab-separated file that later caches reload.
 */
package beldetia.marvin.io.formats.name.nameimport.dictionaries;

import beldetia.license.LicenseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import websearch.LocalWebSearchServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hit counts through the web search setting, pointed at the local stand-in server, and the
 * tools that use them.
 */
class SearchGoogleTest {

    /**
     * A fresh folder for each test holds the corpus, the caches and the converter files, and also
     * serves as user.home.
     */
    @TempDir
    Path dir;

    private LocalWebSearchServer server;
    private String oldHome;

    @BeforeEach
    void startServer() throws Exception {
        Path corpus = Files.createDirectory(dir.resolve("corpus"));
        // Aspirin occurs once in each file, so its expected hit count is 2 despite the capital A,
        // while toluene occurs only here and gives 1.
        Files.write(corpus.resolve("a.txt"), "Aspirin and caffeine. Toluene, a solvent.".getBytes(StandardCharsets.UTF_8));
        Files.write(corpus.resolve("b.txt"), "Take aspirin with 5'-5\"-dibromo dye.".getBytes(StandardCharsets.UTF_8));
        server = new LocalWebSearchServer(0, corpus.toFile());
        server.start();
        System.setProperty(SearchGoogle.URL_PROPERTY, server.getURL());
        // Saved before user.home is moved, so that stopServer can restore it for later tests.
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
    }

    @AfterEach
    void stopServer() {
        server.stop();
        System.clearProperty(SearchGoogle.URL_PROPERTY);
        System.setProperty("user.home", oldHome);
    }

    @Test
    void hitCountsAreAskedOnceAndCachedInTheFile() throws Exception {
        File cacheFile = dir.resolve("cache").toFile();
        SearchCache cache = new SearchCache(new SearchGoogle(), cacheFile.getPath());
        // Aspirin is found in both corpus files, so the count is 2, and this answer is written to
        // the cache file.
        assertEquals(2, cache.getHitCount("aspirin"));
        // inner quotes are sent as two apostrophes; the search reads punctuation as word breaks
        assertEquals(1, cache.getHitCount("5'-5\"-dibromo"));
        // nothing found: the answer carries no count
        assertEquals(-1, cache.getHitCount("ibuprofen"));
        // From here on the server is down, so a lookup that fails returns -2, whereas -1 means the
        // search ran and found nothing.
        server.stop();
        // the service is gone: the engine fails, a new cache answers from its file
        assertEquals(-2, new SearchGoogle().getHitCount("caffeine"));
        // a failed lookup is not cached, so it is asked again later
        assertEquals(-2, cache.getHitCount("toluene"));
        // A new cache on the same file answers 2 with no server running, so it reads its answers
        // back from the file.
        assertEquals(2, new SearchCache(new SearchGoogle(), cacheFile.getPath()).getHitCount("aspirin"));
        // Entries keep the order in which they were asked, one term and its count per line;
        // toluene is absent because its -2 was not stored.
        assertEquals(List.of("aspirin\t2", "5'-5\"-dibromo\t1", "ibuprofen\t-1"), Files.readAllLines(cacheFile.toPath()));
    }

    @Test
    void dictionaryConvertersWriteTheNamesThenRefuseTheExportNamesWithoutLicence() throws Exception {
        Path in = dir.resolve("x-traditional-names.smi");
        // Two names for one SMILES, then ethanol; the expected output joins the names of one
        // structure with semicolons, in input order.
        Files.write(in, "CC(=O)Oc1ccccc1C(O)=O\taspirin\nCC(=O)Oc1ccccc1C(O)=O\tacetylsalicylic acid\nCCO\tethanol\n"
                .getBytes(StandardCharsets.UTF_8));
        Path cards = dir.resolve("x-drugcards.txt");
        Files.write(cards, ("#BEGIN_DRUGCARD DB1\n# Generic_Name:\nParacetamol\n\n# Brand_Names:\nPanadol\n\n"
                + "# Smiles_String_isomeric:\nCC(=O)Nc1ccc(O)cc1\n#END_DRUGCARD DB1\n").getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("new.smi");
        // The converter has already written its output when it throws, so the lines read below
        // exist even though main fails.
        assertThrows(LicenseException.class, () -> DictionaryConverter.main(new String[] {in.toString(), cards.toString(), out.toString()}));
        List<String> lines = Files.readAllLines(out);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith("\taspirin;acetylsalicylic acid"));
        // Drug card names come out in lower case, generic name first and then brand names; the
        // ethanol line in the middle is not checked.
        assertTrue(lines.get(2).endsWith("\tparacetamol;panadol"));
        Path old = dir.resolve("old.smi");
        assertThrows(LicenseException.class, () -> beldetia.marvin.io.formats.name.nameimport.DictionaryConverter.main(
                new String[] {in.toString(), old.toString()}));
        assertTrue(Files.readAllLines(old).get(0).endsWith("\taspirin;acetylsalicylic acid"));
    }

    @Test
    void findFrequentNamesKeepsTheNamesWithEnoughHits() throws Exception {
        Path mols = dir.resolve("mols.smi");
        Files.write(mols, ("CC(=O)Oc1ccccc1C(O)=O aspirin\nCc1ccccc1 toluene\nO water\nCCCC foobarine\n")
                .getBytes(StandardCharsets.UTF_8));
        // Results go to the input path with -frequent.smi appended; only aspirin and toluene pass,
        // while foobarine's -1 is dropped.
        FindFrequentNames.main(new String[] {mols.toString(), "-minHits", "1"});
        List<String> out = Files.readAllLines(dir.resolve("mols.smi-frequent.smi"));
        assertEquals(3, out.size());
        assertEquals("#SMILES\tName\tHits", out.get(0));
        assertTrue(out.get(1).endsWith("\taspirin\t2"));
        assertTrue(out.get(2).endsWith("\ttoluene\t1"));
        // water has too few letters and is never asked; the others are cached in the home folder
        assertEquals(List.of("aspirin\t2", "toluene\t1", "foobarine\t-1"),
                Files.readAllLines(dir.resolve(".cxn.google.cache")));
    }
}
