/*
 * Turns an exception thrown inside a stored procedure into a coded error string, or rethrows it.
 * handleTopLevelError walks handledExceptions in order and uses getFirstCauseOfType to search the
 * error's cause chain for each class. The first match becomes "<code>~<message>", and that string
 * is stored in a PL/SQL package variable through setLastError before being returned. Finding a
 * cause uses Throwable.getCause through reflection when it exists. Otherwise it parses the class
 * name out of the exception message.
 */
package beldetia.jchem.cartridge.oresident;

import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JavaStoredProcExceptionHandler {
	private static final JCartLogger
		logger = JCartLogger.getLogger(JavaStoredProcExceptionHandler.class);
	/**
	 * Evaluated once at class load, so changing the log level later does not turn the stack trace
	 * dump on or off.
	 */
	private static final boolean doSessionTrace = logger.isDebugEnabled();
	private static final boolean backwardCompatible = false;
	private static Boolean priorJdk14 = null;
	/**
	 * The position in this array sets the error code, so reordering or inserting entries changes
	 * the codes callers receive.
	 */
	public static final Class[] handledExceptions = {
			StructureFormatException.class,
			IllegalOptionException.class,
			DuplicateStructureException.class,
			JccSecurityException.class,
			IllegalArgumentException.class
	};

	public static String handleTopLevelError(final Throwable error)
				throws Exception {
		if (doSessionTrace) {
			logger.error(JCartLogger.stackTrace(error));
		}
		Throwable toHandle = null;
		int errNo = 0;
		// The loop stops after the first class that matches, so errNo ends as that class's index
		// plus one.
		for (int i = 0;
				i < JavaStoredProcExceptionHandler.handledExceptions.length
						&& toHandle == null; i++) {
			final Class eClass = JavaStoredProcExceptionHandler.handledExceptions[i];
			toHandle = getFirstCauseOfType(error, eClass);
			errNo++;
		}
		// Errors that match no handled class are rethrown unchanged, or wrapped in a
		// RuntimeException carrying only their message when they are not Exceptions.
		if (toHandle == null) {
			throwException(error);
			return error.getMessage();
		}
		// For example, an IllegalOptionException at index 1 gives errNo 2 and the string "102~"
		// followed by its message.
		String errorMessage = (errNo + 100) + "~" + toHandle.getMessage();
		setLastError(errorMessage);
		if (logger.isDebugEnabled()) {
			logger.debug("Returning error message: " + errorMessage);
		}
		return errorMessage;
	}

	private static void throwException(final Throwable error) throws Exception {
		if (error instanceof Exception) {
			throw(Exception)error;
		}
		throw new RuntimeException(error.getMessage());
	}

	public static Throwable getFirstCauseOfType(
			final Throwable exception, final Class cause) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("exception=" + exception.getClass().getName()
					+ "[\"" + exception.getMessage() + "\"], cause="
					+ cause.getName());
		}
		if (JavaStoredProcExceptionHandler.isJdkOlderThan14()) {
			return getFirstCauseOfTypePriorJdk14(exception, cause);
		} else {
			for (Throwable next = exception; next != null; next =
						JavaStoredProcExceptionHandler.getNextCause(next)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Checking " + next.getClass().getName() + "[\""
							+ next.getMessage() + "\"]...");
				}
				// Only an exact class match counts, so subclasses of a handled exception are
				// passed over.
				if (next.getClass().equals(cause)) {
					return next;
				}
			}
			return null;
		}
	}

	private static Throwable getFirstCauseOfTypePriorJdk14(
				final Throwable exception, final Class cause)
			throws IllegalArgumentException, InstantiationException,
					IllegalAccessException, InvocationTargetException {
		if (exception.getClass().equals(cause)) {
			return exception;
		}
		final String message = exception.getMessage();
		final String causeName = cause.getName();
		// Without getCause, the wrapped cause is recognised only by its fully qualified class name
		// appearing in the outer message.
		final int causeNameStartPos = message.indexOf(causeName);
		if (logger.isDebugEnabled()) {
			logger.debug("causeNameStartPos=" + causeNameStartPos);
		}
		if (causeNameStartPos == -1) {
			return null;
		}
		// The extra 2 skips the two characters that follow the class name. For a message ending
		// "java.lang.IllegalArgumentException: bad", the cause message is "bad".
		final int causeMessageStartPos =
				causeNameStartPos + causeName.length() + 2;
		final String causeMessage = message.substring(causeMessageStartPos);
		try {
			// The result is a new instance built from the parsed text, not the original cause
			// object.
			Constructor c = cause.getConstructor(new Class[] {String.class});
			return(Throwable)c.newInstance(new Object[] {causeMessage});
		} catch (final NoSuchMethodException nsme) {
			return(Throwable)cause.newInstance();
		}
	}

	/* works whenever Throwable.getCause() is available */
	private static Throwable getNextCause(final Throwable throwable)
			throws Exception {
		// If getCause cannot be looked up or invoked, the throwable being examined is itself
		// rethrown.
		try {
			final Method getCauseMethod =
					Throwable.class.getMethod("getCause", (Class[])null);
			return(Throwable)getCauseMethod.invoke(throwable, (Object[])null);
		} catch (final Exception e) {
			if (throwable instanceof Exception) {
				throw(Exception)throwable;
			}
			throw new Exception(throwable.getMessage());
		}
	}

	private static boolean isJdkOlderThan14() {
		// The check runs only once, and its result is cached in the static field for later calls.
		if (JavaStoredProcExceptionHandler.priorJdk14 == null) {
			try {
				Throwable.class.getMethod("getCause", (Class[])null);
				JavaStoredProcExceptionHandler.priorJdk14 = new Boolean(false);
			} catch (final NoSuchMethodException nsme) {
				JavaStoredProcExceptionHandler.priorJdk14 = new Boolean(true);
			}
		}
		return JavaStoredProcExceptionHandler.priorJdk14;
	}

	public static void setLastError(final String message) throws SQLException {
		// Stores the message in the package variable lastError of jchem_core_pkg within the
		// current database session.
		final String sql = "declare begin jchem_core_pkg.lastError := ?; end;";
		final PreparedStatement pstmt =
				DbSessionBase.getCurrent().prepareStatement(sql);
		try {
			pstmt.setString(1, message);
			pstmt.execute();
		} finally {
			// The statement is closed even when setting the value or executing the block fails.
			DbSessionBase.getCurrent().close(null, pstmt);
		}
	}
}
