package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.ControllerBuilder;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * One user's GUI of a module: the actions (made for this user by the module configuration
 * and handed to the configurers), and the menu bar, popups and toolbars of the active GUI
 * registry, built from its item trees. The actions are created on first use, so configurers
 * added right after construction see every action. Key strokes of the active shortcut scheme
 * become the accelerators of their actions.
 */
public class GUIModule {

    private final ModuleConfiguration configuration;
    /**
     * Read only once, when the actions are first created.
     */
    private final List configurers = new ArrayList();
    /**
     * Null until getActions runs. installShortcuts reads this field directly, relying on it being
     * set by then.
     */
    private ActionRegistry actions;
    private ControllerBuilder builder;
    /**
     * Set even when no scheme is active, so shortcuts are never looked up a second time.
     */
    private boolean shortcutsInstalled;
    private TopLevelController<JMenuBar> menuBarController;
    private final Map toolBarControllers = new HashMap();
    private final Map popupControllers = new HashMap();
    /**
     * The LinkedHashMap keeps custom IDs in the order they were added, and getToolBarIDs returns
     * them in that order.
     */
    private final Map customToolBars = new LinkedHashMap();
    private final PropertyChangeListener activeHandler = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Only this property name triggers a rebuild. Dropping the controllers makes the next
            // getter build from the new registry, while the actions and custom toolbars stay.
            if ("activeRegistry".equals(evt.getPropertyName())) {
                disposeControllers();
            }
        }
    };

    public GUIModule(ModuleConfiguration configuration) {
        this.configuration = configuration;
        // Removed again in dispose. Until then the configuration holds a reference to this module.
        configuration.addPropertyChangeListener(activeHandler);
    }

    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    /** Adds a configurer; it takes effect for actions not created yet. */
    public void addConfigurer(Configurer configurer) {
        configurers.add(configurer);
    }

    /** The actions of this module instance. */
    public synchronized ActionRegistry getActions() {
        if (actions == null) {
            // Copies the configurers as they are now. Configurers added later never see these
            // actions.
            actions = configuration.createLocalActions(
                    (Configurer[])configurers.toArray(new Configurer[configurers.size()]));
        }
        return actions;
    }

    public GUIRegistry getGUIRegistry() {
        return configuration.getActiveRegistry();
    }

    public ShortcutManager getShortcutManager() {
        return configuration.getShortcutManager();
    }

    private synchronized ControllerBuilder getBuilder() {
        if (builder == null) {
            // getActions runs here before installShortcuts, so the actions field is set when
            // installShortcuts reads it.
            builder = new ControllerBuilder(getActions(), DefaultButtonFactory.getInstance(),
                                            DefaultMenuFactory.getInstance());
        }
        // Called on every builder request. The flag makes it act only once.
        installShortcuts();
        return builder;
    }

    /** Sets the accelerators of the actions from the active shortcut scheme (once). */
    private void installShortcuts() {
        if (shortcutsInstalled) {
            return;
        }
        shortcutsInstalled = true;
        ShortcutManager sm = getShortcutManager();
        ShortcutScheme scheme = sm != null ? sm.getActiveShortcutScheme() : null;
        if (scheme == null) {
            return;
        }
        String[] ids = scheme.getCommandIDs();
        for (int i = 0; i < ids.length; i++) {
            // Commands of the scheme that have no action in this module are skipped.
            Action a = actions.getAction(ids[i]);
            if (a == null) {
                continue;
            }
            Shortcut[] s = scheme.getShortcuts(ids[i]);
            for (int j = 0; j < s.length; j++) {
                if (s[j] instanceof KeyboardShortcut) {
                    // Only the first keyboard shortcut becomes the accelerator, and other
                    // shortcuts are ignored. A later change of the active scheme is not applied.
                    a.putValue(Action.ACCELERATOR_KEY, ((KeyboardShortcut)s[j]).getKeyStroke());
                    break;
                }
            }
        }
    }

    /** The menu bar of the active registry, or null if it has none. */
    public synchronized JMenuBar getMenuBar() {
        GUIRegistry reg = getGUIRegistry();
        // The registry is fetched on every call because the active one may change.
        if (reg == null || reg.getMenuBar() == null) {
            return null;
        }
        if (menuBarController == null) {
            // Cached until the active registry changes, so later calls return the same component.
            menuBarController = getBuilder().createMenuBar(reg.getMenuBar());
        }
        return menuBarController.getComponent();
    }

    /** The toolbar with the given ID (a custom one added by the application first), or null. */
    public synchronized JToolBar getToolBar(String id) {
        // A custom toolbar hides a registry toolbar with the same ID.
        if (customToolBars.containsKey(id)) {
            return (JToolBar)customToolBars.get(id);
        }
        StyledController c = getToolBarController(id);
        return c != null ? (JToolBar)c.getComponent() : null;
    }

    public synchronized StyledController getToolBarController(String id) {
        StyledController c = (StyledController)toolBarControllers.get(id);
        if (c == null) {
            GUIRegistry reg = getGUIRegistry();
            ToolBarGroup g = reg != null ? reg.getToolBar(id) : null;
            if (g == null) {
                return null;
            }
            // Cached per ID. A missing ID is not cached, so it is looked up again on every call.
            c = getBuilder().createToolBar(g);
            toolBarControllers.put(id, c);
        }
        return c;
    }

    /** The IDs of the toolbars: those of the active registry, then the custom ones. */
    public String[] getToolBarIDs() {
        List ids = new ArrayList();
        GUIRegistry reg = getGUIRegistry();
        if (reg != null) {
            ids.addAll(java.util.Arrays.asList(reg.getToolBarIDs()));
        }
        for (java.util.Iterator it = customToolBars.keySet().iterator(); it.hasNext();) {
            Object id = it.next();
            // A custom ID that is also in the registry is listed once, at the registry's position.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return (String[])ids.toArray(new String[ids.size()]);
    }

    /** The popup menu with the given ID, or null. */
    public synchronized JPopupMenu getPopup(String id) {
        TopLevelController<JPopupMenu> c = (TopLevelController<JPopupMenu>)popupControllers.get(id);
        if (c == null) {
            GUIRegistry reg = getGUIRegistry();
            ItemGroup g = reg != null ? reg.getPopup(id) : null;
            if (g == null) {
                return null;
            }
            // Cached per ID in the same way as the toolbars.
            c = getBuilder().createPopup(g, false);
            popupControllers.put(id, c);
        }
        return c.getComponent();
    }

    /** Adds a toolbar made by the application under the given ID. */
    public synchronized void addCustomToolBar(String id, JToolBar toolBar) {
        // Replaces any custom toolbar with that ID. The module never disposes custom toolbars.
        customToolBars.put(id, toolBar);
    }

    public synchronized void removeCustomToolBar(String id) {
        customToolBars.remove(id);
    }

    private synchronized void disposeControllers() {
        if (menuBarController != null) {
            menuBarController.dispose();
            menuBarController = null;
        }
        // Toolbar controllers are disposed through the TopLevelController type.
        for (java.util.Iterator it = toolBarControllers.values().iterator(); it.hasNext();) {
            ((TopLevelController)it.next()).dispose();
        }
        toolBarControllers.clear();
        for (java.util.Iterator it = popupControllers.values().iterator(); it.hasNext();) {
            ((TopLevelController)it.next()).dispose();
        }
        popupControllers.clear();
    }

    /** Releases the components and listeners. */
    public void dispose() {
        // The listener is unhooked first, then the controllers are dropped. A getter called
        // afterwards builds new controllers.
        configuration.removePropertyChangeListener(activeHandler);
        disposeControllers();
    }
}
