package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/**
 * This is the default ButtonFactory used by the default ControllerFactory.
 * <p>
 * The shared factory is available through getInstance().
 */
public final class DefaultButtonFactory implements ButtonFactory {

    /**
     * Shared, stateless instance returned by getInstance(); every button it configures shares one
     * static UI listener.
     */
    private static final ButtonFactory INSTANCE = new DefaultButtonFactory();

    /** Property change listener for maintaining UI look-and-feel changes. */
    private static final PropertyChangeListener LISTENER = new UIListener();

    public static ButtonFactory getInstance() {
        return INSTANCE;
    }

    private DefaultButtonFactory() {}

    public JButton createButton() {
        final JButton button = new JButton();
        configure(button);
        return button;
    }

    public JToggleButton createToggleButton() {
        final JToggleButton button = new JToggleButton();
        configure(button);
        return button;
    }

    public JToolBar createToolBar() {
        final ExtendedToolBar bar = new ExtendedToolBar();
        // The toolbar's overflow ("more") component gets the same styling as other toolbar
        // buttons; this cast fails if it is not an AbstractButton.
        configure((AbstractButton) bar.getMoreComponent());
        bar.setMargin(new Insets(0, 0, 0, 0));
        bar.setRollover(true);
        return bar;
    }

    /**
     * Sets the proper margin according to the current look-and-feel.
     * @param button The AbstractButton component to change the margin of.
     */
    private static void updateInsets(final AbstractButton button) {
        // Non-Aqua look-and-feels get zero margins. On Aqua, a UIResource margin came from the
        // look-and-feel and is kept; any other margin, such as earlier zero insets, is cleared.
        if (!Utils.isLafAqua()) {
            button.setMargin(new Insets(0, 0, 0, 0));
            return;
        }
        if (!(button.getMargin() instanceof UIResource)) {
            button.setMargin(null);
        }
    }

    /**
     * Configures an AbstractButton component to the default settings.
     * @param result The component to configure.
     */
    private void configure(final AbstractButton result) {
        result.setHorizontalTextPosition(SwingConstants.CENTER);
        result.setVerticalTextPosition(SwingConstants.BOTTOM);
        result.setAlignmentX(0);
        // Client property read by the Aqua look-and-feel to draw toolbar-style buttons; other
        // look-and-feels ignore it.
        result.putClientProperty("JButton.buttonType", "toolbar");
        result.setAlignmentY(0.5f);
        // Not focusable, so clicking the button leaves keyboard focus where it was.
        result.setFocusable(false);

        // Applied now for the current look-and-feel. The "UI" listener reapplies it after each
        // switch, since installing a new UI can reset the margin.
        updateInsets(result);

        // listener is added for updating insets after changing look and feel
        result.addPropertyChangeListener("UI", LISTENER);
        result.setRolloverEnabled(true);
    }

    @Override
    public JToggleButton createSplitToggleButton(final JPopupMenu popup) {
        final DropDownToggleButton result;

        result = new DropDownToggleButton(null, popup);
        configure(result);
        return result;
    }

    /**
     * Property change listener for maintaining UI look-and-feel changes.
     */
    private static class UIListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // The cast holds because this listener is only ever added to AbstractButtons in
            // configure.
            updateInsets((AbstractButton) evt.getSource());
        }
    }
}
