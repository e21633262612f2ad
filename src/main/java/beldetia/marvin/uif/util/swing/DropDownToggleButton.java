package beldetia.marvin.uif.util.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * Toggle button with a small arrow on its right side; pressing the arrow part (or holding the
 * button) opens the popup below the button, a plain click performs the action.
 */
public class DropDownToggleButton extends JToggleButton {

    private static final int ARROW_WIDTH = 10;
    private final ArrowIcon arrow = new ArrowIcon(0);
    private JPopupMenu popup;

    public DropDownToggleButton(Action action, JPopupMenu popup) {
        super(action);
        this.popup = popup;
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only the rightmost ARROW_WIDTH pixels open the popup; a press elsewhere is left
                // to the button.
                if (isEnabled() && e.getX() >= getWidth() - ARROW_WIDTH) {
                    showPopup();
                    e.consume();
                }
            }
        });
    }

    public JPopupMenu getPopupMenu() {
        return popup;
    }

    public void setPopupMenu(JPopupMenu popup) {
        this.popup = popup;
    }

    /** Shows the popup menu below the button. */
    public void showPopup() {
        if (popup != null) {
            // Placed at y = height so the menu's top edge meets the button's bottom edge.
            popup.show(this, 0, getHeight());
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Widened by ARROW_WIDTH so the painted arrow does not cover the label.
        return new Dimension(d.width + ARROW_WIDTH, d.height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn from x = width - 9; vertically centered, e.g. height 24 gives y (24 - 7) / 2 = 8.
        arrow.paintIcon(this, g, getWidth() - ARROW_WIDTH + 1,
                (getHeight() - arrow.getIconHeight()) / 2);
    }
}
