package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when molecule data cannot be read in the expected format.
 */
public class MolFormatException extends IOException {

	private static final long serialVersionUID = 4353279633478093216L;

	/**
	 * Line of the input where the error was found, -1 if not known.
	 */
	private int lineNumber = -1;

	public MolFormatException(String message) {
		super(message);
	}

	public MolFormatException(Throwable cause) {
		super(cause);
	}

	public MolFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns the line of the input where the error was found, -1 if not known.
	 */
	public int getLineNumberInFile() {
		return lineNumber;
	}

	/**
	 * Sets the line of the input where the error was found.
	 */
	public void setLineNumberInFile(int line) {
		lineNumber = line;
	}
}
