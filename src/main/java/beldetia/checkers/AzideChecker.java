package beldetia.checkers;

/**
 * Checks for azide group 
 */
public class AzideChecker extends TransformChecker {

	/**
	 * Creates a new instance of AzideChecker
	 */
	public AzideChecker() {
		super(StructureCheckerErrorType.AZIDE);
	}

	protected String getQuerySmarts() {
		// Matches N=N#N, with map numbers 1 and 2 on the middle and the last nitrogen.
		return "N=[N:1]#[N:2]";
	}

}
