/*
 * Passes messages to a commons-logging log at TRACE level, checking isTraceEnabled before each
 * call so nothing reaches the log while tracing is off.
 */
package beldetia.clustering.scaffolding.logging;

import org.apache.commons.logging.Log;

/**
 * {@link NoLevelLog} writing to a commons-logging log at TRACE level.
 */
public class LogTrace implements NoLevelLog {

	private final Log log;

	public LogTrace(Log log) {
		this.log = log;
	}

	public boolean isEnabled() {
		return log.isTraceEnabled();
	}

	public void log(Object message) {
		if (log.isTraceEnabled()) {
			log.trace(message);
		}
	}

	public void log(Object message, Throwable throwable) {
		if (log.isTraceEnabled()) {
			log.trace(message, throwable);
		}
	}
}
