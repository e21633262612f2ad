/*
 * Builds one entry per popup ID of the GUI registry, in the order getPopupIDs returns them, and
 * passes them to the menu manager's protected constructor, so popups are listed and edited the way
 * menus are.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the popup menus of a registry: one entry for each popup.
 */
public class PopupManagerModel extends MenuManagerModel {

    public PopupManagerModel(GUIRegistry registry, ActionRegistry actions, DialogProvider itemEditor) {
        super(popups(registry), actions, itemEditor);
    }

    private static List popups(GUIRegistry registry) {
        List l = new ArrayList();
        String[] ids = registry.getPopupIDs();
        for (int i = 0; i < ids.length; i++) {
            ItemGroup g = registry.getPopup(ids[i]);
            // The display name is used as it stands, with no '&' removed, or else the popup ID.
            // Nested groups inside a popup are not collected as entries.
            String name = g.getDisplayProperties() != null && g.getDisplayProperties().getDisplayName() != null
                    ? g.getDisplayProperties().getDisplayName() : ids[i];
            l.add(new Entry(g, name));
        }
        return l;
    }
}
