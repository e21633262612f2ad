/*
 * Backs a dialog over a module's GUI configurations: a single-selection list of registry IDs, five
 * actions and their enablement. Each selection change recomputes which actions are enabled;
 * operations that change the set of configurations reload the ID list with refresh and reselect a
 * chosen ID. The configuration object is fetched from the module on every use instead of being
 * kept. Customize first activates the selected configuration, then opens the provider's dialog
 * over the window holding the component given to setComponent.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The GUI configurations of a module: activate, copy, remove, reset and customize (through the
 * customize dialog provider, on the activated configuration).
 */
public class ConfigurationModel {

    private final GUIModule module;
    private final DialogProvider customizeProvider;
    private final ListModelAdapter ids;
    private final DefaultListSelectionModel selection = new DefaultListSelectionModel();
    /**
     * Used only to find the parent window for the customize dialog; may stay null.
     */
    private Component component;

    private final Action activateAction = new AbstractAction("Activate") {
        public void actionPerformed(ActionEvent e) { activate(); }
    };
    private final Action copyAction = new AbstractAction("Copy") {
        public void actionPerformed(ActionEvent e) { copy(); }
    };
    private final Action removeAction = new AbstractAction("Remove") {
        public void actionPerformed(ActionEvent e) { remove(); }
    };
    private final Action resetAction = new AbstractAction("Reset") {
        public void actionPerformed(ActionEvent e) { reset(); }
    };
    private final Action customizeAction = new AbstractAction("Customize...") {
        public void actionPerformed(ActionEvent e) { customize(); }
    };

    public ConfigurationModel(GUIModule module, DialogProvider customizeProvider) {
        this.module = module;
        this.customizeProvider = customizeProvider;
        this.ids = new ListModelAdapter(currentIDs());
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) { updateActions(); }
        });
        // Preselects the active configuration when it is in the list; updateActions then runs
        // explicitly, as no selection event fires when nothing was selected.
        int active = ids.getDelegate().indexOf(getConfiguration().getActive());
        if (active >= 0) {
            selection.setSelectionInterval(active, active);
        }
        updateActions();
    }

    private ModuleConfiguration getConfiguration() {
        return module.getConfiguration();
    }

    private List currentIDs() {
        List l = new ArrayList();
        String[] a = getConfiguration().getRegistryIDs();
        for (int i = 0; i < a.length; i++) {
            l.add(a[i]);
        }
        return l;
    }

    private void updateActions() {
        boolean sel = getSelectedID() != null;
        activateAction.setEnabled(sel);
        // Copy needs a DefaultModuleConfiguration, as copy() casts to it; remove is enabled only
        // when the configuration reports no defaults for the selected ID.
        copyAction.setEnabled(sel && getConfiguration() instanceof DefaultModuleConfiguration);
        removeAction.setEnabled(sel && getConfiguration().getRegistryDefaults(getSelectedID()) == null);
        resetAction.setEnabled(sel);
        customizeAction.setEnabled(sel);
    }

    public ListModel getConfigurations() { return ids; }
    public ListSelectionModel getSelection() { return selection; }
    public Action getActivateAction() { return activateAction; }
    public Action getCopyAction() { return copyAction; }
    public Action getRemoveAction() { return removeAction; }
    public Action getResetAction() { return resetAction; }
    public Action getCustomizeAction() { return customizeAction; }

    public void setComponent(Component c) {
        component = c;
    }

    /** The display name of a configuration (the active one marked). */
    public String getLabel(String id) {
        String name = getConfiguration().getRegistryName(id);
        if (name == null) {
            name = id;
        }
        // For example a configuration named Standard that is active shows as "Standard *"; one
        // without a name shows its ID.
        return id.equals(getConfiguration().getActive()) ? name + " *" : name;
    }

    public String getSelectedID() {
        int i = selection.getMinSelectionIndex();
        return i >= 0 && i < ids.getSize() ? (String)ids.getElementAt(i) : null;
    }

    private void refresh(String select) {
        // Reloads the IDs from the configuration, since copy and remove change the set.
        ids.setDelegate(currentIDs());
        int i = ids.getDelegate().indexOf(select);
        if (i >= 0) {
            selection.setSelectionInterval(i, i);
        } else {
            selection.clearSelection();
        }
        // Called directly because reselecting the same index fires no selection event, yet the
        // active state or defaults may have changed.
        updateActions();
    }

    public void activate() {
        String id = getSelectedID();
        if (id != null) {
            getConfiguration().setActive(id);
            refresh(id);
        }
    }

    public void copy() {
        String id = getSelectedID();
        if (id != null && getConfiguration() instanceof DefaultModuleConfiguration) {
            GUIRegistry copy = ((DefaultModuleConfiguration)getConfiguration()).copyRegistry(id);
            // The copy is named after the source with " (copy)" added, e.g. "Standard (copy)", and
            // becomes the selection.
            copy.setDisplayName(getConfiguration().getRegistryName(id) + " (copy)");
            refresh(copy.getID());
        }
    }

    public void remove() {
        String id = getSelectedID();
        if (id != null) {
            getConfiguration().removeRegistry(id);
            // Afterwards the active configuration is selected, or nothing if it is no longer
            // listed.
            refresh(getConfiguration().getActive());
        }
    }

    public void reset() {
        String id = getSelectedID();
        if (id != null) {
            // The set of IDs stays the same, so no refresh is made.
            getConfiguration().resetRegistry(id);
        }
    }

    public void customize() {
        String id = getSelectedID();
        if (id == null || customizeProvider == null) {
            return;
        }
        // Activating first makes the dialog, which gets only the module, work on the selected
        // configuration.
        getConfiguration().setActive(id);
        refresh(id);
        // With no component set, the dialog is created with a null owner.
        customizeProvider.create(component != null ? SwingUtilities.getWindowAncestor(component) : null, module).open();
    }
}
