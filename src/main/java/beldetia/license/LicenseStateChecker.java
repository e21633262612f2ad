package beldetia.license;

/**
 * Decides until when the grants made from a license hold.
 */
public class LicenseStateChecker {

    private LicenseStateChecker() {
    }

    /**
     * Returns the time (milliseconds since the epoch) until which the grants converted from the
     * license hold: the license's own expiration time. A license without one grants nothing, so 0
     * is returned; a date never extends a license.
     */
    public static long setExpirationTime(License license) {
        long time = license.getExpirationTime();
        // Negative expiration times are also turned into 0, so callers only ever see 0 or a
        // positive time.
        return time > 0 ? time : 0;
    }
}
