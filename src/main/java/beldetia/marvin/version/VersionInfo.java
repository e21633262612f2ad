package beldetia.marvin.version;

/**
 * Version of the Marvin programs, as shown in their titles and help texts.
 */
public class VersionInfo {
    /** The Marvin version string. */
    public static final String MARVIN_VERSION = "5.3.0";
}
