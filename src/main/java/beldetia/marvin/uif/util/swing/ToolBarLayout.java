/*
 * Forwards every LayoutManager2 call to a ToolBarBoxLayout for the tool bar's current orientation.
 * When the tool bar fires an "orientation" change, a new delegate is built and given the stored
 * more button. The more-always-visible flag lives only in the delegate, so each new delegate
 * starts with it cleared.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Implements standard toolbar layout with a "more" button. The button is
 * added to the <code>JToolBar</code> if it is not already there.
 */
class ToolBarLayout implements LayoutManager2, PropertyChangeListener, java.io.Serializable {

    private JToolBar toolBar;

    private ToolBarBoxLayout delegate;

    private JComponent moreButton;

    public ToolBarLayout(JToolBar toolBar, JComponent moreButton, int orientation) {
        // The button is added only if it is not already a child of the tool bar.
        if ((moreButton != null) && (toolBar.getComponentIndex(moreButton) == -1)) {
            toolBar.add(moreButton);
        }
        this.toolBar = toolBar;
        this.moreButton = moreButton;
        this.delegate = createDelegate(orientation);
        // Registering for property changes lets the delegate follow later orientation changes.
        toolBar.addPropertyChangeListener(this);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        delegate.addLayoutComponent(comp, constraints);
    }

    public void addLayoutComponent(String name, Component comp) {
        delegate.addLayoutComponent(name, comp);
    }

    public float getLayoutAlignmentX(Container target) {
        return delegate.getLayoutAlignmentX(target);
    }

    public float getLayoutAlignmentY(Container target) {
        return delegate.getLayoutAlignmentY(target);
    }

    public void invalidateLayout(Container target) {
        delegate.invalidateLayout(target);
    }

    public void layoutContainer(Container parent) {
        delegate.layoutContainer(parent);
    }

    public Dimension maximumLayoutSize(Container target) {
        return delegate.maximumLayoutSize(target);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return delegate.minimumLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return delegate.preferredLayoutSize(parent);
    }

    public void removeLayoutComponent(Component comp) {
        delegate.removeLayoutComponent(comp);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("orientation")) {
            // The new delegate starts with empty size caches and moreAlwaysVisible false.
            this.delegate = createDelegate(((Integer) e.getNewValue()).intValue());
        }
    }

    public JComponent getMoreButton() {
        return moreButton;
    }

    public void setMoreButton(JComponent moreComponent) {
        this.moreButton = moreComponent;
        // The button is kept here as well as in the delegate, so createDelegate can pass it to
        // replacement delegates.
        delegate.setMoreButton(moreButton);
    }

    public boolean isMoreAlwaysVisible() {
        return delegate.isMoreAlwaysVisible();
    }

    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        delegate.setMoreAlwaysVisible(moreAlwaysVisible);
    }

    private ToolBarBoxLayout createDelegate(int orientation) {
        ToolBarBoxLayout layout;
        // VERTICAL maps to the Y axis; any other value maps to the X axis.
        if (orientation == SwingConstants.VERTICAL) {
            layout = new ToolBarBoxLayout(toolBar, BoxLayout.Y_AXIS);
        } else {
            layout = new ToolBarBoxLayout(toolBar, BoxLayout.X_AXIS);
        }
        layout.setMoreButton(moreButton);
        return layout;
    }

}
