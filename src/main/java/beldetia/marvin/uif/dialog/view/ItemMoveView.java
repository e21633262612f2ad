/*
 * Shows one ItemGroupModel's items, labelled by the model, with its five edit actions as a button
 * column. The list shares the model's selection model, so the buttons act on the row selected
 * here.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.model.Item;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

/** The items of a group with buttons to move, remove, hide them and add separators. */
public class ItemMoveView {

    private final ItemGroupModel model;

    public ItemMoveView(ItemGroupModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        JList list = ViewUtil.list(model.getItems(), model.getSelection(), new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean selected, boolean focus) {
                // Items are drawn by the model's getLabel, so separators and hidden items get the
                // model's dashed or parenthesised text.
                return super.getListCellRendererComponent(l, model.getLabel((Item)value), index, selected, focus);
            }
        });
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.add(ViewUtil.scroll(list, null), BorderLayout.CENTER);
        p.add(ViewUtil.buttons(new Action[] {model.getUpAction(), model.getDownAction(),
                model.getVisibleAction(), model.getSeparatorAction(), model.getRemoveAction()}),
                BorderLayout.EAST);
        return p;
    }
}
