package beldetia.alchemist.utils;

/**
 * The state of a running task, polled by the progress bar of an Alchemist application.
 */
public interface AlchemistProgressMonitor {

	/**
	 * @return the message shown over the progress bar
	 */
	String getMessage();

	/**
	 * @return the progress from 0 to 100
	 */
	int getProgressPercent();
}
