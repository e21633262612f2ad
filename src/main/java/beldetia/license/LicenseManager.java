package beldetia.license;

/**
 * Entry point for installing licenses (the "licenseFile" and "license" applet parameters).
 * This build reads no license file and accepts no license text: both are refused with a
 * LicenseException, and only the built-in grants of {@link LicenseHandler} stay in force.
 */
public class LicenseManager {

    private LicenseManager() {
    }

    /**
     * Refuses the license file at the given location.
     *
     * @throws LicenseException always
     */
    public static void setLicenseFile(String path) {
        // Always throws, so a license parameter fails loudly instead of being ignored. The path is
        // put into the message as given.
        throw new LicenseException("License file refused: " + path
            + ". This build does not read license files.");
    }

    /**
     * Refuses the given license text.
     *
     * @throws LicenseException always
     */
    public static void setLicense(String license) {
        // The license text is kept out of the message.
        throw new LicenseException("License refused. This build does not accept licenses.");
    }
}
