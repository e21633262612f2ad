package beldetia.clustering;

/**
 * The clustering tools are not licensed.
 */
public class InvalidLicenseKeyException extends Exception {

	/**
	 * main prints only this message, without the "Error: " prefix, and exits with status 1.
	 */
	public InvalidLicenseKeyException(String msg) {
		super(msg);
	}
}
