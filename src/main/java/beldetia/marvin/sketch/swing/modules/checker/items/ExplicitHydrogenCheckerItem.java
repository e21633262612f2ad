package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Checker configuration item for ExplicitHydrogenChecker
 */
public class ExplicitHydrogenCheckerItem extends DefaultCheckerItem {
	
	/** Checking the lonely hydrogen option */
	protected boolean lonely = true;
	/** Checking the charged hydrogen option */
	protected boolean charged = true;
	/** Checking the mapped hydrogen option */
	protected boolean mapped = true;
	/** Checking the isotopic hydrogen option */
	protected boolean isotopic = true;
	/** Checking the radical hydrogen option */
	protected boolean radical = true;
	/** Checking the wedged hydrogen option */
	protected boolean wedged = true;

	/**
	 * The id is fixed to "ExplicitHydrogenChecker". All six options start out true.
	 */
	public ExplicitHydrogenCheckerItem(final String name,
			final String description, final String help, final Icon icon, 
			final String checkerClassName, final String editorClassName) {
		super("ExplicitHydrogenChecker", name, description, help, icon, 
				      checkerClassName, editorClassName);
	}

	/**
	 * Checking the lonely hydrogen option
	 * 
	 * @return true if lonely hydrogen checking is on
	 */
	public boolean isLonely() {
		return lonely;
	}

	/**
	 * Set the lonely hydrogen option.
	 * 
	 * @param lonely
	 *            true if lonely hydrogen option needs to be
	 *            checked
	 */
	public void setLonely(final boolean lonely) {
		this.lonely = lonely;
	}

	/**
	 * Checking the charged hydrogen option
	 * 
	 * @return true if charged hydrogen checking is on
	 */
	public boolean isCharged() {
		return charged;
	}

	/**
	 * Set the charged hydrogen option.
	 * 
	 * @param charged
	 *            true if charged hydrogen checking needs to be
	 *            checked
	 */
	public void setCharged(final boolean charged) {
		this.charged = charged;
	}

	/**
	 * Checking the mapped hydrogen atom option
	 * 
	 * @return true if mapped hydrogen atom checking is on
	 */
	public boolean isMapped() {
		return mapped;
	}

	/**
	 * Set the mapped hydrogen option.
	 * 
	 * @param mapped
	 *            true if mapped hydrogen option needs to be
	 *            checked
	 */
	public void setMapped(final boolean mapped) {
		this.mapped = mapped;
	}

	/**
	 * Checking the isotopic hydrogen atom option
	 * 
	 * @return true if isotopic hydrogen atom checking is on
	 */
	public boolean isIsotopic() {
		return isotopic;
	}

	/**
	 * Set the isotopic hydrogen option.
	 * 
	 * @param isotopic
	 *            true if isotopic hydrogen option needs to be
	 *            checked
	 */
	public void setIsotopic(final boolean isotopic) {
		this.isotopic = isotopic;
	}

	/**
	 * Checking the radical hydrogen atom option
	 * 
	 * @return true if radical hydrogen atom checking is on
	 */
	public boolean isRadical() {
		return radical;
	}

	/**
	 * Set the radical hydrogen option.
	 * 
	 * @param radical
	 *            true if radical hydrogen option needs to be
	 *            checked
	 */
	public void setRadical(final boolean radical) {
		this.radical = radical;
	}

	/**
	 * Checking the wedged hydrogen atom option
	 * 
	 * @return true if wedged hydrogen atom checking is on
	 */
	public boolean isWedged() {
		return wedged;
	}

	/**
	 * Set the wedged hydrogen option.
	 * 
	 * @param wedged
	 *            true if wedged hydrogen option needs to be
	 *            checked
	 */
	public void setWedged(final boolean wedged) {
		this.wedged = wedged;
	}

	@Override
	public String toString() {

		// When every option is on, this gives "Name [ lonely charged mapped isotopic radical
		// wedged ]". When none are on, it gives "Name [ ]".
		StringBuffer buffer = new StringBuffer(getName());

		buffer.append(" [ ");
		buffer.append(lonely ? "lonely " : "");
		buffer.append(charged ? "charged " : "");
		buffer.append(mapped ? "mapped " : "");
		buffer.append(isotopic ? "isotopic " : "");
		buffer.append(radical ? "radical " : "");
		buffer.append(wedged ? "wedged " : "");
		buffer.append("]");

		return buffer.toString();
	}

	@Override
	public CheckerConfigurationItem cloneItem() {

		// Each of the six options must be copied here. Any option left out would silently reset to
		// true in the clone.
		ExplicitHydrogenCheckerItem item = new ExplicitHydrogenCheckerItem(this.name,
				this.description, this.help, this.icon, 
				this.checkerClassName, this.editorClassName);
		item.setCharged(this.charged);
		item.setIsotopic(this.isotopic);
		item.setLonely(this.lonely);
		item.setMapped(this.mapped);
		item.setRadical(radical);
		item.setWedged(wedged);

		return item;
	}
}
