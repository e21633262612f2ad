/*
 * A button whose icon is always an arrow, with its text on the left. Every click opens its own
 * popup menu just below its left edge, and items are added to that menu through addPopupItem.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * This class is a button with an included popup menu. 
 */
public class PopupButton extends JButton {

    private static final long serialVersionUID = 1L;

    private JPopupMenu popup;

    public PopupButton(String text, Icon icon) {
        super(text, icon);
        // super.setIcon is needed because the override below ignores icons, so the icon argument
        // passed to the constructor is replaced by the arrow.
        super.setIcon(new ArrowIcon());
        setHorizontalTextPosition(SwingConstants.LEFT);
        popup = new JPopupMenu();
        addActionListener(new TriggerHandler());
    }

    public PopupButton(Icon icon) {
        this(null, icon);
    }

    public PopupButton(String text) {
        this(text, null);
    }

    public PopupButton() {
        this(null, null);
    }

    /**
     * Overridden since the icon shall be the arrow
     */
    public void setIcon(Icon icon) {
    }

    public void addPopupItem(JMenuItem item) {
        getPopupMenu().add(item);
    }

    public JPopupMenu getPopupMenu() {
        return popup;
    }

    private class TriggerHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Passing x 0 and y = button height places the menu directly under the button.
            popup.show(PopupButton.this, 0, getHeight());
        }
    }
}
