/*
 * Builds a Configuration that describes how a changed GUIRegistry differs from its original.
 * compare() takes the menu bar, every popup ID and every toolbar ID of both registries and uses
 * the recursive same() test to decide whether a group must be stored in full. IDs found only in
 * the original are recorded as removals. The result names the changed registry's parent ID as its
 * parent, or the original's ID when there is none, and carries the changed registry's ID and
 * display name.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

/**
 * Compares a customized registry with the registry it was made from and describes the
 * difference as a {@link Configuration} whose parent is the original: every menu bar, popup
 * or toolbar that differs is given in full, and popups/toolbars that disappeared are removed.
 */
public class RegistryComparator {

    private final GUIRegistry original;
    private final GUIRegistry changed;

    public RegistryComparator(GUIRegistry original, GUIRegistry changed) {
        this.original = original;
        this.changed = changed;
    }

    public Configuration compare() {
        Configuration c = new Configuration(changed.getID());
        c.setParent(changed.getParentID() != null ? changed.getParentID() : original.getID());
        c.setDisplayName(changed.getDisplayName());
        // Only a non-null menu bar that differs is stored, as the whole group; a changed registry
        // without a menu bar leaves the result's menuBar null.
        if (changed.getMenuBar() != null && !same(original.getMenuBar(), changed.getMenuBar())) {
            c.setMenuBar(changed.getMenuBar());
        }
        String[] ids = changed.getPopupIDs();
        for (int i = 0; i < ids.length; i++) {
            // A popup that is new in the changed registry has no original, so same(null, popup) is
            // false and the popup is added whole.
            if (!same(original.getPopup(ids[i]), changed.getPopup(ids[i]))) {
                c.addPopup(changed.getPopup(ids[i]));
            }
        }
        ids = original.getPopupIDs();
        for (int i = 0; i < ids.length; i++) {
            // IDs present in the original but absent from the changed registry become removals;
            // IDs present in both were already handled by the loop above.
            if (changed.getPopup(ids[i]) == null) {
                c.removePopup(ids[i]);
            }
        }
        ids = changed.getToolBarIDs();
        for (int i = 0; i < ids.length; i++) {
            // Toolbars follow the same two passes as popups, and here same() also compares button
            // style.
            if (!same(original.getToolBar(ids[i]), changed.getToolBar(ids[i]))) {
                c.addToolBar(changed.getToolBar(ids[i]));
            }
        }
        ids = original.getToolBarIDs();
        for (int i = 0; i < ids.length; i++) {
            if (changed.getToolBar(ids[i]) == null) {
                c.removeToolBar(ids[i]);
            }
        }
        return c;
    }

    /** Structural equality of two item trees (IDs, visibility, display properties, style). */
    static boolean same(Item a, Item b) {
        // Two nulls count as equal and one null as different: same(null, null) is true, same(null,
        // g) is false.
        if (a == null || b == null) {
            return a == b;
        }
        if (!eq(a.getID(), b.getID()) || a.isSeparator() != b.isSeparator()
                || a.isVisible() != b.isVisible()) {
            return false;
        }
        DisplayProperties pa = a.getDisplayProperties();
        DisplayProperties pb = b.getDisplayProperties();
        // Display properties must both be present or both be absent; only when both are present
        // are the name, icon path and help ID compared.
        if ((pa == null) != (pb == null)) {
            return false;
        }
        if (pa != null && pb != null
                && (!eq(pa.getDisplayName(), pb.getDisplayName()) || !eq(pa.getIconPath(), pb.getIconPath())
                    || !eq(pa.getHelpID(), pb.getHelpID()))) {
            return false;
        }
        // Button style matters only when both items are toolbars; a toolbar paired with a plain
        // group passes this test, and the group check below compares their children.
        if (a instanceof ToolBarGroup && b instanceof ToolBarGroup
                && ((ToolBarGroup)a).getButtonStyle() != ((ToolBarGroup)b).getButtonStyle()) {
            return false;
        }
        // A group never matches a leaf item, even when their IDs are equal.
        if (a instanceof ItemGroup != b instanceof ItemGroup) {
            return false;
        }
        if (a instanceof ItemGroup) {
            ItemGroup ga = (ItemGroup)a;
            ItemGroup gb = (ItemGroup)b;
            if (ga.getItemCount() != gb.getItemCount()) {
                return false;
            }
            // Children are compared pairwise by position, so reordering [open, save] to [save,
            // open] counts as a difference.
            for (int i = 0; i < ga.getItemCount(); i++) {
                if (!same(ga.getItem(i), gb.getItem(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean eq(Object a, Object b) {
        // Null-safe equals: two nulls are equal, and a null never equals a non-null value.
        return a == null ? b == null : a.equals(b);
    }
}
