/*
 * Holds the state behind the template browser and the template toolbar, and reports changes to
 * registered PropertyChangeListeners. It builds a tree model of the library's template sets. When
 * the single-selection tree model reports a new path, it unloads the previously selected set,
 * loads up to maxTemplateCount templates from the new set and wraps each one in a TemplateAction.
 * It also keeps a list of toolbar templates and derives at most maxToolBarActionCount actions from
 * it. As a library listener it rebuilds the tree when the set structure changes and reloads the
 * current selection when a set changes; listeners are notified synchronously on the calling
 * thread.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateLibraryListener;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.util.MarvinModule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TemplatePresentationModel implements TemplateLibraryListener {

    /**
     * Property names for the events sent to listeners; each event's new value is the matching
     * action list, tree model or enabled flag.
     */
    public final static String TEMPLATE_ACTIONS_CHANGED = "templateActions";
    public final static String TEMPLATE_TOOLBAR_ACTIONS_CHANGED = "templateToolBarActions";
    public final static String TEMPLATE_STRUCTURE_CHANGED = "templateStructure";
    public final static String TREE_SELECTION_STARTED = "treeSelectionStarted";
    public final static String TREE_SELECTION_FINISHED = "treeSelectionFinished";
    public final static String REMOVE_TEMPLATE_SET_ENABLED = "removeTemplateSetEnabled";
    /**
     * Built lazily from the library, and replaced by a new model on each structure change.
     */
    private DefaultTreeModel templateSetTreeModel = null;
    private TemplateLibrary library = null;
    private TemplateSet selectedTemplateSet = null;
    /**
     * Actions for the selected set. The getter and the events hand out this same instance, so
     * listeners see later clears and refills.
     */
    private ArrayList<TemplateAction> selectedTemplateActions = new ArrayList<TemplateAction>();
    private DefaultTreeSelectionModel templateSetTreeSelectionModel = null;
    private ArrayList<PropertyChangeListener> listenerList;
    /**
     * Source templates for the toolbar; createToolbarTemplateActions rebuilds
     * toolbarTemplateActions from this list.
     */
    private ArrayList<Template> toolbarTemplates = new ArrayList<Template>();
    private ArrayList<TemplateAction> toolbarTemplateActions = new ArrayList<TemplateAction>();
    /**
     * Caps how many toolbar actions are built; toolbar templates beyond the cap are kept but get
     * no action.
     */
    private int maxToolBarActionCount = 30;
    /**
     * Passed to TemplateSet.getTemplates to limit how many templates one selection loads.
     */
    private int maxTemplateCount = 100;
    private SketchPanel sketchPanel;


    public TemplatePresentationModel(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
        listenerList = new ArrayList<PropertyChangeListener>();
    }

    /**
     * Registers this model as a library listener so that structure and set changes arrive here; an
     * already built tree model is kept.
     */
    public void setTemplateLibrary(TemplateLibrary lib) {
        this.library = lib;
        lib.addTemplateLibraryListener(this);
    }

    public int getMaxTemplateCount() {
        return maxTemplateCount;
    }

    public void setMaxTemplateCount(int maxTemplateCount) {
        this.maxTemplateCount = maxTemplateCount;
    }

    public int getMaxToolBarActionCount() {
        return maxToolBarActionCount;
    }

    public void setMaxToolBarActionCount(int maxToolBarActionCount) {
        this.maxToolBarActionCount = maxToolBarActionCount;
        // Rebuilds the toolbar actions at once so that the new cap takes effect and listeners are
        // told.
        createToolbarTemplateActions();
    }

    public TemplateSet getSelectedTemplateSet() {
        return selectedTemplateSet;
    }

    public ArrayList<TemplateAction> getSelectedTemplateActions() {
        return selectedTemplateActions;
    }

    public ArrayList<TemplateAction> getToolbarTemplateActions() {
        // Returns a copy, so changes callers make to the returned list do not reach the model's
        // own list.
        return new ArrayList<TemplateAction>(toolbarTemplateActions);
    }

    public DefaultTreeModel getTemplateSetTreeModel() {
        // Without a library there is no tree, and callers get null.
        if (library == null) {
            return null;
        }
        if (templateSetTreeModel == null) {
            createTemplateSetTreeModel();
        }
        return templateSetTreeModel;
    }

    public TreeSelectionModel getTemplateTreeSelectionModel() {
        if (templateSetTreeSelectionModel == null) {
            templateSetTreeSelectionModel = new DefaultTreeSelectionModel();
            // Single selection means the lead path is the only path, and treeSelectionValueChanged
            // handles just that one set.
            templateSetTreeSelectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
            templateSetTreeSelectionModel.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    // Only the new lead path is passed on; a null path, meaning the selection was
                    // cleared, clears the selected set.
                    treeSelectionValueChanged(e.getNewLeadSelectionPath());
                }
            });
        }
        return templateSetTreeSelectionModel;
    }

    public void clearToolbarTemplates() {
        // No event is fired here; listeners hear of the change only when a later add rebuilds the
        // actions from a non-empty list.
        toolbarTemplateActions.clear();
        toolbarTemplates.clear();
    }

    public synchronized void addToolbarTemplates(ArrayList<Template> templates) {
        if (templates != null && templates.size() > 0) {
            toolbarTemplates.addAll(templates);
            createToolbarTemplateActions();
        }
    }

    private synchronized void createToolbarTemplateActions() {
        toolbarTemplateActions.clear();
        for (Template template : toolbarTemplates) {
            // Example: with the cap at 30 and 40 toolbar templates, the first 30 in list order get
            // actions.
            if (toolbarTemplateActions.size() < maxToolBarActionCount) {
                TemplateAction action = new TemplateAction(sketchPanel, template);
                toolbarTemplateActions.add(action);
            }
        }
        fireTemplateToolBarActionsChanged();
    }

    public void setToolbarTemplates(ArrayList<Template> templates) {
        clearToolbarTemplates();
        addToolbarTemplates(templates);
    }

    private TemplateSet convertNode(TreePath path) {
        // Every node except the root holds a TemplateSet, and the root holds a string, so
        // selecting the root yields null.
        Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (obj instanceof TemplateSet) {
            return (TemplateSet) obj;
        } else {
            return null;
        }
    }

    public void treeSelectionValueChanged(TreePath path) {
        // Every path through this method fires STARTED first and FINISHED last, so listeners can
        // bracket the whole update.
        firePropetyChanged(TREE_SELECTION_STARTED, null, null);
        if (path == null) {
            selectedTemplateSet = null;
            firePropetyChanged(TREE_SELECTION_FINISHED, null, null);
            return;
        }
        // The previous set is unloaded before the new path is resolved, even when the same set is
        // selected again.
        if (selectedTemplateSet != null) {
            selectedTemplateSet.unload();
        }
        selectedTemplateSet = convertNode(path);
        // A set counts as editable only when the library maps it to a location whose own set is
        // this same instance; the event's old value is the negation of that flag.
        boolean editable = selectedTemplateSet != null &&
                (library.getTemplateSetLocation(selectedTemplateSet).getTemplateSet() == selectedTemplateSet);
        firePropetyChanged(REMOVE_TEMPLATE_SET_ENABLED, !editable, editable);
        // Selecting a node that is not a set leaves the previous action list in place and fires no
        // actions event.
        if (selectedTemplateSet == null) {
            firePropetyChanged(TREE_SELECTION_FINISHED, null, null);
            return;
        }
        selectedTemplateActions.clear();
        ArrayList<Template> templates;
        try {
            // Loading can run out of memory; the user is then warned, and actions created before
            // the error stay in the list.
            templates = selectedTemplateSet.getTemplates(maxTemplateCount);
            for (Template template : templates) {
                TemplateAction action = new TemplateAction(sketchPanel, template);
                selectedTemplateActions.add(action);
            }
        } catch (OutOfMemoryError e) {
            JOptionPane.showMessageDialog(sketchPanel, "Not enough memory to complete operation. You can try increasing the memory available to the JVM.",
                    "Not enough memory", JOptionPane.WARNING_MESSAGE);
            templates = new ArrayList<Template>();
        }
        fireTemplateActionsChanged();
        firePropetyChanged(TREE_SELECTION_FINISHED, null, null);
    }

    /**
     * The popup check runs on both press and release because Swing's isPopupTrigger becomes true
     * on different mouse events on different platforms, and the menu opens only while the panel
     * allows popup menus.
     */
    public void addPopupMenu(final JComponent component, final TemplateAction action) {
        component.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
                    createPopup(component, action).show(component, e.getX(), e.getY());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
                    createPopup(component, action).show(component, e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * A new menu is built on each trigger and is bound to the given component and action.
     */
    private JPopupMenu createPopup(final JComponent component, final TemplateAction action) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Properties");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // The properties dialog factory is loaded by module name; if loading yields null,
                // the menu item does nothing.
                TemplateDialogFactory tdf = (TemplateDialogFactory) MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl", sketchPanel);
                if (tdf != null) {
                    tdf.setSketchPanel(sketchPanel);
                    tdf.showTemplatePropertiesDialog(component, action);
                }
            }
        });

        JMenuItem menuItem1 = new JMenuItem("Remove");
        menuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Removal is delegated to the panel, with the action's template.
                sketchPanel.removeMyTemplate(action.getTemplate());
            }
        });
        menu.add(menuItem);
        menu.addSeparator();
        menu.add(menuItem1);
        return menu;
    }

    public void addListener(PropertyChangeListener l) {
        listenerList.add(l);
    }

    private void fireTemplateActionsChanged() {
        for (int i = 0; i < listenerList.size(); i++) {
            listenerList.get(i).
                    propertyChange(new PropertyChangeEvent(this, TEMPLATE_ACTIONS_CHANGED, null, selectedTemplateActions));
        }
    }

    private void fireTemplateToolBarActionsChanged() {
        for (int i = 0; i < listenerList.size(); i++) {
            listenerList.get(i).
                    propertyChange(new PropertyChangeEvent(this, TEMPLATE_TOOLBAR_ACTIONS_CHANGED, null, toolbarTemplateActions));
        }
    }

    private void firePropetyChanged(String propName, Object oldValue, Object newValue) {
        PropertyChangeEvent pe;
        for (int i = 0; i < listenerList.size(); i++) {
            pe = new PropertyChangeEvent(this, propName, oldValue, newValue);
            listenerList.get(i).propertyChange(pe);
        }
    }

    /**
     * The library calls this when its set hierarchy changes; the tree is rebuilt and the new model
     * is sent to listeners, while the selection model is kept.
     */
    public void templateSetStructureChanged() {
        createTemplateSetTreeModel();
        for (int i = 0; i < listenerList.size(); i++) {
            listenerList.get(i).
                    propertyChange(new PropertyChangeEvent(this, TEMPLATE_STRUCTURE_CHANGED, null, templateSetTreeModel));
        }
    }

    private void createTemplateSetTreeModel() {
        // The root's user object is a plain string, which convertNode treats as no set selected.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Template categories");
        addTemplateSets(root, library.getTemplateSets());
        templateSetTreeModel = new DefaultTreeModel(root);
    }

    private void addTemplateSets(DefaultMutableTreeNode parent, ArrayList<TemplateSet> templateSets) {
        // Recurses into child sets, so the tree mirrors every level of the library's nesting.
        for (TemplateSet ts : templateSets) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(ts);
            parent.add(node);
            addTemplateSets(node, ts.getTemplateSets());
        }
    }

    public void templateSetChanged(int id) {
        // Reprocessing the current lead path reloads that set's templates so that changes show;
        // the toolbar event fires whether or not anything is selected.
        if (templateSetTreeSelectionModel != null && templateSetTreeSelectionModel.getLeadSelectionPath() != null) {
            treeSelectionValueChanged(templateSetTreeSelectionModel.getLeadSelectionPath());
        }
        fireTemplateToolBarActionsChanged();
    }


}
