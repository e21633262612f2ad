/*
 * Backs a shortcut-scheme editing dialog with Swing list and selection models for schemes,
 * categories, actions and shortcuts, plus five actions that copy, activate and remove schemes and
 * add or remove shortcuts. Selecting a category rebuilds the action list and selects its first
 * entry. That in turn rebuilds the shortcut list for the selected scheme and command, and changing
 * the scheme rebuilds the shortcut list too. Each action keeps its enabled state in step by
 * listening to the selection models it depends on. Scheme changes go to the ShortcutManager and
 * the scheme list model together, and the copy and add-shortcut dialogs are parented to the
 * component given to setComponent.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SchemeManagerModel {
    /**
     * Prefix for IDs of schemes made by copying; createCustomID appends 1, 2 and so on to it.
     */
    private static final String CUSTOM_ID_PREFIX = "custom-";
    /**
     * These keys are looked up in this class's resource bundle for action labels and dialog text.
     */
    private static final String DUPLICATE_ACTION_NAME = "duplicate.name";
    private static final String ACTIVATE_ACTION_NAME = "activate.name";
    private static final String REMOVE_ACTION_NAME = "remove.name";
    private static final String REMOVE_SHORTCUT_ACTION_NAME = "removeShortcut.name";
    private static final String ADD_SHORTCUT_ACTION_NAME = "addShortcut.name";
    private static final String SCHEME_NAME_MESSAGE = "name.message";
    private static final String SCHEME_NAME_ERROR_TITLE = "name_error.title";
    private static final String SCHEME_NAME_ERROR_MESSAGE = "name_error.message";
    private DialogProvider shortcutEditor;
    private ShortcutManager manager;
    private ActionRegistry registry;
    private JComponent component;
    private DefaultListModel schemeModel;
    private ListSelectionModel schemeSelectionModel;
    private ListModel categoriesModel;
    private ListSelectionModel categoriesSelectionModel;
    /**
     * Action IDs of the selected category, kept in the same order as actionsModel so that a row
     * index in the action list maps to its ID.
     */
    private List commandIDs;
    private ListModelAdapter actionsModel;
    private ListSelectionModel actionSelectionModel;
    private ListModelAdapter shortcutsModel;
    private ListSelectionModel shortcutsSelectionModel;
    private CategoryHelper categoryHelper;
    private ResourceBundle bundle;
    private Action duplicateAction;
    private Action activateAction;
    private Action removeAction;
    private Action removeShortcutAction;
    private Action addShortcutAction;
    private boolean dirty;

    /**
     * Order matters: the models must exist before the actions, whose constructors read the scheme
     * selection and register on the selection models. The final category selection runs after the
     * change handlers are attached, so it cascades into the action and shortcut lists.
     */
    public SchemeManagerModel(ShortcutManager manager, ActionRegistry registry, DialogProvider shortcutEditor) {
        this.manager = manager;
        this.registry = registry;
        bundle = BundleUtil.getBundle(SchemeManagerModel.class.getName(), SchemeManagerModel.class);
        this.shortcutEditor = shortcutEditor;
        dirty = false;
        initModels();
        initActions();
        initEventHandling();
        updateSelection(categoriesModel, categoriesSelectionModel);
    }

    private void initModels() {
        schemeModel = new DefaultListModel();
        ShortcutScheme[] shortcutSchemes = manager.getShortcutSchemes();
        for (int i = 0; i < shortcutSchemes.length; ++i) {
            schemeModel.add(i, shortcutSchemes[i]);
        }
        schemeSelectionModel = new DefaultListSelectionModel();
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so the min selection index is the one
        // selected row; the same holds for the other three selection models.
        schemeSelectionModel.setSelectionMode(0);
        // Preselects the first scheme before any listener is attached, so no shortcut rebuild
        // happens at this point.
        updateSelection(schemeModel, schemeSelectionModel);
        categoryHelper = new CategoryHelper(registry);
        categoriesModel = new ListModelAdapter(categoryHelper.getCategories());
        categoriesSelectionModel = new DefaultListSelectionModel();
        categoriesSelectionModel.setSelectionMode(0);
        // Both start empty and are filled once a category and an action are selected.
        actionsModel = new ListModelAdapter(null);
        actionSelectionModel = new DefaultListSelectionModel();
        actionSelectionModel.setSelectionMode(0);
        shortcutsModel = new ListModelAdapter(null);
        shortcutsSelectionModel = new DefaultListSelectionModel();
        shortcutsSelectionModel.setSelectionMode(0);
    }

    private void initActions() {
        duplicateAction = new DuplicateAction(bundle.getString(DUPLICATE_ACTION_NAME));
        activateAction = new ActivateAction(bundle.getString(ACTIVATE_ACTION_NAME));
        removeAction = new DeleteAction(bundle.getString(REMOVE_ACTION_NAME));
        removeShortcutAction = new RemoveShortcutAction(bundle.getString(REMOVE_SHORTCUT_ACTION_NAME));
        addShortcutAction = new AddShortcutAction(bundle.getString(ADD_SHORTCUT_ACTION_NAME));
    }

    private void initEventHandling() {
        schemeSelectionModel.addListSelectionListener(new SchemeChangeHandler());
        categoriesSelectionModel.addListSelectionListener(new CategoryChangeHandler());
        actionSelectionModel.addListSelectionListener(new ActionChangeHandler());
    }

    private void updateActionList() {
        Category selectedCategory = getSelectedCategory();
        // With no category selected, the action list becomes empty.
        commandIDs = null != selectedCategory ? this.categoryHelper.getActionIDs(selectedCategory) : Collections.EMPTY_LIST;
        // getSelectedCommandID reads commandIDs at the action list's selected index, so this
        // conversion must keep the ID order.
        actionsModel.setDelegate(this.categoryHelper.convertIDsToActons(commandIDs));
        // Selecting the first action fires ActionChangeHandler, which rebuilds the shortcut list.
        updateSelection(actionsModel, actionSelectionModel);
    }

    private void updateShortcutList() {
        String selectedCommandID = getSelectedCommandID();
        // Shortcuts are shown only when both a command and a scheme are selected; otherwise the
        // list is emptied.
        if (null != selectedCommandID && this.hasSchemeSelection()) {
            // Wraps the scheme's shortcut array in a growable ArrayList instead of the fixed-size
            // Arrays.asList view.
            shortcutsModel.setDelegate(new ArrayList(Arrays.asList(getSelectedScheme().getShortcuts(selectedCommandID))));
        } else {
            shortcutsModel.setDelegate(Collections.EMPTY_LIST);
        }
        updateSelection(shortcutsModel, shortcutsSelectionModel);
    }

    /**
     * Selects row 0 of a non-empty list or clears the selection. Either change notifies the
     * selection listeners, which is how the category, action and shortcut lists cascade.
     */
    private void updateSelection(ListModel model, ListSelectionModel selectionModel) {
        if (model.getSize() > 0) {
            selectionModel.setSelectionInterval(0, 0);
        } else {
            selectionModel.clearSelection();
        }
    }

    public ListModel getSchemesList() {
        return schemeModel;
    }

    public ListSelectionModel getSchemeSelection() {
        return schemeSelectionModel;
    }

    public ListModel getCategoriesList() {
        return categoriesModel;
    }

    public ListModel getActionsList() {
        return actionsModel;
    }

    public ListModel getShortcutsList() {
        return shortcutsModel;
    }

    public ListSelectionModel getCategorySelection() {
        return categoriesSelectionModel;
    }

    public ListSelectionModel getActionSelection() {
        return actionSelectionModel;
    }

    public ListSelectionModel getShortcutsSelection() {
        return shortcutsSelectionModel;
    }

    public void setComponent(JComponent component) {
        this.component = component;
    }

    /**
     * Returns null when no scheme is selected or the selected scheme has no parent.
     */
    public String getParentName() {
        if (null != getSelectedScheme() && null != getSelectedScheme().getParent()) {
            return getSelectedScheme().getParent().getName();
        }
        return null;
    }

    public Action getDuplicateAction() {
        return duplicateAction;
    }

    public Action getActivateAction() {
        return activateAction;
    }

    public Action getRemoveAction() {
        return removeAction;
    }

    public Action getRemoveShortcutAction() {
        return removeShortcutAction;
    }

    public Action getAddShortcutAction() {
        return addShortcutAction;
    }

    public void apply() {
        if (dirty) {
            dirty = false;
        }
    }

    private boolean hasCategorySelection() {
        return !categoriesSelectionModel.isSelectionEmpty();
    }

    /**
     * Each getSelected helper returns null on an empty selection, and otherwise returns the
     * element at the single selected index.
     */
    private Category getSelectedCategory() {
        if (!this.hasCategorySelection()) {
            return null;
        }
        return (Category)categoriesModel.getElementAt(categoriesSelectionModel.getMinSelectionIndex());
    }

    private boolean isSelectedSchemeEditable() {
        return this.hasSchemeSelection() && getSelectedScheme().isEditable();
    }

    private boolean hasCommandSelection() {
        return !actionSelectionModel.isSelectionEmpty();
    }

    private String getSelectedCommandID() {
        if (!this.hasCommandSelection()) {
            return null;
        }
        return (String)commandIDs.get(actionSelectionModel.getMinSelectionIndex());
    }

    private boolean hasSchemeSelection() {
        return !schemeSelectionModel.isSelectionEmpty();
    }

    private ShortcutScheme getSelectedScheme() {
        if (!this.hasSchemeSelection()) {
            return null;
        }
        return (ShortcutScheme)schemeModel.get(schemeSelectionModel.getMinSelectionIndex());
    }

    private boolean hasShortcutSelection() {
        return !shortcutsSelectionModel.isSelectionEmpty();
    }

    private Shortcut getSelectedShortcut() {
        if (!this.hasShortcutSelection()) {
            return null;
        }
        return (Shortcut)shortcutsModel.getElementAt(shortcutsSelectionModel.getMinSelectionIndex());
    }

    private void doCopy() {
        // Offers the selected scheme's name as the default. A cancelled dialog (null) or a blank
        // entry ends the copy without any change.
        String name = JOptionPane.showInputDialog(component, bundle.getString(SCHEME_NAME_MESSAGE), getSelectedScheme().getName());
        if (null == name || 0 == name.trim().length()) {
            return;
        }
        // Names are compared exactly as typed, untrimmed and case-sensitive, against every scheme
        // the manager holds; for example " Foo" does not clash with "Foo".
        if (this.hasSchemeNamed(name)) {
            JOptionPane.showMessageDialog(component, bundle.getString(SCHEME_NAME_ERROR_MESSAGE), bundle.getString(SCHEME_NAME_ERROR_TITLE), 0);
            return;
        }
        // The new scheme takes the selected one as its parent and gets the next free custom ID.
        ShortcutScheme scheme = new ShortcutScheme(getSelectedScheme(), this.createCustomID(), name);
        manager.addShortcutScheme(scheme);
        schemeModel.addElement(scheme);
        // Selecting the appended last row fires the scheme listeners, rebuilding the shortcut list
        // and the action states, before the copy is made active.
        schemeSelectionModel.setSelectionInterval(schemeModel.getSize() - 1, schemeModel.getSize() - 1);
        this.doActivate();
    }

    private void doActivate() {
        // Both indexes point at the selected scheme's row, and the manager is told which scheme to
        // activate by its ID.
        int indexOf = schemeModel.indexOf(getSelectedScheme());
        int minSelectionIndex = schemeSelectionModel.getMinSelectionIndex();
        manager.setActive(getSelectedScheme().getID());
        // Re-set the elements so the list repaints their active state
        schemeModel.set(indexOf, schemeModel.get(indexOf));
        schemeModel.set(minSelectionIndex, schemeModel.get(minSelectionIndex));
    }

    private void doRemove() {
        // The scheme is removed from the manager by ID and from the list model by element.
        manager.removeShortcutSchema(getSelectedScheme().getID());
        schemeModel.removeElement(getSelectedScheme());
        // If the removal left no scheme selected, the first remaining scheme is selected; the
        // selection stays empty when no schemes remain.
        if (!this.hasSchemeSelection()) {
            updateSelection(schemeModel, schemeSelectionModel);
        }
    }

    private void doRemoveShortcut() {
        // Removes the selected shortcut from the scheme, then from the list, then rebuilds the
        // list from the scheme so it matches the scheme's stored shortcuts.
        getSelectedScheme().removeShortcut(getSelectedShortcut());
        shortcutsModel.removeElement(getSelectedShortcut());
        this.updateShortcutList();
    }

    private void doAddShortcut() {
        // The editor works on a fresh ShortcutModel for the selected scheme, and its dialog is
        // parented to the window that contains component.
        ShortcutModel model = new ShortcutModel(getSelectedScheme(), registry);
        AbstractDialog dialog = shortcutEditor.create(SwingUtilities.getWindowAncestor(component), model);
        dialog.open();
        // The shortcut is stored under the selected command only when the dialog was not cancelled
        // and a shortcut was entered; a cleared entry leaves the scheme unchanged.
        if (!dialog.isCanceled() && null != model.getShortcut()) {
            getSelectedScheme().addShortcut(getSelectedCommandID(), model.getShortcut());
            this.updateShortcutList();
        }
    }

    /**
     * Tries custom-1, custom-2 and so on until the manager has no scheme with that ID. For
     * example, with custom-1 and custom-2 taken it returns custom-3.
     */
    private String createCustomID() {
        int n = 0;
        String s;
        do {
            ++n;
            s = CUSTOM_ID_PREFIX + n;
        } while (null != manager.getShortcutScheme(s));
        return s;
    }

    /**
     * Linear scan that returns true at the first scheme whose name equals s.
     */
    private boolean hasSchemeNamed(String s) {
        ShortcutScheme[] shortcutSchemes = manager.getShortcutSchemes();
        for (int i = 0; i < shortcutSchemes.length; ++i) {
            if (s.equals(shortcutSchemes[i].getName())) {
                return true;
            }
        }
        return false;
    }

    private void schemeSelectionChanged() {
        this.updateShortcutList();
    }

    /**
     * Ignores events while the selection is still adjusting, so the lists rebuild only for the
     * final selection; the other two handlers do the same.
     */
    private class SchemeChangeHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            SchemeManagerModel.this.schemeSelectionChanged();
        }
    }

    /**
     * A new category rebuilds the action list, which in turn rebuilds the shortcuts.
     */
    private class CategoryChangeHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            SchemeManagerModel.this.updateActionList();
        }
    }

    /**
     * A new action selection rebuilds that action's shortcut list.
     */
    private class ActionChangeHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            SchemeManagerModel.this.updateShortcutList();
        }
    }

    /**
     * Enabled only while the selected scheme is not already active. The state is set at
     * construction and recomputed on each final change of the scheme selection.
     */
    private class ActivateAction extends AbstractAction implements ListSelectionListener {
        public ActivateAction(String s) {
            super(s);
            this.update();
            SchemeManagerModel.this.getSchemeSelection().addListSelectionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SchemeManagerModel.this.doActivate();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            this.update();
        }

        private void update() {
            this.setEnabled(SchemeManagerModel.this.hasSchemeSelection() && !SchemeManagerModel.this.getSelectedScheme().isActive());
        }
    }

    /**
     * Enabled only while a scheme is selected and the manager allows removing it.
     */
    private class DeleteAction extends AbstractAction implements ListSelectionListener {
        public DeleteAction(String s) {
            super(s);
            this.update();
            SchemeManagerModel.this.getSchemeSelection().addListSelectionListener(this);
        }

        private void update() {
            this.setEnabled(SchemeManagerModel.this.hasSchemeSelection() && SchemeManagerModel.this.manager.canRemove(SchemeManagerModel.this.getSelectedScheme()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SchemeManagerModel.this.doRemove();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            this.update();
        }
    }

    /**
     * Enabled whenever a scheme is selected; it copies that scheme under a new name.
     */
    private class DuplicateAction extends AbstractAction implements ListSelectionListener {
        public DuplicateAction(String name) {
            super(name);
            this.update();
            SchemeManagerModel.this.getSchemeSelection().addListSelectionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SchemeManagerModel.this.doCopy();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            this.update();
        }

        private void update() {
            this.setEnabled(SchemeManagerModel.this.hasSchemeSelection());
        }
    }

    /**
     * Listens to both the action and scheme selections, because enabling needs a selected command
     * and an editable selected scheme.
     */
    private class AddShortcutAction extends AbstractAction implements ListSelectionListener {
        public AddShortcutAction(String name) {
            super(name);
            this.update();
            SchemeManagerModel.this.getActionSelection().addListSelectionListener(this);
            SchemeManagerModel.this.getSchemeSelection().addListSelectionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SchemeManagerModel.this.doAddShortcut();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            this.update();
        }

        private void update() {
            this.setEnabled(SchemeManagerModel.this.hasCommandSelection() && SchemeManagerModel.this.isSelectedSchemeEditable());
        }
    }

    /**
     * Enabled only when a shortcut is selected in an editable scheme, so it tracks both the
     * shortcut and scheme selections.
     */
    private class RemoveShortcutAction extends AbstractAction implements ListSelectionListener {
        public RemoveShortcutAction(String s) {
            super(s);
            this.update();
            SchemeManagerModel.this.getShortcutsSelection().addListSelectionListener(this);
            SchemeManagerModel.this.getSchemeSelection().addListSelectionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SchemeManagerModel.this.doRemoveShortcut();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            this.update();
        }

        private void update() {
            this.setEnabled(SchemeManagerModel.this.hasShortcutSelection() && SchemeManagerModel.this.isSelectedSchemeEditable());
        }
    }
}
