package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.model.DisplayProperties;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Keeps the bindings between the components of one top level component (menu bar, popup or
 * toolbar) and their actions. The action's properties come from the registry in the
 * appearance context named by the base key; the current configuration context (icons,
 * mnemonics, texts shown) is applied to every binding.
 */
public class BindingManager {

    private final ActionRegistry registry;
    private final String baseKey;
    private final List bindings = new ArrayList();
    private ConfigurationContext context;

    public BindingManager(ActionRegistry registry, String baseKey) {
        this.registry = registry;
        this.baseKey = baseKey;
    }

    public String getBaseKey() {
        return baseKey;
    }

    public BindingProvider createProvider(Action action, DisplayProperties p) {
        return new BindingProvider(this, action, p);
    }

    /** Binds a menu item to the action. */
    public Binding bindMenuItem(AbstractButton b, Action action, DisplayProperties p) {
        return bind(b, action, p, MenuItemConfigurer.getInstance());
    }

    /** Binds a toolbar button to the action. */
    public Binding bindToolBarButton(AbstractButton b, Action action, DisplayProperties p) {
        return bind(b, action, p, ToolBarConfigurer.getInstance());
    }

    synchronized Binding bind(AbstractButton b, Action action, DisplayProperties p, Configurer c) {
        // The context may still be null here; the binding then leaves the button unconfigured
        // until setContext supplies one.
        Binding binding = new ButtonBinding(b, action, getFace(action), p, c, context);
        bindings.add(binding);
        return binding;
    }

    private ActionProperties getFace(Action action) {
        ActionProperties face = null;
        // Without a registry, an ID for the action, or a face under the base key, the action's own
        // properties are used through an ActionAdapter.
        String id = registry != null ? registry.getID(action) : null;
        if (id != null) {
            face = registry.getActionFace(id, baseKey);
        }
        return face != null ? face : new ActionAdapter(action);
    }

    public synchronized void release(Binding b) {
        // Only tracked bindings are released, so releasing one twice, or one from another manager,
        // does nothing.
        if (bindings.remove(b)) {
            b.release();
        }
    }

    public synchronized void setContext(ConfigurationContext context) {
        this.context = context;
        // Existing bindings get the new context here; bindings created later get it in bind.
        for (int i = 0; i < bindings.size(); i++) {
            ((Binding)bindings.get(i)).setContext(context);
        }
    }

    public ConfigurationContext getContext() {
        return context;
    }

    public synchronized void releaseAll() {
        for (int i = 0; i < bindings.size(); i++) {
            ((Binding)bindings.get(i)).release();
        }
        // The list is cleared after every binding is released, so the manager can take new
        // bindings afterwards.
        bindings.clear();
    }
}
