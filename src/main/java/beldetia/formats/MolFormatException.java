package beldetia.formats;

import beldetia.marvin.io.MRecordParseException;

import java.io.IOException;

/**
 * Thrown when molecule data cannot be read in the expected format.
 */
public class MolFormatException extends IOException {

	private static final long serialVersionUID = 4353279633478093216L;

	/**
	 * Line of the input where the error was found (from 1), 0 if not known.
	 */
	private int lineNumber = 0;

	public MolFormatException(String message) {
		super(message);
	}

	/**
	 * Wraps a cause with its message; the line of a record parse error is kept.
	 */
	public MolFormatException(Throwable cause) {
		// The cause's message becomes this exception's message.
		super(cause.getMessage(), cause);
		if (cause instanceof MRecordParseException
				&& ((MRecordParseException) cause).getPosition() != null) {
			// The parse position counts lines from 0; adding 1 gives the 1-based line that
			// getLineNumberInFile promises.
			lineNumber = ((MRecordParseException) cause).getPosition().getLineNumber() + 1;
		}
	}

	public MolFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns the line of the input where the error was found (from 1), 0 if not known.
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
