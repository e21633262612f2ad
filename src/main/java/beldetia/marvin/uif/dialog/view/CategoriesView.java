/*
 * Lays out two titled lists side by side, categories and their commands, both drawn by action or
 * category name. The model's add action sits below them as a single button.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.CategoriesModel;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** The categories and their commands; "Add" adds the selected command. */
public class CategoriesView {

    private final CategoriesModel model;
    private JButton addButton;

    public CategoriesView(CategoriesModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        JPanel lists = new JPanel(new GridLayout(1, 2, 8, 0));
        lists.add(ViewUtil.scroll(ViewUtil.list(model.getCategories(), model.getCategorySelection(),
                ViewUtil.actionRenderer()), "Categories"));
        lists.add(ViewUtil.scroll(ViewUtil.list(model.getActions(), model.getActionSelection(),
                ViewUtil.actionRenderer()), "Commands"));
        JPanel p = new JPanel(new java.awt.BorderLayout(8, 8));
        p.add(lists, java.awt.BorderLayout.CENTER);
        JPanel south = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        south.add(getDefaultButton());
        p.add(south, java.awt.BorderLayout.SOUTH);
        return p;
    }

    /** The "Add" button (the dialog's default button). */
    public JButton getDefaultButton() {
        // The button is created once and cached, so getComponent and a dialog asking for its
        // default button share the same instance, whichever is called first.
        if (addButton == null) {
            addButton = new JButton(model.getAddAction());
        }
        return addButton;
    }
}
