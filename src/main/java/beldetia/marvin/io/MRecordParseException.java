/*
 * Signals that input does not match the expected record format, and carries the reader position
 * (record and line) at which parsing failed.
 */
package beldetia.marvin.io;

/**
 * MRecordParseException is thrown when the file or stream is not in the expected format.
 */
public class MRecordParseException extends Exception {
    private MRecordReader.Position position;

    public MRecordParseException(MRecordReader.Position position, String message) {
        super(message);
        this.position = position;
    }

    public MRecordParseException(MRecordReader.Position position, String message, Throwable cause) {
        super(message);
        this.position = position;
        // The cause is attached with initCause because this super constructor takes only a
        // message.
        initCause(cause);
    }
    public MRecordParseException(MRecordReader.Position position, Throwable cause) {
        // The cause's own message becomes this exception's message.
        super(cause.getMessage());
        this.position = position;
        initCause(cause);
    }

    public MRecordReader.Position getPosition() {
        return position;
    }
}
