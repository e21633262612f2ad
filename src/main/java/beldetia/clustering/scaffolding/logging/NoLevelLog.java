package beldetia.clustering.scaffolding.logging;

/**
 * Log without levels: the level is chosen by the implementation.
 */
public interface NoLevelLog {

	/**
	 * True when messages given to log would be written.
	 */
	boolean isEnabled();

	void log(Object message);

	void log(Object message, Throwable throwable);
}
