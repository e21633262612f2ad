/*
 * Static helpers the dialog views share to build lists, scroll panes, button columns and a
 * renderer that knows actions, so that all tabs get the same sizes and spacing.
 */
package beldetia.marvin.uif.dialog.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/** Layout helpers of the dialog views. */
final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * A null selection or renderer keeps the JList default. Passing a model's selection model
     * makes the list and the model share one selection. Twelve rows set the visible height.
     */
    static JList list(ListModel model, ListSelectionModel selection, ListCellRenderer renderer) {
        JList list = new JList(model);
        if (selection != null) {
            list.setSelectionModel(selection);
        }
        if (renderer != null) {
            list.setCellRenderer(renderer);
        }
        list.setVisibleRowCount(12);
        return list;
    }

    static JScrollPane scroll(JComponent c, String title) {
        JScrollPane sp = new JScrollPane(c);
        // A fixed preferred size makes lists start equally sized in grids and border layouts,
        // whatever their content.
        sp.setPreferredSize(new Dimension(220, 240));
        if (title != null) {
            // The title is set as the column header, so it stays in place while the list scrolls.
            sp.setColumnHeaderView(new JLabel(title));
        }
        return sp;
    }

    /** A column of buttons for the actions. */
    static JComponent buttons(Action[] actions) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (int i = 0; i < actions.length; i++) {
            JButton b = new JButton(actions[i]);
            b.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Full width at the button's own height. BoxLayout would otherwise keep each button at
            // its text's preferred width, giving ragged widths.
            b.setMaximumSize(new Dimension(Short.MAX_VALUE, b.getPreferredSize().height));
            p.add(b);
            p.add(Box.createVerticalStrut(4));
        }
        JPanel outer = new JPanel(new BorderLayout());
        // Placed NORTH so the column keeps its preferred height at the top instead of stretching
        // over the whole side.
        outer.add(p, BorderLayout.NORTH);
        return outer;
    }

    /** Renders actions by their names (mnemonic markers removed). */
    static ListCellRenderer actionRenderer() {
        return new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean selected, boolean focus) {
                Object shown = value;
                if (value instanceof Action) {
                    Object name = ((Action)value).getValue(Action.NAME);
                    // Falls back to the action command when the action has no name. Categories
                    // show their display name or ID, and any other value is shown as it is.
                    shown = name != null ? name : ((Action)value).getValue(Action.ACTION_COMMAND_KEY);
                } else if (value instanceof beldetia.marvin.uif.action.Category) {
                    beldetia.marvin.uif.action.Category c = (beldetia.marvin.uif.action.Category)value;
                    shown = c.getDisplayName() != null ? c.getDisplayName() : c.getID();
                }
                return super.getListCellRendererComponent(l, shown, index, selected, focus);
            }
        };
    }
}
