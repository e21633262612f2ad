/*
 * Lays out tool bar children like a box layout: they are tiled along one axis and aligned across
 * the other, using cached size requirements that checkRequests rebuilds after invalidation. Unless
 * moreAlwaysVisible is set, the more button counts as zero-sized, so it does not affect the
 * reported sizes. layoutContainer hides any child not wholly inside the tool bar; if one is
 * hidden, or the flag is set, it places the more button at the trailing edge and also hides
 * children it overlaps.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SizeRequirements;

class ToolBarBoxLayout implements LayoutManager2, java.io.Serializable {

    private int axis;

    private JToolBar target;

    private JComponent moreButton;

    private boolean moreAlwaysVisible;

    /**
     * Null after invalidation and after deserialization, because the cache fields are transient;
     * checkRequests rebuilds them.
     */
    private transient SizeRequirements[] xChildren;

    private transient SizeRequirements[] yChildren;

    private transient SizeRequirements xTotal;

    private transient SizeRequirements yTotal;

    public ToolBarBoxLayout(JToolBar target, int axis) {
        // Only the two BoxLayout axis constants are accepted.
        if ((axis != BoxLayout.X_AXIS) && (axis != BoxLayout.Y_AXIS)) {
            throw new AWTError("Invalid axis");
        }
        this.target = target;
        this.axis = axis;
        this.moreAlwaysVisible = false;
    }

    //  LayoutManager2

    public void addLayoutComponent(Component comp, Object constraints) {
        invalidateLayout(comp.getParent());
    }

    public void addLayoutComponent(String name, Component comp) {
        invalidateLayout(comp.getParent());
    }

    public float getLayoutAlignmentX(Container target) {
        checkRequests();
        return this.xTotal.alignment;
    }

    public float getLayoutAlignmentY(Container target) {
        checkRequests();
        return this.yTotal.alignment;
    }

    /**
     * Clears all four caches, so the next query rebuilds them from the current children.
     */
    public void invalidateLayout(Container c) {
        xChildren = null;
        yChildren = null;
        xTotal = null;
        yTotal = null;
    }

    public void layoutContainer(Container target) {
        // Always lays out the tool bar given to the constructor, not the argument.
        int n = this.target.getComponentCount();
        int[] xOffsets = new int[n];
        int[] xSpans = new int[n];
        int[] yOffsets = new int[n];
        int[] ySpans = new int[n];

        Dimension alloc = this.target.getSize();
        Insets in = this.target.getInsets();
        // Children are placed inside the insets only.
        alloc.width -= in.left + in.right;
        alloc.height -= in.top + in.bottom;

        // determine the child placements
        int axis = this.axis;
        // Fixed to true, so child order is never mirrored for right-to-left orientation.
        boolean leftToRight = true;
        synchronized (this) {
            checkRequests();

            if (axis == BoxLayout.X_AXIS) {
                SizeRequirements.calculateTiledPositions(alloc.width, xTotal, xChildren, xOffsets,
                        xSpans, leftToRight);
                SizeRequirements.calculateAlignedPositions(alloc.height, yTotal, yChildren, yOffsets, ySpans);
            } else {
                SizeRequirements.calculateAlignedPositions(alloc.width, xTotal, xChildren, xOffsets,
                        xSpans, leftToRight);
                SizeRequirements.calculateTiledPositions(alloc.height, yTotal, yChildren, yOffsets, ySpans);
            }
        }

        // flush changes to the container
        Rectangle clipRegion = new Rectangle(this.target.getSize());
        // Stays true while every child fits and turns false once any child is clipped, which is
        // when the more button must show.
        boolean clipChanged = true;
        for (int i = 0; i < n; i++) {
            Component c = this.target.getComponent(i);
            if (c != getMoreButton()) {
                // Long arithmetic caps positions at Integer.MAX_VALUE instead of wrapping.
                c.setBounds((int) Math.min((long) in.left + (long) xOffsets[i], Integer.MAX_VALUE), (int) Math
                        .min((long) in.top + (long) yOffsets[i], Integer.MAX_VALUE), xSpans[i], ySpans[i]);
                // For example, on a bar 200 wide, a child at x 180 with width 30 ends at 210, so
                // it is hidden.
                c.setVisible(clipRegion.contains(c.getBounds()));
                clipChanged = clipChanged && c.isVisible();
            }
        }

        if (getMoreButton() != null) {
            Dimension d = getMoreButton().getPreferredSize();
            boolean show = !clipChanged || isMoreAlwaysVisible();
            getMoreButton().setVisible(show);
            if (getMoreButton().isVisible()) {
                if (axis == BoxLayout.X_AXIS) {
                    // Flush with the trailing edge, spanning the full cross-axis extent, but never
                    // starting before the leading inset. For example, width 200 with insets of 2
                    // on each side gives alloc width 196, so a button 16 wide sits at x 2 + 196 -
                    // 16 = 182.
                    getMoreButton().setBounds(Math.max(in.left, in.left + alloc.width - d.width), in.top,
                            d.width, alloc.height);
                } else {
                    getMoreButton().setBounds(in.left, Math.max(in.top, in.top + alloc.height - d.height),
                            alloc.width, d.height);
                }

                Rectangle moreBounds = getMoreButton().getBounds();
                Rectangle buttonBounds = new Rectangle();
                for (int i = 0; i < n; i++) {
                    Component c = this.target.getComponent(i);
                    if (c != getMoreButton()) {
                        // A second pass hides children under the button. Once the bar is showing,
                        // it also hides children that are not themselves showing.
                        c.setVisible(c.isVisible()
                                && !moreBounds.intersects(c.getBounds(buttonBounds))
                                && (!this.target.isShowing() || c.isShowing()));
                    }
                }

            }
        }
    }

    public Dimension maximumLayoutSize(Container target) {
        // Children are tiled along the axis and aligned across it.

        Dimension size;
        synchronized (this) {

            checkRequests();
            size = new Dimension(this.xTotal.maximum, this.yTotal.maximum);
        }

        Insets insets = target.getInsets();

        // Insets are added to the cached totals, capped at Integer.MAX_VALUE.
        size.width = (int) Math.min((long) size.width + (long) insets.left + (long) insets.right, Integer.MAX_VALUE);
        size.height = (int) Math.min((long) size.height + (long) insets.top + (long) insets.bottom,
                Integer.MAX_VALUE);

        return size;
    }

    public Dimension minimumLayoutSize(Container target) {
        // Children are tiled along the axis and aligned across it.

        Dimension size;
        synchronized (this) {

            checkRequests();

            // find the natural size along the requested axis
            size = new Dimension(this.xTotal.minimum, this.yTotal.minimum);

        }

        // add in the space taken up by the insets
        Insets insets = this.target.getInsets();
        size.width = (int) Math.min((long) size.width + (long) insets.left + (long) insets.right, Integer.MAX_VALUE);
        size.height = (int) Math.min((long) size.height + (long) insets.top + (long) insets.bottom,
                Integer.MAX_VALUE);

        return size;
    }

    public Dimension preferredLayoutSize(Container target) {
        // Children are tiled along the axis and aligned across it.

        Dimension size;
        synchronized (this) {

            checkRequests();
            // find the natural size along the requested axis
            size = new Dimension(this.xTotal.preferred, this.yTotal.preferred);
        }

        // add in the space taken up by the insets
        Insets insets = this.target.getInsets();
        size.width = (int) Math.min((long) size.width + (long) insets.left + (long) insets.right, Integer.MAX_VALUE);
        size.height = (int) Math.min((long) size.height + (long) insets.top + (long) insets.bottom,
                Integer.MAX_VALUE);

        return size;
    }

    public void removeLayoutComponent(Component comp) {
        invalidateLayout(comp.getParent());
    }

    // End of LayoutManager2 methods

    private void checkRequests() {
        // The requirements are rebuilt only after invalidateLayout has cleared them.
        if (this.xChildren == null || this.yChildren == null) { // only after invalidation
            int n = this.target.getComponentCount();
            this.xChildren = new SizeRequirements[n];
            this.yChildren = new SizeRequirements[n];
            for (int i = 0; i < n; i++) {
                Component c = this.target.getComponent(i);

                // Giving the hidden-by-default button zero size keeps it from claiming space or
                // widening the preferred size.
                if (c == getMoreButton() && !isMoreAlwaysVisible()) {
                    this.xChildren[i] = new SizeRequirements(0, 0, 0, c.getAlignmentX());
                    this.yChildren[i] = new SizeRequirements(0, 0, 0, c.getAlignmentY());

                } else {
                    Dimension min = c.getMinimumSize();
                    Dimension typ = c.getPreferredSize();
                    Dimension max = c.getMaximumSize();

                    this.xChildren[i] = new SizeRequirements(min.width, typ.width, max.width, c
                            .getAlignmentX());
                    this.yChildren[i] = new SizeRequirements(min.height, typ.height, max.height, c
                            .getAlignmentY());
                }
            }

            // Along the axis the children's sizes add up; across it the largest, aligned, is used.
            if (this.axis == BoxLayout.X_AXIS) {
                this.xTotal = SizeRequirements.getTiledSizeRequirements(this.xChildren);
                this.yTotal = SizeRequirements.getAlignedSizeRequirements(this.yChildren);
            } else {
                this.xTotal = SizeRequirements.getAlignedSizeRequirements(this.xChildren);
                this.yTotal = SizeRequirements.getTiledSizeRequirements(this.yChildren);
            }
        }
    }

    public void setMoreButton(JComponent button) {
        this.moreButton = button;
    }

    public JComponent getMoreButton() {
        return this.moreButton;
    }

    public boolean isMoreAlwaysVisible() {
        return moreAlwaysVisible;
    }

    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        this.moreAlwaysVisible = moreAlwaysVisible;
        // The button's size entry depends on this flag, so the cache must be rebuilt.
        invalidateLayout(this.target);
    }

}
