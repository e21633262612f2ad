package beldetia.marvin.uif.component;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * This interface represents factory for creating button components.
 */
public interface ButtonFactory {

    /**
     * Returns a newly created instance of {@link JToolBar}.
     */
    public JToolBar createToolBar();

    /**
     * Returns a newly created instance of a {@link JButton}.
     */
    public JButton createButton();

    /**
     * Returns a newly created instance of a {@link JToggleButton}.
     */
    public JToggleButton createToggleButton();

    /**
     * Returns a newly created instance of a {@link DropDownToggleButton}.
     *
     * @param popup The popup menu that belongs to the {@link DropDownToggleButton} instance.
     * @return The newly created instance of a {@link DropDownToggleButton}.
     */
    public JToggleButton createSplitToggleButton(JPopupMenu popup);
}
