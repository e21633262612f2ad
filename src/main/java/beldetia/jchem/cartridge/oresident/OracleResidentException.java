package beldetia.jchem.cartridge.oresident;

/**
 * Represents an exception created in Oracle Resident session.
 *
 */
public class OracleResidentException extends Exception {

	/**
	 * Creates an exception with no message.
	 */
	public OracleResidentException() {
		super();
	}

	public OracleResidentException(final String message) {
		super(message);
	}

	/**
	 * Keeps only the message of the given throwable, not the throwable itself as its cause.
	 */
	public OracleResidentException(final Throwable throwable) {
		super(throwable.getMessage());
	}
}
