package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * This class implements an action for a command that does nothing when executed. 
 */
public class NullAction extends AbstractAction {

	/**
	 * Fixed serial version for this serializable action.
	 */
	private static final long serialVersionUID = 1L;

	public NullAction() {
		super();
	}

	public NullAction(String name) {
		super(name);
	}

	public NullAction(String name, Icon icon) {
		super(name, icon);
	}

	/**
	 * Intentionally empty; the action exists only for its name and icon.
	 */
	public void actionPerformed(ActionEvent e) {
		/* Do nothing */
	}

}
