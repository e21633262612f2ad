/*
 * Sorts a registry's actions into its categories for the category dialog. Categories come back in
 * registry order, skipping IDs the registry has no Category for, followed by a synthetic Other
 * category only if some action falls under none; each action list is built by scanning every
 * action ID.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Groups the actions of a registry by category. Actions without a (registered) category are
 * listed under an extra "Other" category.
 */
public class CategoryHelper {

    static final String OTHER_ID = "";

    private final ActionRegistry registry;

    public CategoryHelper(ActionRegistry registry) {
        this.registry = registry;
    }

    public List getCategories() {
        List result = new ArrayList();
        String[] ids = registry.getCategoryIDs();
        for (int i = 0; i < ids.length; i++) {
            Category c = registry.getCategory(ids[i]);
            if (c != null) {
                result.add(c);
            }
        }
        if (!getActionIDs(null).isEmpty()) {
            result.add(new Category(OTHER_ID, "Other"));
        }
        return result;
    }

    /** The IDs of the actions of the category (null or "Other": those without one). */
    public List getActionIDs(Category category) {
        String wanted = (category == null || OTHER_ID.equals(category.getID())) ? null : category.getID();
        List result = new ArrayList();
        String[] ids = registry.getActionIDs();
        for (int i = 0; i < ids.length; i++) {
            String cat = registry.getActionCategoryID(ids[i]);
            // An action whose category ID names no registered category counts as having none: with
            // category "tools" unregistered, its action is listed under Other.
            if (cat != null && registry.getCategory(cat) == null) {
                cat = null;
            }
            if (wanted == null ? cat == null : wanted.equals(cat)) {
                result.add(ids[i]);
            }
        }
        return result;
    }

    public List convertIDsToActons(List ids) {
        // IDs the registry returns no action for are skipped, so the result can be shorter than
        // the input.
        List result = new ArrayList(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            Action a = registry.getAction((String)ids.get(i));
            if (a != null) {
                result.add(a);
            }
        }
        return result;
    }
}
