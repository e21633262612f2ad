/*
 * Holds which of three aromaticity modes the checker uses, on top of the fields it shares with
 * DefaultCheckerItem, which always gets the fixed id "AromaticityErrorChecker". The mode starts as
 * GENERAL. toString adds the mode in brackets, and cloneItem copies both the shared fields and the
 * mode.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Checker configuration item for AromaticityError checker.
 */
public class AromaticityErrorCheckerItem extends DefaultCheckerItem {

	public static enum AromaticityOption {
		GENERAL, BASIC, LOOSE
	}

	/**
	 * A new item starts as GENERAL until setType changes it.
	 */
	protected AromaticityOption type = AromaticityOption.GENERAL;

	public AromaticityErrorCheckerItem(String name, String description,
			String help, Icon icon, String checkerClassName,
			String editorClassName) {
		super("AromaticityErrorChecker", name, description, help, icon,
				checkerClassName, editorClassName);
	}

	/**
	 * Set the type of the AromaticityError checker.
	 * 
	 * @param type
	 *            the type
	 */
	public void setType(AromaticityOption type) {
		this.type = type;
	}

	/**
	 * Return with the type of the AromaticityError checker.
	 * 
	 * @return the type
	 */
	public AromaticityOption getType() {
		return this.type;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(getName());
		// For a name "Aromaticity" and the mode LOOSE, the result is "Aromaticity [ loose]", with
		// a space only after the opening bracket.
		buffer.append(" [ ");
		switch (type) {
		case BASIC:
			buffer.append("basic");
			break;
		case GENERAL:
			buffer.append("general");
			break;
		case LOOSE:
			buffer.append("loose");
			break;
		// None of the three current constants reaches this branch; it runs only for a constant
		// that has no case above.
		default:
			buffer.append("Unknown");
		}
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public CheckerConfigurationItem cloneItem() {
		AromaticityErrorCheckerItem item = new AromaticityErrorCheckerItem(
				this.name, this.description, this.help, this.icon,
				this.checkerClassName, this.editorClassName);
		// Without this copy the clone would fall back to GENERAL.
		item.setType(this.type);

		return item;
	}
}
