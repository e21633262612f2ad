package beldetia.sss.screen;

import beldetia.util.MolHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a structural-key fingerprint: the list of key structures (query
 * structures, e.g. SMARTS), one bit per key. The configuration text holds one key per line.
 */
public class StrucFPConfig {

    private final List<String> keys = new ArrayList<String>();

    /**
     * Replaces the keys.
     * @param molStrings the key structures as strings
     * @param check whether each key must be read as a (query) structure
     * @throws IllegalArgumentException if a key cannot be read
     */
    public void setMolStrings(List<?> molStrings, boolean check) {
        // The old keys are cleared first. If a key fails, only the keys before it remain.
        keys.clear();
        for (Object o : molStrings) {
            // A null element throws a NullPointerException here. Trimming removes trailing line
            // breaks before the one-line check.
            String s = o.toString().trim();
            if (check) {
                try {
                    // The key is only parsed to check it; the molecule is discarded.
                    new MolHandler(s, true).getMolecule();
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad structural key: " + s + " (" + e.getMessage() + ")");
                }
            }
            // The configuration text is one key per line, so a key holding a line break would
            // split into two keys.
            if (s.indexOf('\n') >= 0) {
                throw new IllegalArgumentException("A structural key must fit in one line: " + s);
            }
            keys.add(s);
        }
    }

    /**
     * @return the keys
     */
    public List<String> getMolStrings() {
        // A copy is returned, so callers cannot change the keys.
        return new ArrayList<String>(keys);
    }

    /**
     * @return the configuration text: the keys, one per line ("" for none)
     */
    public String getConfig() {
        StringBuilder b = new StringBuilder();
        for (String k : keys) {
            // The separator goes only between keys, so there is no trailing line break.
            if (b.length() > 0) {
                b.append('\n');
            }
            b.append(k);
        }
        return b.toString();
    }
}
