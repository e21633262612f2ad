package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistState;

import javax.swing.JPanel;

/**
 * A page shown as an inner dialog of an {@link AlchemistApplication}. The application calls
 * {@link #enterPage(AlchemistState)} when the page is shown and {@link #leavePage(AlchemistState)}
 * when it is hidden, so the page can restore and store its values in the application state.
 */
public class AlchemistPage extends JPanel {

	/**
	 * JPanel is Serializable. The fixed id keeps serialized pages readable after recompiles that
	 * leave the fields unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Called when the page is shown. Does nothing by default.
	 *
	 * @param state the application state
	 */
	public void enterPage(AlchemistState state) {
	}

	/**
	 * Called when the page is hidden. Does nothing by default.
	 *
	 * @param state the application state
	 */
	public void leavePage(AlchemistState state) {
	}
}
