package beldetia.license;

/**
 * Holds values read from license restrictions that limit a licensed product at run time.
 */
public class LicenseReader {

    private static final LicenseReader INSTANCE = new LicenseReader();

    /**
     * Searches per minute allowed by the JChem Base license, -1 when the license sets no limit.
     */
    private volatile int jchemSearchPerMin = -1;

    private LicenseReader() {
    }

    public static LicenseReader getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the "Search/Min" restriction of a JChem Base license. Null (no restriction) means no
     * limit; a value that is not a whole number is refused with a LicenseException.
     */
    public void setJChemSearchPerMin(String value) {
        if (value == null) {
            jchemSearchPerMin = -1;
            return;
        }
        try {
            // Surrounding spaces are trimmed, so " 30 " gives 30. A negative number is stored as
            // given.
            jchemSearchPerMin = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // On a parse failure the previous limit stays in force.
            throw new LicenseException("Invalid Search/Min restriction: " + value);
        }
    }
}
