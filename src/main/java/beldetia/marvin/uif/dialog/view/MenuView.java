/*
 * Lists the groups of a MenuManagerModel, a type also used for popups, with one "Edit..." button
 * that opens the model's item editor dialog for the selected group.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.MenuManagerModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The menus; "Edit..." opens the selected one in the item move dialog. */
public class MenuView {

    private final MenuManagerModel model;

    public MenuView(MenuManagerModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        final JList list = ViewUtil.list(model.getGroups(), model.getSelection(), null);
        Action edit = new AbstractAction("Edit...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Builds a fresh group model on every click. Nothing opens without a selection or
                // without an item editor provider.
                ItemGroupModel m = model.createSelectedGroupModel();
                if (m != null && model.getItemEditor() != null) {
                    model.getItemEditor().create(SwingUtilities.getWindowAncestor(list), m).open();
                }
            }
        };
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.add(ViewUtil.scroll(list, null), BorderLayout.CENTER);
        p.add(ViewUtil.buttons(new Action[] {edit}), BorderLayout.EAST);
        return p;
    }
}
