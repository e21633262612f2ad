package beldetia.license;

/**
 * A class whose work is guarded by a license check. Implementors ask {@link LicenseHandler} for
 * their product name, together with the license environment set here.
 */
public interface Licensable {

    /**
     * Returns true if the work of this object is licensed in its current environment.
     */
    boolean isLicensed();

    /**
     * Sets the license environment: a name under which internal usages are granted (see
     * {@link LicenseConverter}).
     */
    void setLicenseEnvironment(String env);
}
