/*
 * Keeps a ShortcutEditorField and a ShortcutModel in step in both directions. Field edits are
 * pushed to the model, and model property changes are pushed back to the field along with the
 * assigned-command label. Clear and Tab are the model's own actions, so they change the model and
 * the field follows through the listener.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.shortcut.ShortcutEditorField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A field that records the pressed key combination, with the command it is already assigned
 * to (if any), and buttons to clear it or enter Tab.
 */
public class ShortcutEditorView {

    private final ShortcutModel model;

    public ShortcutEditorView(ShortcutModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        final ShortcutEditorField field = new ShortcutEditorField(20);
        final JLabel assigned = new JLabel(" ");
        field.setShortcut(model.getShortcut());
        field.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Shortcuts are compared by reference, and only a different object is copied. This
                // stops the two listeners from passing the same value back and forth.
                if (field.getShortcut() != model.getShortcut()) {
                    model.setShortcut(field.getShortcut());
                }
            }
        });
        model.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (field.getShortcut() != model.getShortcut()) {
                    field.setShortcut(model.getShortcut());
                }
                String cmd = model.getAssignedCommand();
                // A single space keeps the label's height when no command is assigned, so the
                // layout does not jump.
                assigned.setText(cmd != null ? "Assigned to: " + cmd : " ");
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttons.add(new JButton(model.getClearAction()));
        buttons.add(new JButton(model.getTabAction()));
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.add(field, BorderLayout.NORTH);
        p.add(assigned, BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }
}
