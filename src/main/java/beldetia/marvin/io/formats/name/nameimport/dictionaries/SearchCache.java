/*
 * Memoizes hit counts from a wrapped SearchEngine, both in memory and in a UTF-8 file of
 * "query<TAB>count" lines. Construction first reads any existing file into the table and then
 * reopens the file for appending, so results from earlier runs are answered without asking the
 * engine. Each new count from getHitCount is put in the table, then appended to the file and
 * flushed at once. I/O problems in any of these steps surface as an unchecked Error rather than a
 * checked exception.
 */
package beldetia.marvin.io.formats.name.nameimport.dictionaries;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SearchCache implements SearchEngine {
    private final SearchEngine engine;
    private final String cacheFileName;
    /**
     * Append-mode writer that stays open for the object's lifetime; every line written through it
     * is flushed immediately.
     */
    private Writer cacheFile;
    /**
     * Maps query text to its count; filled from the file during construction and extended by
     * getHitCount.
     */
    private Hashtable<String, Integer> cache = new Hashtable<String, Integer>();

    public SearchCache(SearchEngine anEngine) {
        // The default file lives in the user's home directory, joined with the platform separator.
        this(anEngine, System.getProperty("user.home") + File.separator + ".cxn.google.cache");
    }

    public SearchCache(final SearchEngine engine, final String cacheFileName) {
        this.engine = engine;
        this.cacheFileName = cacheFileName;
        // Loading comes first so the table already holds earlier results before any query is made;
        // a missing file leaves the table empty.
        loadCache();

        try {
            // The true flag opens the file in append mode, which keeps the loaded lines and
            // creates the file if it is absent.
            FileOutputStream fis = new FileOutputStream(cacheFileName, true);
            cacheFile = new OutputStreamWriter(fis, "UTF-8");
        } catch (IOException ioe) {
            throw new Error(ioe);
        }
    }

    public int getHitCount(String query) {
        // The engine's failure code -2 (I/O error) is not cached, so a failed lookup is retried on
        // the next call; -1 (no count in the answer) is a result and is cached.
        Integer count = cache.get(query);
        if (count != null) {
            return count;
        }

        // Only reached on a cache miss; the engine's answer is cached even when it is 0 or -1.
        int n = engine.getHitCount(query);
        if (n == -2) {
            return n;
        }
        cache.put(query, n);

        try {
            // Written in the same tab-separated form that loadCache parses; for example, query
            // "benzene" with count 42 becomes "benzene\t42".
            cacheFile.append(query + '\t' + n + '\n');
            // Flushing per line keeps the file in step with the table even though the writer is
            // never closed.
            cacheFile.flush();
            return n;
        } catch (IOException ioe) {
            throw new Error(ioe);
        }
    }

    private void loadCache() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFileName), "UTF-8"));
            String s;
            while ((s = br.readLine()) != null) {
                // The first tab splits the line and the count is everything after it; a line
                // without any tab aborts loading with an Error.
                int tabIdx = s.indexOf('\t');
                if (tabIdx == -1) {
                    throw new Error("Invalid cache line: " + s);
                }
                String query = s.substring(0, tabIdx);
                // A non-numeric count throws NumberFormatException out of the constructor.
                int count = Integer.parseInt(s.substring(tabIdx + 1));
                // A query listed twice keeps the count from its later line.
                cache.put(query, count);
            }
        } catch (FileNotFoundException fnfe) {
            /* File might not exist at first start */
        } catch (UnsupportedEncodingException uee) {
            throw new Error(uee);
        } catch (IOException ioe) {
            throw new Error(ioe);
        }

        // br stays null when the file was missing, so there is nothing to close.
        if (br != null) {
            try {
                br.close();
            } catch (IOException ioe) {
                throw new Error(ioe);
            }
        }
    }

    private void writeCache() {
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(cacheFileName), "UTF-8"));
            for (Iterator<Map.Entry<String, Integer>> i = cache.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Integer> entry = i.next();
                String query = entry.getKey();
                int count = entry.getValue();
            }
            bw.close();
        } catch (IOException ioe) {
            throw new Error(ioe);
        }
    }
}
