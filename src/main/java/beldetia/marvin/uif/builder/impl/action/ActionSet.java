/*
 * Collects the action definitions, categories and shortcut schemes of a module, merges other sets
 * into it, and installs them into an ActionManager and a ShortcutManager. install first adds this
 * set's DefinitionConfigurer to the manager, then registers the categories the manager lacks, then
 * creates or stubs each action whose shared flag matches the call and whose ID is not yet
 * registered. Lazy actions get an ActionStub; the module's configurers run on them later through
 * an initialization listener, once the manager reports that a stub was replaced. installShortcuts
 * falls back to a scheme built from the accelerators when no scheme was given.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.action.manager.InitializationEvent;
import beldetia.marvin.uif.action.manager.InitializationListener;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.swing.NullAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * The actions, categories and shortcut schemes a module defines. Actions are created and
 * registered in an {@link ActionManager} by {@link #installActions} (actions made for each user)
 * and {@link #installSharedActions} (shared ones); their default appearance from the
 * configuration is applied through a {@link PropertiesConfigurer} added to the manager.
 */
public class ActionSet {

    /**
     * Insertion order gives the order of registration and of the default scheme's shortcuts; a
     * definition put again under an existing ID replaces the value but keeps the earlier position.
     */
    private final Map actions = new LinkedHashMap();      // id -> ActionDefinition
    private final Map categories = new LinkedHashMap();   // id -> Category
    private final ShortcutsInfo shortcuts = new ShortcutsInfo();
    /**
     * One instance for the life of the set, so the contains check in install finds it on a second
     * call, such as installActions followed by installSharedActions, and it is added to the
     * manager only once.
     */
    private final PropertiesConfigurer propertiesConfigurer = new DefinitionConfigurer();

    public void addAction(ActionDefinition def) {
        actions.put(def.getID(), def);
    }

    public ActionDefinition getAction(String id) {
        return (ActionDefinition)actions.get(id);
    }

    public String[] getActionIDs() {
        return (String[])actions.keySet().toArray(new String[actions.size()]);
    }

    public void addCategory(Category c) {
        categories.put(c.getID(), c);
    }

    public ShortcutsInfo getShortcuts() {
        return shortcuts;
    }

    /** Adds the definitions of the other set; later definitions replace earlier ones. */
    public void add(ActionSet other) {
        // Definitions and categories of the other set replace those with the same ID here.
        actions.putAll(other.actions);
        categories.putAll(other.categories);
        // Appends the other set's schemes and takes its active scheme if it names one.
        shortcuts.add(other.shortcuts);
    }

    public void installActions(ActionManager am, Configurer[] configurers) {
        install(am, configurers, false);
    }

    public void installSharedActions(ActionManager am, Configurer[] configurers) {
        install(am, configurers, true);
    }

    private void install(final ActionManager am, final Configurer[] configurers, boolean shared) {
        if (!Arrays.asList(am.getConfigurers()).contains(propertiesConfigurer)) {
            am.addConfigurer(propertiesConfigurer);
        }
        for (Iterator it = categories.values().iterator(); it.hasNext();) {
            Category c = (Category)it.next();
            // A category the manager already knows is kept, not replaced by this set's one.
            if (!am.hasCategory(c.getID())) {
                am.registerCategory(c);
            }
        }
        boolean lazyFound = false;
        for (Iterator it = actions.values().iterator(); it.hasNext();) {
            ActionDefinition def = (ActionDefinition)it.next();
            // Skips actions of the other kind and IDs already registered, so the first
            // registration of an ID wins and a repeated install creates nothing twice.
            if (def.isShared() != shared || am.hasAction(def.getID())) {
                continue;
            }
            Action action;
            // A lazy definition with no class name is not stubbed; createAction then gives it a
            // NullAction at once.
            if (def.isLazy() && def.getClassName() != null) {
                action = new ActionStub(def.getClassName(), def.getIndex());
                lazyFound = true;
            } else {
                action = createAction(def);
                // Eager actions get the module's configurers right away; stubs wait for the
                // initialization listener.
                configure(action, configurers);
            }
            am.register(def.getID(), def.getCategory(), action);
        }
        // The listener is only added when this call made a stub and there are configurers to run.
        // It looks the action up in the manager by the event's ID, after the stub has been
        // replaced, and applies the configurers of this call.
        if (lazyFound && configurers != null && configurers.length > 0) {
            am.addInitializationListener(new InitializationListener() {
                public void actionInitialized(InitializationEvent e) {
                    configure(am.getAction(e.getActionID()), configurers);
                }
            });
        }
    }

    private static void configure(Action action, Configurer[] configurers) {
        // A null configurer array or a null action does nothing.
        if (configurers == null || action == null) {
            return;
        }
        for (int i = 0; i < configurers.length; i++) {
            configurers[i].configure(action);
        }
    }

    /** Creates the action object; a missing or failing class gives a NullAction. */
    private static Action createAction(ActionDefinition def) {
        if (def.getClassName() == null) {
            return new NullAction();
        }
        try {
            // The class needs an accessible no-argument constructor. Any exception here, including
            // a ClassCastException for a class that is not an Action or an index past the end of
            // the values (index 2 on two values), gives a NullAction.
            Action action = (Action)Class.forName(def.getClassName()).getDeclaredConstructor().newInstance();
            if (def.getIndex() != -1 && action instanceof ActionStub.EnumeratedAction) {
                ActionStub.EnumeratedAction ea = (ActionStub.EnumeratedAction)action;
                ea.setValue(ea.getValues()[def.getIndex()]);
            }
            return action;
        } catch (Exception ex) {
            System.err.println("Cannot instantiate action class for [" + def.getID() + "]:"
                    + def.getClassName());
            return new NullAction();
        } catch (LinkageError ex) {
            System.err.println("Cannot load action class for [" + def.getID() + "]:"
                    + def.getClassName());
            return new NullAction();
        }
    }

    /**
     * Installs the shortcut schemes; without schemes, a "default" scheme is made from the
     * actions' accelerators.
     */
    public void installShortcuts(ShortcutManager sm) {
        // Schemes from the configuration take precedence; the accelerators of the definitions are
        // then not used for shortcuts.
        if (shortcuts.getSchemeCount() > 0) {
            shortcuts.installShortcuts(sm);
            return;
        }
        ShortcutScheme scheme = new ShortcutScheme("default", "Default");
        for (Iterator it = actions.values().iterator(); it.hasNext();) {
            ActionDefinition def = (ActionDefinition)it.next();
            // KeyStroke.getKeyStroke returns null for text it cannot parse, so such accelerators
            // are skipped; "ctrl O" gives a key stroke and a shortcut.
            KeyStroke k = def.getAccelerator() != null ? KeyStroke.getKeyStroke(def.getAccelerator()) : null;
            if (k != null) {
                scheme.addShortcut(def.getID(), new KeyboardShortcut(k));
            }
        }
        // A "default" scheme already in the manager is kept and the new one is dropped.
        if (!sm.hasShortcutSchema(scheme.getID())) {
            sm.addShortcutScheme(scheme);
        }
    }

    /** Applies the appearance given in the configuration to the default properties. */
    private class DefinitionConfigurer implements PropertiesConfigurer {

        public void configure(String actionId, String context, ActionProperties p) {
            ActionDefinition def = getAction(actionId);
            // Only the default context (null) is filled from the definition; appearance contexts
            // are left to other configurers.
            if (def == null || context != null) {
                return;
            }
            if (def.getName() != null) {
                // A name of "&Save" gives the name "Save", mnemonic S and displayed mnemonic index
                // 0.
                PropertiesUtil.configure(p, def.getName());
            }
            if (def.getNamePattern() != null) {
                p.setNamePattern(def.getNamePattern());
            }
            if (def.getTooltip() != null) {
                p.setShortDescription(def.getTooltip());
            }
            if (def.getDescription() != null) {
                p.setLongDescription(def.getDescription());
            }
            if (def.getIcon() != null) {
                p.setSmallIcon(IconRepository.getIcon(def.getIcon()));
            }
            if (def.getLargeIcon() != null) {
                p.setLargeIcon(IconRepository.getIcon(def.getLargeIcon()));
            }
            // Unlike the other values, an accelerator only fills an empty one, so one set by an
            // earlier configurer stays.
            if (def.getAccelerator() != null && p.getAccelerator() == null) {
                p.setAccelerator(KeyStroke.getKeyStroke(def.getAccelerator()));
            }
            if (def.getHelpID() != null) {
                p.setHelpID(def.getHelpID());
            }
        }
    }

    /**
     * A new list on each call, in definition order.
     */
    List getDefinitions() {
        return new ArrayList(actions.values());
    }
}
