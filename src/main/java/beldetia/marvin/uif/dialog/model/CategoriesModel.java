/*
 * Backs a dialog that lists command categories and the commands of the selected one, and adds the
 * chosen command's ID to an item group. Selecting a category reloads the command list from the
 * CategoryHelper and clears the command selection; the Add action reads the ID at the command
 * selection's index and passes it to the target model.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The commands by category, to add the selected one to an item group (through its
 * {@link ItemGroupModel}).
 */
public class CategoriesModel {

    private final CategoryHelper helper;
    private final ItemGroupModel target;
    private final ListModelAdapter categories;
    private final ListModelAdapter actions = new ListModelAdapter(null);
    private final DefaultListSelectionModel categorySelection = new DefaultListSelectionModel();
    private final DefaultListSelectionModel actionSelection = new DefaultListSelectionModel();
    private List actionIDs;
    private final Action addAction = new AbstractAction("Add") {
        public void actionPerformed(ActionEvent e) {
            String id = getSelectedActionID();
            if (id != null) {
                target.addAction(id);
            }
        }
    };

    public CategoriesModel(ActionRegistry registry, ItemGroupModel target) {
        this.helper = new CategoryHelper(registry);
        this.target = target;
        categories = new ListModelAdapter(helper.getCategories());
        categorySelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        actionSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        categorySelection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        });
        // Selecting the first category fires the listener, which fills the command list; with no
        // categories the list stays empty and actionIDs stays null.
        if (categories.getSize() > 0) {
            categorySelection.setSelectionInterval(0, 0);
        }
    }

    private void updateActions() {
        int i = categorySelection.getMinSelectionIndex();
        // A cleared selection gives index -1 and so an empty command list.
        Category c = i >= 0 ? (Category)categories.getElementAt(i) : null;
        actionIDs = c != null ? helper.getActionIDs(c) : java.util.Collections.EMPTY_LIST;
        actions.setDelegate(helper.convertIDsToActons(actionIDs));
        // Cleared so Add does nothing until a command of the new category is picked.
        actionSelection.clearSelection();
    }

    public ListModel getCategories() { return categories; }
    public ListModel getActions() { return actions; }
    public ListSelectionModel getCategorySelection() { return categorySelection; }
    public ListSelectionModel getActionSelection() { return actionSelection; }
    public Action getAddAction() { return addAction; }

    public String getSelectedActionID() {
        int i = actionSelection.getMinSelectionIndex();
        // Null when nothing is selected, before any category was chosen, or when the index is past
        // the ID list.
        return (i >= 0 && actionIDs != null && i < actionIDs.size()) ? (String)actionIDs.get(i) : null;
    }

    public void release() {
    }
}
