/*
 * Holds the shared state of the customize dialog: the GUI registry, action registry, shortcut
 * manager and three dialog providers, a list of toolbar groups with single selection, and
 * sub-models for menus, popups and shortcut schemes. The toolbar list is taken once in the
 * constructor in registry ID order. Sub-models are created on first request under the object's
 * lock and then reused; release calls apply on the scheme model and releases only the sub-models
 * that were created.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.shortcut.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * The model of the customize dialog: the toolbars of the registry (visibility, button style,
 * contents), its menus and popups, and the shortcut schemes. The providers open the commands
 * dialog, the item move dialog and the shortcut editor.
 */
public class CustomizeGUIModel {

    private final GUIRegistry guiRegistry;
    private final ActionRegistry actions;
    private final ShortcutManager shortcuts;
    private final DialogProvider categoriesProvider;
    private final DialogProvider menuMoveProvider;
    private final DialogProvider shortcutEditorProvider;
    private final ListModelAdapter toolBars;
    private final DefaultListSelectionModel toolBarSelection = new DefaultListSelectionModel();
    private MenuManagerModel menus;
    private PopupManagerModel popups;
    private SchemeManagerModel schemes;

    public CustomizeGUIModel(GUIRegistry guiRegistry, ActionRegistry actions, ShortcutManager shortcuts,
            DialogProvider categoriesProvider, DialogProvider menuMoveProvider,
            DialogProvider shortcutEditorProvider) {
        this.guiRegistry = guiRegistry;
        this.actions = actions;
        this.shortcuts = shortcuts;
        this.categoriesProvider = categoriesProvider;
        this.menuMoveProvider = menuMoveProvider;
        this.shortcutEditorProvider = shortcutEditorProvider;
        // A snapshot: toolbars added to the registry later do not appear here.
        List l = new ArrayList();
        String[] ids = guiRegistry.getToolBarIDs();
        for (int i = 0; i < ids.length; i++) {
            l.add(guiRegistry.getToolBar(ids[i]));
        }
        toolBars = new ListModelAdapter(l);
        toolBarSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public GUIRegistry getGUIRegistry() { return guiRegistry; }
    public ActionRegistry getActions() { return actions; }
    public ShortcutManager getShortcutManager() { return shortcuts; }
    public DialogProvider getCategoriesProvider() { return categoriesProvider; }
    public DialogProvider getMenuMoveProvider() { return menuMoveProvider; }
    public DialogProvider getShortcutEditorProvider() { return shortcutEditorProvider; }
    public ListModel getToolBars() { return toolBars; }
    public ListSelectionModel getToolBarSelection() { return toolBarSelection; }

    public ToolBarGroup getSelectedToolBar() {
        int i = toolBarSelection.getMinSelectionIndex();
        // Null when no toolbar is selected.
        return i >= 0 ? (ToolBarGroup)toolBars.getElementAt(i) : null;
    }

    public void setToolBarVisible(ToolBarGroup g, boolean visible) {
        g.setVisible(visible);
        int i = toolBars.getDelegate().indexOf(g);
        if (i >= 0) {
            // Fires a change for the toolbar's row so the list redraws its visible state; a group
            // not in the list is only changed itself.
            toolBars.fireChanged(i);
        }
    }

    public synchronized MenuManagerModel getMenuModel() {
        if (menus == null) {
            // Built from the menu bar as it is at the first call; later calls return the same
            // model.
            menus = new MenuManagerModel(guiRegistry.getMenuBar(), actions, menuMoveProvider);
        }
        return menus;
    }

    public synchronized PopupManagerModel getPopupModel() {
        if (popups == null) {
            popups = new PopupManagerModel(guiRegistry, actions, menuMoveProvider);
        }
        return popups;
    }

    /** The shortcut scheme editor, or null without shortcut manager. */
    public synchronized SchemeManagerModel getSchemeModel() {
        // Without a shortcut manager no model is built and null is returned on every call.
        if (schemes == null && shortcuts != null) {
            schemes = new SchemeManagerModel(shortcuts, actions, shortcutEditorProvider);
        }
        return schemes;
    }

    /** Applies pending shortcut changes and releases the sub-models. */
    public void release() {
        if (schemes != null) {
            // Scheme changes are applied before the other models are released; sub-models are not
            // cleared, so a getter after release returns the released instance.
            schemes.apply();
        }
        if (menus != null) {
            menus.release();
        }
        if (popups != null) {
            popups.release();
        }
    }
}
