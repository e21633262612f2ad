package beldetia.marvin.sketch.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

/**
 * A flow layout for a panel inside a scroll pane: the components wrap at the width of
 * the viewport and the preferred height is that of the wrapped rows, so the pane
 * scrolls vertically only.
 */
public class FlowScrollLayout extends FlowLayout {

    private static final long serialVersionUID = 1L;

    private final JScrollPane scrollPane;

    public FlowScrollLayout(JScrollPane scrollPane) {
	super(FlowLayout.LEFT, 5, 5);
	this.scrollPane = scrollPane;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
	return wrappedSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
	return wrappedSize(target, false);
    }

    private Dimension wrappedSize(Container target, boolean preferred) {
	synchronized (target.getTreeLock()) {
	    // Before the first layout the viewport can be 0 wide, so the scroll pane width is tried
	    // next, and then plain FlowLayout sizing.
	    int width = scrollPane.getViewport().getWidth();
	    if (width <= 0) {
		width = scrollPane.getWidth();
	    }
	    if (width <= 0) {
		return preferred ? super.preferredLayoutSize(target) : super.minimumLayoutSize(target);
	    }
	    Insets in = target.getInsets();
	    // FlowLayout leaves an hgap at both ends of a row. For example, a width of 300 with no
	    // insets and a gap of 5 gives 290.
	    int max = width - in.left - in.right - 2 * getHgap();
	    int x = 0, rowHeight = 0, height = in.top + in.bottom + getVgap();
	    for (Component c : target.getComponents()) {
		if (!c.isVisible()) {
		    continue;
		}
		Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
		// The x > 0 test gives a component wider than the row a row of its own, with no empty row
		// before it.
		if (x > 0 && x + d.width > max) {
		    height += rowHeight + getVgap();
		    x = 0;
		    rowHeight = 0;
		}
		x += d.width + getHgap();
		rowHeight = Math.max(rowHeight, d.height);
	    }
	    height += rowHeight + getVgap();
	    // Returning the viewport width keeps the pane from scrolling horizontally.
	    return new Dimension(width, height);
	}
    }
}
