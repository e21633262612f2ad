package beldetia.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether a product, plugin or feature (names in {@link LicenseGlobals}) may be used.
 * <p>
 * This build installs no licenses: it reads no license file and has no key or setting that adds
 * one. The only grants are the built-in ones of
 * {@link LicenseConverter#addBuiltInLicenses(boolean, HashMap, HashMap)}, made without test
 * licenses:
 * <ul>
 * <li>general grants (the "Free Plugin"), valid for every caller;</li>
 * <li>internal usages, keyed by a class name or an environment name. A usage keyed by a class
 * holds while that class (or a class nested in it) is on the calling thread's stack, or was on
 * the stack of the code that created the calling {@link LicenseThread}. A usage keyed by an
 * environment holds when the caller passes that environment.</li>
 * </ul>
 * A grant holds until its expiration time; the built-in ones never expire. Everything else is
 * refused: {@link #isLicensed(String, String)} returns false and
 * {@link #checkLicense(String, String)} throws {@link LicenseException}.
 */
public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    /**
     * Read by LicenseConverter: whether the stub licenses of the test suites are added. Always
     * false in this build; nothing sets it.
     */
    public final boolean addTestLicenses = false;

    /**
     * Set by LicenseConverter when a Calculations Pack license is converted.
     */
    public volatile boolean allowIJCRegistration = false;

    /** Product name to expiration time, for every caller. */
    private volatile Map<String, Long> validLicenses;

    /** Product name to (class or environment name to expiration time). */
    private volatile Map<String, Map<String, Long>> internalLicenseUsages;

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true if the product is licensed for the calling code.
     */
    public boolean isLicensed(String product) {
        return isLicensed(product, null);
    }

    /**
     * Returns true if the product is licensed for the calling code or for the given license
     * environment (may be null).
     */
    public boolean isLicensed(String product, String environment) {
        // A null product is refused before the grant tables are built.
        if (product == null) {
            return false;
        }
        loadGrants();
        long now = System.currentTimeMillis();
        if (holds(validLicenses.get(product), now)) {
            return true;
        }
        Map<String, Long> usages = internalLicenseUsages.get(product);
        if (usages == null) {
            return false;
        }
        // The environment lookup comes before the stack walk; the order changes cost, not the
        // result.
        if (environment != null && holds(usages.get(environment), now)) {
            return true;
        }
        // Any class on the stack grants the usage, not only the direct caller, so a granted class
        // also lends its grant to code it calls.
        for (String className : callerClasses()) {
            if (holds(usages.get(className), now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws LicenseException unless the product is licensed for the calling code.
     */
    public void checkLicense(String product) {
        checkLicense(product, null);
    }

    /**
     * Throws LicenseException unless the product is licensed for the calling code or for the
     * given license environment.
     */
    public void checkLicense(String product, String environment) {
        if (!isLicensed(product, environment)) {
            throw new LicenseException("No valid license for " + product
                + (environment != null ? " (license environment: " + environment + ")" : "")
                + ".");
        }
    }

    /**
     * The expiration time must be strictly later than now: a grant expiring in the current
     * millisecond no longer holds.
     */
    private static boolean holds(Long expirationTime, long now) {
        return expirationTime != null && expirationTime.longValue() > now;
    }

    /**
     * Builds the grant tables on first use. The converter keeps its target maps in static fields,
     * so the call runs under its class lock, as its convert method does. Not done in the
     * constructor: the converter itself calls getInstance() while holding that lock.
     */
    private void loadGrants() {
        // Checked without a lock. validLicenses is written before this volatile field, so once
        // this is non-null, validLicenses is set too.
        if (internalLicenseUsages != null) {
            return;
        }
        synchronized (this) {
            // Checked again under the lock, so only one thread builds the tables.
            if (internalLicenseUsages != null) {
                return;
            }
            HashMap<String, Long> valid = new HashMap<String, Long>();
            HashMap<String, HashMap<String, Long>> internal = new HashMap<String, HashMap<String, Long>>();
            // Locks are always taken in the order this, then LicenseConverter.class.
            synchronized (LicenseConverter.class) {
                LicenseConverter.addBuiltInLicenses(addTestLicenses, valid, internal);
            }
            Map<String, Map<String, Long>> usages = new HashMap<String, Map<String, Long>>();
            // Each inner map is wrapped read-only, so readers of the tables cannot change grants.
            for (Map.Entry<String, HashMap<String, Long>> e : internal.entrySet()) {
                usages.put(e.getKey(), Collections.unmodifiableMap(e.getValue()));
            }
            // Must stay before the write of internalLicenseUsages, which the unlocked check reads.
            // Swapping the two would let a reader see a null validLicenses.
            validLicenses = Collections.unmodifiableMap(valid);
            internalLicenseUsages = Collections.unmodifiableMap(usages);
        }
    }

    /**
     * Names of the classes whose code is running in the current thread (nested classes counted as
     * their top-level class), plus those a LicenseThread took over from its creator.
     */
    static Set<String> callerClasses() {
        Set<String> names = new HashSet<String>();
        // Stack frames count under their top-level class, so an anonymous class "p.A$1" grants as
        // "p.A".
        StackWalker.getInstance().forEach(f -> names.add(topLevel(f.getClassName())));
        Thread t = Thread.currentThread();
        if (t instanceof LicenseThread) {
            // Creator classes are added even if none of them is still running.
            names.addAll(((LicenseThread) t).getCreatorClasses());
        }
        return names;
    }

    private static String topLevel(String className) {
        // Cuts at the first '$': "p.Outer$Inner$1" gives "p.Outer". A top-level class whose own
        // name contains '$' is cut the same way.
        int i = className.indexOf('$');
        return i < 0 ? className : className.substring(0, i);
    }
}
