package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import javax.swing.Icon;

/**
 * The base class of all AbstractStructureChecker
 */
public abstract class AbstractStructureChecker implements StructureChecker, Licensable {

	/**
	 * Reported type for subclasses that do not pick a finer type per result.
	 */
	protected final StructureCheckerErrorType errorType;
	
	private String name;
	private String localMenuName;
	private String noErrorMessage;
	private String oneErrorMessage;
	private String moreErrorMessage;
	private String helpText;
	private Icon icon;

	public AbstractStructureChecker(StructureCheckerErrorType errorType) {
		this.errorType = errorType;
	}
	
	/**
	 * Returns the name of the StructureChecker
	 * @return the name of the checker
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the checker name.
	 * @param name the name of the checker
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public void setNoErrorMessage(String noErrorMessage) {
		this.noErrorMessage = noErrorMessage;
	}

	public void setOneErrorMessage(String oneErrorMessage) {
		this.oneErrorMessage = oneErrorMessage;
	}

	public void setMoreErrorMessage(String moreErrorMessage) {
		this.moreErrorMessage = moreErrorMessage;
	}

	/**
	 * A count of 0 returns the no-error message unchanged. A count of 1 gives "1 " + the one-error
	 * message, and 5 gives "5 " + the more-error message. A message that was never set is
	 * concatenated as "null".
	 */
	protected String getErrorDescription(int errorCount) {
		String ret;
		if (errorCount == 0) {
			ret = noErrorMessage;
		} else if (errorCount == 1) {
			ret = errorCount + " " + oneErrorMessage;
		} else {
			ret = errorCount + " " + moreErrorMessage;
		}
		return ret;
	}

	public String getLocalMenuName() {
		return localMenuName;
	}

	public void setLocalMenuName(String localMenuName) {
		this.localMenuName = localMenuName;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	/**
	 * Checks the molecule and returns the result 
	 * @param mol
	 * @return the object of the result of the checker algorithm, or null if the checker algorithm had no result 
	 * @throws LicenseException
	 */
	public final StructureCheckerResult check(Molecule mol) throws NullPointerException, LicenseException {
		// The null check runs before the license check, so a null molecule throws
		// NullPointerException even when no license is present.
		if (mol == null) {
			throw new NullPointerException("Molecule is null!");
		} else {
			// checkLicense throws LicenseException before check1 is reached, which is why check1
			// may assume a licensed call.
			checkLicense();
			return check1(mol);
		}
	}
	
	/**<p>The real check. Returns the object of the result.</p>
	 * The mol argument will not be null, and will be licensed!
	 * @param mol
	 * @return the object of the result of the checker algorithm, or null if the checker algorithm had no result 
	 */
	protected abstract StructureCheckerResult check1(Molecule mol);
	
	/**
	 * Uses the same license name as checkLicense; keep the two in step.
	 */
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Structure Checker");
	}

	public void setLicenseEnvironment(String env) {
	}

	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Structure Checker");
	}
	
}
