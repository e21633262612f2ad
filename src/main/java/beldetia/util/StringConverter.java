package beldetia.util;

/**
 * Conversion of the passwords stored in the properties files of the dot directory.
 * This build does not decode stored passwords.
 */
public class StringConverter {

    /**
     * @throws UnsupportedOperationException always: stored passwords are not decoded in this build
     */
    public static String megfejt(String s) {
        // Every call throws, whatever s is, so callers must handle UnsupportedOperationException.
        throw new UnsupportedOperationException("Stored passwords are not decoded in this build");
    }
}
