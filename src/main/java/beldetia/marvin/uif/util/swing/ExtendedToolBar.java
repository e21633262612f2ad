/*
 * Gives a Swing tool bar an overflow "more" button: its layout (ToolBarLayout wrapping
 * ToolBarBoxLayout) hides children that don't fit and shows the button when any are hidden.
 * Clicking the button runs PopupAction, which moves the hidden children into a small non-floatable
 * tool bar shown in a popup next to the button. Each moved child's slot is kept by an invisible
 * PlaceHolder of the same sizes, so the remaining layout does not shift. Cancelling the popup
 * removes the placeholders and hands the children back to this tool bar. The shared `layout` field
 * is what PopupAction uses to keep the button shown while the popup is open.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ExtendedToolBar extends JToolBar {

    /**
     * Connects the WindowGrabber's cancelPopup hook to the PopupAction that opened the popup.
     */
    private static class PopupHandler extends WindowGrabber {

        private PopupAction action;

        public PopupHandler(PopupAction action, Window window, Container contentPane) {
            super(window, contentPane);
            this.action = action;
        }

        protected void cancelPopup() {
            action.cancelPopup();
        }

    }

    /**
     * Stands in for a child moved into the popup. It keeps that child's slot, because
     * ToolBarBoxLayout sizes every child whether or not it is visible.
     */
    private static class PlaceHolder extends Box.Filler {

        public PlaceHolder(Dimension min, Dimension pref, Dimension max) {
            super(min, pref, max);
        }

        @Override
        public boolean isVisible() {
            // Always reporting invisible means the filler is never painted, and setVisible calls
            // from the layout have no effect on it.
            return false;
        }

    }

    /**
     * Allows only one popup at a time; `popup` is non-null exactly while one is open.
     */
    private class PopupAction implements ActionListener {

        private Popup popup;

        private JComponent container;

        public void actionPerformed(ActionEvent e) {
            // Clicks that arrive while a popup is already open are ignored.
            if (popup != null) {
                return;
            }
            container = createContainer();
            // Nothing is clipped, so no popup opens.
            if (container.getComponentCount() == 0) {
                return;
            }
            showPopup();
        }

        private JComponent createContainer() {
            JDialog container = null;

            List components = getInvisibleComponents();

            // Forces the more button to stay shown and keep its real size while items are moved
            // out; cancelPopup clears the flag again.
            layout.setMoreAlwaysVisible(true);
            JToolBar container2 = new JToolBar();
            container2.setFloatable(false);
            container2.setLayout(new BoxLayout(container2, BoxLayout.X_AXIS));
            addItems(components, container2);
            return container2;
        }

        /**
         * Adds the items to the popup tool bar in toolbar order. Each hidden child must be a
         * JComponent because of the cast below.
         */
        private void addItems(List components, JComponent container) {
            for (Iterator iter = components.iterator(); iter.hasNext();) {
                Component item = (Component) iter.next();
                // The placeholder must go in before the item is added to the popup container,
                // because replace looks up the item's index while it is still a child here.
                replace((JComponent) item);
                // The layout had hidden the item, so it is made visible again for the popup.
                item.setVisible(true);
                container.add(item);
            }
            invalidate();
            repaint();
        }

        /**
         * Collects children the layout hid because they were clipped or covered by the button, in
         * index order. The more button itself is skipped, since it may be hidden too.
         */
        private List getInvisibleComponents() {
            List result = new ArrayList(3);
            Component[] children = getComponents();
            for (int i = 0; i < children.length; i++) {
                if (!children[i].isVisible() && children[i] != getMoreComponent()) {
                    result.add(children[i]);
                }
            }
            return result;
        }

        /**
         * The filler copies the item's minimum, preferred and maximum sizes, border and alignment,
         * so the layout gives it exactly the item's space.
         */
        private void replace(JComponent item) {
            int index = getComponentIndex(item);
            Box.Filler filler = new PlaceHolder(item.getMinimumSize(), item.getPreferredSize(), item
                    .getMaximumSize());
            filler.setBorder(item.getBorder());
            filler.setAlignmentX(item.getAlignmentX());
            filler.setAlignmentY(item.getAlignmentY());

            remove(item);
            // addImpl moves the more button back to the end after this insert.
            add(filler, index);
        }

        private void showPopup() {
            // The popup opens below the button on a horizontal bar and to its right on a vertical
            // bar. For example, a button at screen (500, 20) with height 24 gives (500, 44).
            Point location = getMoreComponent().getLocationOnScreen();
            if (getOrientation() == SwingConstants.HORIZONTAL) {
                location.translate(0, getMoreComponent().getHeight());
            } else {
                location.translate(getMoreComponent().getWidth(), 0);
            }
            Point adjustedPoint = adjustPopupLocationToFitScreen(container, getMoreComponent(),
                    location.x, location.y);
            this.popup = PopupFactory.getSharedInstance().getPopup(ExtendedToolBar.this,
                    container, adjustedPoint.x, adjustedPoint.y);
            this.popup.show();
            // A popup that got its own window is made non-focusable so that focus stays in the
            // tool bar's window.
            Window popupWindow = SwingUtilities.getWindowAncestor(container);
            if (popupWindow != SwingUtilities.getWindowAncestor(ExtendedToolBar.this)) {
                popupWindow.setFocusableWindowState(false);
            }
            new PopupHandler(this, SwingUtilities.getWindowAncestor(getMoreComponent()), container);
        }

        /**
         * Does nothing unless a popup is open. The flag is reset and the popup hidden before the
         * items are moved back.
         */
        private void cancelPopup() {
            if (popup == null) {
                return;
            }
            layout.setMoreAlwaysVisible(false);
            popup.hide();
            empty();
            popup = null;
        }

        /**
         * Removes placeholders from the last index down, so removals don't shift indices still to
         * be visited. The popup items are then appended here, ahead of the more button, and hidden
         * until the next layout pass decides.
         */
        private void empty() {
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                if (getComponent(i) instanceof PlaceHolder) {
                    remove(i);
                }
            }
            // A snapshot array is needed, because each add moves its component out of `container`.
            Component[] comps = container.getComponents();
            for (int i = 0; i < comps.length; ++i) {
                comps[i].setVisible(false);
                add(comps[i]);
            }

            revalidate();
            repaint();
        }
    }

    /**
     * The icon follows the tool bar's orientation through its "orientation" property events, and
     * each button gets its own PopupAction.
     */
    private class DefaultArrowButton extends JButton implements PropertyChangeListener {

        public DefaultArrowButton() {
            updateIcon();
            // Not focusable, so clicking the button doesn't take keyboard focus.
            setFocusable(false);
            ExtendedToolBar.this.addPropertyChangeListener(this);
            addActionListener(new PopupAction());
        }

        private void updateIcon() {
            setIcon(createIcon());
        }

        private Icon createIcon() {
            if (getOrientation() == SwingConstants.HORIZONTAL) {
                return new ArrowIcon(0);
            } else {
                return new ArrowIcon(1);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("orientation")) {
                updateIcon();
            }
        }
    }

    /**
     * Package-private so PopupAction can toggle moreAlwaysVisible on it.
     */
    ToolBarLayout layout;

    public ExtendedToolBar() {
        this(SwingConstants.HORIZONTAL);
    }

    public ExtendedToolBar(int orientation) {
        this(null, orientation);
    }

    public ExtendedToolBar(String name, int orientation) {
        super(name, orientation);
        // The layout starts with no more button, so nothing is added to the tool bar yet.
        layout = new ToolBarLayout(this, null, orientation);
        JButton moreButton = new DefaultArrowButton();
        // The button is only registered with the layout here; it enters the tool bar through
        // addImpl when components are added.
        layout.setMoreButton(moreButton);
        // Calls super.setLayout because this class's own setLayout ignores every call.
        super.setLayout(layout);
    }

    public JComponent getMoreComponent() {
        return layout.getMoreButton();
    }

    public void setMoreComponent(JButton moreButton) {
        JComponent component = getMoreComponent();
        if (component != null) {
            remove(component);
        }
        layout.setMoreButton(moreButton);
        // add runs through addImpl, which also keeps the new button as the last child.
        add(moreButton);
    }

    /**
     * Ignoring every call keeps the overflow layout in place, including when JToolBar's own
     * constructor calls setLayout.
     */
    public void setLayout(LayoutManager mgr) {
        // Do nothing
    }

    public ExtendedToolBar(String name) {
        this(name, SwingConstants.HORIZONTAL);
    }

    /**
     * The layout still holds the more button, so it is re-added after clearing.
     */
    public void removeAll() {
        super.removeAll();
        if (layout.getMoreButton() != null) {
            add(layout.getMoreButton());
        }
    }

    /**
     * Re-adding the more button at the last index moves it to the end. For example, [A, more] plus
     * B gives [A, more, B], then the button moves to give [A, B, more].
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (layout.getMoreButton() != null) {
            super.addImpl(layout.getMoreButton(), null, getComponentCount() - 1);
        }
    }

    public void setEnabled(boolean value) {
        super.setEnabled(value);
        getMoreComponent().setEnabled(value);
    }

    /**
     * Picks the raster screen containing the point, else the invoker's screen, else the default
     * screen size with zero insets. It then shifts the point left or up so the popup's preferred
     * size fits, and finally clamps it to the screen's top-left corner.
     */
    static Point adjustPopupLocationToFitScreen(Component parentPopup, Component invoker, int popupX, int popupY) {
        Point p = new Point(popupX, popupY);

        // Headless: the point is returned unchanged.
        if (GraphicsEnvironment.isHeadless()) {
            return p;
        }

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        GraphicsConfiguration gc = null;
        for (int i = 0; i < gds.length; i++) {
            if (gds[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                GraphicsConfiguration dgc = gds[i].getDefaultConfiguration();
                if (dgc.getBounds().contains(p)) {
                    gc = dgc;
                    break;
                }
            }
        }

        if (gc == null && invoker != null) {
            gc = invoker.getGraphicsConfiguration();
        }

        // With a known GraphicsConfiguration, inset the screen bounds by the
        // insets of that screen.
        Insets insets;
        Rectangle screenBounds;
        if (gc != null) {
            insets = toolkit.getScreenInsets(gc);
            screenBounds = gc.getBounds();
        } else {
            insets = new Insets(0, 0, 0, 0);
            screenBounds = new Rectangle(toolkit.getScreenSize());
        }
        // The usable span is measured from the screen's origin. For example, width 1920 with left
        // and right insets summing to 0 gives sWidth 1920.
        int sWidth = screenBounds.width - Math.abs(insets.left + insets.right);
        int sHeight = screenBounds.height - Math.abs(insets.top + insets.bottom);

        Dimension ps = parentPopup.getPreferredSize();
        // Long sums avoid int overflow near Integer.MAX_VALUE.
        long longP = (long) p.x + ps.width;
        long height = (long) p.y + ps.height;

        if (longP > screenBounds.x + sWidth) {
            // For example, x 1800 with popup width 300 on sWidth 1920 at origin 0 gives 2100 >
            // 1920, so x becomes 1620.
            p.x = (screenBounds.x + sWidth) - ps.width;
        }
        if (height > screenBounds.y + sHeight) {
            p.y = (screenBounds.y + sHeight) - ps.height;
        }

        // Keep the popup from starting left of or above the screen bounds.

        if (p.x < screenBounds.x) {
            p.x = screenBounds.x;
        }
        if (p.y < screenBounds.y) {
            p.y = screenBounds.y;
        }

        return p;
    }

}
