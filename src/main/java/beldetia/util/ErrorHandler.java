package beldetia.util;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.jchem.db.PropertyNotSetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Keeps one captured throwable and maps it to a fixed error code, message or stack trace; a null
 * throwable means no error.
 */
public abstract class ErrorHandler implements Serializable {

    /** No error. */
    public static final int NO_ERROR = 0;
    /** Unidentified error. */
    public static final int UNIDENTIFIED_ERROR = 1;
    /** The maximum search frequency has been exceeded. */
    public static final int MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR = 2;
    /** Error occured during database search. */
    public static final int DATABASE_SEARCH_ERROR = 3;
    /** Molecule format error occured. */
    public static final int MOL_FORMAT_ERROR = 4;
    /** An IOException occured. */
    public static final int IO_ERROR = 5;
    /** Property not set error. */
    public static final int PROPERTY_NOT_SET_ERROR = 6;
    /** ClassNotFoundException occured. */
    public static final int CLASS_NOT_FOUND_ERROR = 7;
    /** InstantiationException occured. */
    public static final int INSTANTIATION_ERROR = 8;
    /** IllegalAccessException occured. */
    public static final int ILLEGAL_ACCESS_ERROR = 9;
    /** SQLException occured. */
    public static final int SQL_ERROR = 10;

    /** Exception. */
    protected Throwable exception = null;


    /**
     * Get the <code>Throwable</code> stored in the ErrorHandler.
     * @return The <code>Throwable</code> caused by an error.
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Returns a code corresponding to the error.
     * If no error is occured, the NO_ERROR constant is returned.
     *
     * @return the error code.
     */
    public int getError() {
        // Branch order matters: the first matching type wins, so the frequency-limit check must
        // stay ahead of the general database search check, and a format exception that is also an
        // IOException must be tested before IO_ERROR.
        Throwable e = getException();
        if (e == null) {
            return NO_ERROR;
        } else if (e instanceof MaxSearchFrequencyExceededException) {
            return MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR;
        } else if (e instanceof DatabaseSearchException) {
            return DATABASE_SEARCH_ERROR;
        } else if (e.getClass().getName().indexOf("MolFormatException") != -1) {
            return MOL_FORMAT_ERROR;
        } else if (e instanceof IOException) {
            return IO_ERROR;
        } else if (e instanceof PropertyNotSetException) {
            return PROPERTY_NOT_SET_ERROR;
        } else if (e instanceof ClassNotFoundException) {
            return CLASS_NOT_FOUND_ERROR;
        } else if (e instanceof InstantiationException) {
            return INSTANTIATION_ERROR;
        } else if (e instanceof IllegalAccessException) {
            return ILLEGAL_ACCESS_ERROR;
        } else if (e instanceof SQLException) {
            return SQL_ERROR;
        }
        // Any non-null throwable that matches none of the types above, including every Error,
        // yields UNIDENTIFIED_ERROR.
        return UNIDENTIFIED_ERROR;
    }

    public String getErrorMessage() {
        Throwable e = getException();
        // The stored throwable's message may itself be null, so a null result does not prove that
        // no error was recorded.
        return e != null ? e.getMessage() : null;
    }


    /**
     * Returns the stack trace as a String.
     *
     * @return The stack trace as String, or null if no error has occured.
     */
    public String getStackTrace() {
        String s = null;
        Throwable ex = getException();
        if (ex != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(os);
            ex.printStackTrace(pw);
            pw.write("");
            try {
                // Closing the writer flushes its buffer; without that step the byte array could
                // still be empty when read.
                pw.close();
                os.close();
            } catch (IOException f) {}
            // Bytes are decoded with the platform default charset, the same one the PrintWriter
            // used to encode them.
            s = new String(os.toByteArray());
        }
        return s;
    }

    /** Checks whether an exception was handled.
     * If an exception was handled, it throws it again.
     */
    public void checkError() throws Throwable {
        Throwable ex = getException();
        if (ex != null) {
            throw ex;
        }
    }

    /** Checks whether an exception was handled.
     * If an exception was handled, it throws it again.
     * If the exception is not an Exception (an instance of Error), it wraps
     * the exception in a plain Exception.
     */
    public void checkException() throws Exception {
        Throwable ex = getException();
        if (ex != null) {
            // An Exception is rethrown unchanged; only an Error or another non-Exception Throwable
            // is printed and wrapped, so its original stack trace is not carried by the new
            // exception.
            if (ex instanceof Exception) {
                throw (Exception) ex;
            } else {
                ex.printStackTrace();
                throw new Exception((ex.getMessage() == null ? "Unknown error" : ex.getMessage())
                        + " (" + ex.getClass().getName() + ")");
            }
        }
    }
}
