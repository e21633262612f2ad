package beldetia.checkers;

/**
 * Checks for aromatic nitrogen-oxide
 */
public class AromaticNOxideChecker extends TransformChecker {

	/**
	 * Creates a new instance of AromaticNOxideChecker
	 */
	public AromaticNOxideChecker() {
		super(StructureCheckerErrorType.AROMATIC_NOXIDE);
	}

	/**
	 * Matches an aromatic nitrogen double-bonded to oxygen, with map numbers 1 and 2 on the N and
	 * the O.
	 */
	protected String getQuerySmarts() {
		return "[n:1]=[O:2]";
	}

}
