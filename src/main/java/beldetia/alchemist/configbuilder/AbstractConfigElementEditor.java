package beldetia.alchemist.configbuilder;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The editor of one {@link ConfigElement}. {@link #setElement(ConfigElement)} binds the editor to
 * an element and calls {@link #initialize()}, which builds the main panel once (with
 * {@link #getMainLayout()} and {@link #addComponents()}); subclasses extend it to load the
 * element's values into their controls, and write changes straight back to {@link #element}.
 */
public abstract class AbstractConfigElementEditor {

	/** The element being edited. */
	protected ConfigElement element;

	/** The panel holding the controls. */
	protected JPanel mainPanel;

	/** The component shown by the builder, see {@link #getView()}. */
	protected JComponent view;

	/**
	 * Binds the editor to the element and loads its values.
	 *
	 * @param element the element
	 */
	public void setElement(ConfigElement element) {
		this.element = element;
		initialize();
	}

	public ConfigElement getElement() {
		return element;
	}

	/**
	 * Builds the main panel on the first call. Subclasses call this first, then load the values
	 * of {@link #element}.
	 */
	protected void initialize() {
		// addComponents runs only for the first element bound. Anything it reads from element,
		// such as the title, comes from that first element.
		if (mainPanel == null) {
			mainPanel = new JPanel(getMainLayout());
			addComponents();
		}
	}

	/**
	 * @return the layout of the main panel
	 */
	protected abstract LayoutManager getMainLayout();

	/**
	 * Adds the controls to {@link #mainPanel}.
	 */
	protected abstract void addComponents();

	/**
	 * @return the main panel (null before an element is set)
	 */
	public JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * @return the component the builder shows for this editor
	 */
	public JComponent getView() {
		// If this is called before the main panel exists, view stays null and the next call tries
		// again. Once set, view is kept even if mainPanel changes.
		if (view == null) {
			view = getMainPanel();
		}
		return view;
	}

	/**
	 * @param text the title text
	 * @return a bold title label
	 */
	protected JComponent getTitle(String text) {
		JLabel title = new JLabel(text);
		// Keeps the label's font family and adds 2 points. For example, a 12 pt label font gives a
		// 14 pt bold title.
		title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD, title.getFont().getSize2D() + 2));
		return title;
	}
}
