package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.ExtendedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.controller.support.MenuItemController;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu controller of an action that makes its own menu entries: a {@link DynamicMenuProvider}
 * puts the actions of {@link DynamicMenuProvider#getMenuItems()} in place of itself (asked
 * again each time the menu is filled, so the entries follow the current selection), a
 * {@link ComponentProvider.MenuItemProvider} its own menu item.
 */
class DynamicItemController implements MenuItemController {

    private final Action action;

    /** The controller used when the provider lists itself, so it keeps its display properties. */
    private final MenuItemController self;

    DynamicItemController(Action action, MenuItemController self) {
        this.action = action;
        this.self = self;
    }

    /** Whether the action makes its own menu entries. */
    static boolean handles(Action action) {
        // An action that implements either interface is handled here.
        return action instanceof DynamicMenuProvider
                || action instanceof ComponentProvider.MenuItemProvider;
    }

    public void fill(JMenu parent) {
        for (Object item : items()) {
            // Identity, not equals, picks out the action itself; it is filled through self, all
            // other entries are added directly.
            if (item == action) {
                self.fill(parent);
            } else {
                parent.add((JMenuItem) item);
            }
        }
    }

    public void fill(JMenuBar parent) {
        for (Object item : items()) {
            if (item == action) {
                self.fill(parent);
            } else {
                parent.add((JMenuItem) item);
            }
        }
    }

    public void fill(JPopupMenu parent) {
        for (Object item : items()) {
            if (item == action) {
                self.fill(parent);
            } else {
                parent.add((JMenuItem) item);
            }
        }
    }

    /** The menu items to show now; the action itself stands for its own ordinary item. */
    private List<Object> items() {
        List<Object> list = new ArrayList<Object>();
        // MenuItemProvider is checked first, so an action that implements both interfaces only
        // supplies its single menu item.
        if (action instanceof ComponentProvider.MenuItemProvider) {
            list.add(((ComponentProvider.MenuItemProvider) action).getMenuItem());
            return list;
        }
        Action[] actions = ((DynamicMenuProvider) action).getMenuItems();
        // A null array gives no entries, and null elements are skipped.
        for (int i = 0; actions != null && i < actions.length; i++) {
            if (actions[i] == action) {
                list.add(action);
            } else if (actions[i] != null) {
                list.add(createItem(actions[i]));
            }
        }
        return list;
    }

    /** A radio button or check box item for a selectable action, else a plain item. */
    private static JMenuItem createItem(Action a) {
        // Any non-null SELECTED value, false included, makes the action selectable and gives a
        // toggle item.
        if (a.getValue(ExtendedAction.SELECTED) == null) {
            return new JMenuItem(a);
        }
        // A radio item is made when AbstractExtendedAction.isRadio says so, a check box item
        // otherwise.
        JMenuItem item = AbstractExtendedAction.isRadio(a)
                ? new JRadioButtonMenuItem(a) : new JCheckBoxMenuItem(a);
        ToggleButtonBinding.bind(item, a);
        return item;
    }

    /** The entries are made anew on every filling. */
    public boolean isDynamic() {
        return true;
    }

    public void updateUI() {
        self.updateUI();
    }

    public void dispose() {
        self.dispose();
    }
}
