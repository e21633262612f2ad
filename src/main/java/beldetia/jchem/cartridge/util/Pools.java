package beldetia.jchem.cartridge.util;

import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pools of objects that are costly to build and not thread safe, shared by the services.
 */
public final class Pools {

    /**
     * Configuration string to idle standardizers; one that has been taken out belongs to the
     * caller until it is recycled.
     */
    private static final Map<String, ArrayList<Standardizer>> standardizers =
        new HashMap<String, ArrayList<Standardizer>>();

    private Pools() {
    }

    /**
     * A standardizer for the configuration: a pooled one, else a new one.
     * @return null for a null or empty configuration (no standardization)
     */
    public static Standardizer getCreateStandardizer(String config) throws StandardizerException {
        if (config == null || config.trim().length() == 0) {
            return null;
        }
        // The lock covers only the pool lookup; a new Standardizer is built outside it.
        synchronized (standardizers) {
            ArrayList<Standardizer> list = standardizers.get(config);
            if (list != null && !list.isEmpty()) {
                // Taking from the end means no elements shift.
                return list.remove(list.size() - 1);
            }
        }
        return new Standardizer(config);
    }

    /**
     * Gives a standardizer back to the pool of its configuration.
     */
    public static void recycleStandardizer(String config, Standardizer standardizer) {
        if (config == null || standardizer == null) {
            return;
        }
        synchronized (standardizers) {
            ArrayList<Standardizer> list = standardizers.get(config);
            if (list == null) {
                list = new ArrayList<Standardizer>();
                standardizers.put(config, list);
            }
            // The pool has no size limit; it grows to the number of standardizers recycled for
            // that configuration.
            list.add(standardizer);
        }
    }
}
