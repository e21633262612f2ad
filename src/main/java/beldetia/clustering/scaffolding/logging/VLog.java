package beldetia.clustering.scaffolding.logging;

/**
 * Verbose messages of a command line tool in three levels (-v, -vv, -vvv).
 */
public interface VLog {

	boolean isVerboseEnabled();

	void verbose(Object message);

	void verbose(Object message, Throwable throwable);

	/**
	 * Second level (-vv); each level has its own enabled check.
	 */
	boolean isVVerboseEnabled();

	void vverbose(Object message);

	void vverbose(Object message, Throwable throwable);

	boolean isVVVerboseEnabled();

	void vvverbose(Object message);

	void vvverbose(Object message, Throwable throwable);
}
