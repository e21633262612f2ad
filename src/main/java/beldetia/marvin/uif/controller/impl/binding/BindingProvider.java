/*
 * Lets a menu controller bind each JMenu it creates to one action and its display properties
 * through the shared BindingManager, using the menu configurer; each menu holds at most one
 * binding here.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * Binds menus to one action and display properties; used by menu controllers, which create
 * their JMenu lazily.
 */
public class BindingProvider {

    private final BindingManager manager;
    private final Action action;
    private final DisplayProperties displayProperties;
    private final Map bindings = new IdentityHashMap();

    BindingProvider(BindingManager manager, Action action, DisplayProperties p) {
        this.manager = manager;
        this.action = action;
        this.displayProperties = p;
    }

    public void bind(JMenu menu) {
        // Binding a menu again first drops its old binding from this map and from the manager.
        release(menu);
        bindings.put(menu, manager.bind(menu, action, displayProperties, MenuConfigurer.getInstance()));
    }

    public void release(JMenu menu) {
        Binding b = (Binding)bindings.remove(menu);
        if (b != null) {
            manager.release(b);
        }
    }
}
