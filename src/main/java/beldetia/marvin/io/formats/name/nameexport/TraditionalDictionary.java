package beldetia.marvin.io.formats.name.nameexport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Traditional names of whole molecules, looked up by their systematic name. The table is the
 * resource traditional-export.smi: lines "systematic name TAB traditional name", the format
 * the dictionary converters write as *-export.smi; "#" lines are comments.
 */
class TraditionalDictionary {
    /**
     * Read once on first use and kept for the life of the class loader.
     */
    private static final String RESOURCE = "traditional-export.smi";
    private static Map<String, String> names;

    private TraditionalDictionary() {}

    /** The traditional name of the molecule with this systematic name, or null. */
    static synchronized String getTraditionalName(String systematic) {
        // A table that failed to load is cached as empty too, so the resource is never looked for
        // again.
        if (names == null) {
            names = load();
        }
        return names.get(systematic);
    }

    private static Map<String, String> load() {
        Map<String, String> m = new HashMap<String, String>();
        InputStream in = TraditionalDictionary.class.getResourceAsStream(RESOURCE);
        // A missing resource gives an empty table: every lookup then returns null instead of
        // failing.
        if (in == null) {
            System.err.println("traditional name dictionary not found: " + RESOURCE);
            return m;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    int tab = line.indexOf('\t');
                    // Lines without a tab or with an empty key are skipped; a later line with the
                    // same key replaces the earlier one.
                    if (tab > 0) {
                        // Only the value is trimmed, so the key must match the systematic name
                        // exactly.
                        m.put(line.substring(0, tab), line.substring(tab + 1).trim());
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            System.err.println("cannot read " + RESOURCE + ": " + e.getMessage());
        }
        return m;
    }
}
