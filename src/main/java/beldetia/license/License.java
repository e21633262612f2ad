package beldetia.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One license as held in memory: the licensed software name, its named restrictions
 * ("Integrated With", "B/S/P/E", "Search/Min", ...) and its expiration time. This build reads no
 * license files, so only this package creates instances, and nothing hands them to
 * {@link LicenseHandler}.
 */
public class License {

    private final String software;
    private final Map<String, String> restrictions;
    private final long expirationTime;

    /**
     * @param software the product name, one of the {@link LicenseGlobals} values
     * @param restrictions restriction name to value, may be null
     * @param expirationTime end of validity in milliseconds since the epoch, 0 if none
     */
    License(String software, Map<String, String> restrictions, long expirationTime) {
        this.software = software;
        // The caller's map is copied and wrapped read-only, so later changes to it leave this
        // license unchanged. Null becomes an empty map, so getRestriction never meets a null map.
        this.restrictions = restrictions == null
            ? Collections.<String, String>emptyMap()
            : Collections.unmodifiableMap(new HashMap<String, String>(restrictions));
        this.expirationTime = expirationTime;
    }

    public String getSoftware() {
        return software;
    }

    /**
     * Returns the value of the named restriction, or null if the license has none.
     */
    public String getRestriction(String name) {
        return restrictions.get(name);
    }

    /**
     * Package-private, so code outside this package sees no expiration time.
     */
    long getExpirationTime() {
        return expirationTime;
    }
}
