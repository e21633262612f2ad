package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Checker configuration item for AbbreviatedGroupChecker
 */
public class AbbreviatedGroupCheckerItem extends DefaultCheckerItem {

	/** Flag checking the orientation of abbreviated groups */
	private boolean contracted = true;
	/** Flag checking if expansion is possible */
	private boolean expanded = true;

	/**
	 * The id is fixed to "ExplicitHydrogenChecker" regardless of the given name. Every instance of
	 * this class shares that id.
	 */
	public AbbreviatedGroupCheckerItem(final String name,
			final String description, final String help, final Icon icon,
			final String checkerClassName, final String editorClassName) {
		// The id is fixed to "AbbreviatedGroupChecker". Both flags start out true.
		super("AbbreviatedGroupChecker", name, description, help, icon,
				checkerClassName, editorClassName);
	}

	/**
	 * Checking the orientation of abbreviated groups
	 * 
	 * @return true if the orientation of abbreviated groups needs to be checked
	 */
	public boolean isContracted() {
		return contracted;
	}

	/**
	 * Set the orientation checking.
	 * 
	 * @param contracted
	 *            true if the orientation of abbreviated groups needs to be
	 *            checked
	 */
	public void setContracted(final boolean contracted) {
		this.contracted = contracted;
	}

	/**
	 * Checking if expansion is possible.
	 * 
	 * @return true if expansion is possible
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Set the expansion checking.
	 * 
	 * @param expanded
	 *            true if expansion is checked
	 */
	public void setExpanded(final boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(getName());
		// No separator follows the name, so a true value gives something like "Nameexpanded
		// contracted ".
		buffer.append(expanded ? "expanded " : "");
		buffer.append(contracted ? "contracted " : "");
		return buffer.toString();
	}

	@Override
	public CheckerConfigurationItem cloneItem() {
		// The constructor passes the shared fields straight through, so the icon object is reused
		// rather than copied. Both flags are then copied directly.
		AbbreviatedGroupCheckerItem item = new AbbreviatedGroupCheckerItem(
				this.name, this.description, this.help, this.icon,
				this.checkerClassName, this.editorClassName);
		item.expanded = this.expanded;
		item.contracted = this.contracted;
		return item;
	}
}
