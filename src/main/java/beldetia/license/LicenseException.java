package beldetia.license;

/**
 * Thrown by {@link LicenseHandler#checkLicense(String, String)} when a product or feature is not
 * licensed for the caller. Unchecked, so guarded methods need not declare it; callers that show
 * it to the user catch it explicitly.
 */
public class LicenseException extends RuntimeException {

    /**
     * Keep this value fixed unless the serialized form of the exception changes.
     */
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
