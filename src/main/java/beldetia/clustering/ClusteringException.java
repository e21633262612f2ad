package beldetia.clustering;

/**
 * Error of a clustering run (bad parameters or input).
 */
public class ClusteringException extends Exception {

	/**
	 * main prints this message after "Error: " as the whole report.
	 */
	public ClusteringException(String msg) {
		super(msg);
	}
}
