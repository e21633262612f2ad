package beldetia.marvin.io.formats.name.nameexport;

/**
 * Settings of the name export, shared by all namings (static, reset by the export module on
 * open).
 */
public class Options {

    /** Write locant primes and superscripts with Unicode characters. */
    public static boolean unicode = false;
    /** Use traditional names of whole molecules from the dictionary. */
    public static boolean traditionalFullNames = false;
    /** Use traditional group names (e.g. phthalate). */
    public static boolean traditionalGroups = false;

    /**
     * There are only static settings, so no instances are made.
     */
    private Options() {}

    /** The defaults: systematic names, traditional names only where IUPAC retains them. */
    public static void resetToDefault() {
        // Only resetToDefault clears unicode; IUPAC and traditional leave it as it is.
        unicode = false;
        traditionalFullNames = false;
        traditionalGroups = false;
    }

    /** Pure IUPAC names, no traditional ones. */
    public static void IUPAC() {
        traditionalFullNames = false;
        traditionalGroups = false;
    }

    /** Traditional names where there are some. */
    public static void traditional() {
        // Traditional group names are applied by NamingCentral.rewrite after the systematic
        // replacements.
        traditionalFullNames = true;
        traditionalGroups = true;
    }
}
