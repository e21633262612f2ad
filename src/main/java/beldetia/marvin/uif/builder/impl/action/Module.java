/*
 * Holds one module's ActionSet and its GUI configurations keyed by ID, in the order they were
 * first added; a configuration whose ID is already present is passed to the existing one's add,
 * not put in its place.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.builder.impl.config.Configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed module configuration file: its action set and its GUI configurations by ID.
 */
public class Module {

    private ActionSet actionSet = new ActionSet();
    private final Map configurations = new LinkedHashMap();

    public ActionSet getActionSet() {
        return actionSet;
    }

    public void setActionSet(ActionSet actionSet) {
        this.actionSet = actionSet;
    }

    public void addConfiguration(Configuration c) {
        // A configuration without an ID is stored as "default", so two unnamed configurations meet
        // under one key.
        String id = c.getID() != null ? c.getID() : "default";
        Configuration old = (Configuration)configurations.get(id);
        if (old != null) {
            // The first object stays in the map and receives the later one through add.
            old.add(c);
        } else {
            configurations.put(id, c);
        }
    }

    /**
     * A copy in first-added order; ConfigurationRegistry takes its first entry.
     */
    public List<String> getConfigurationIDs() {
        return new ArrayList<String>(configurations.keySet());
    }

    public Configuration getConfiguration(String id) {
        return (Configuration)configurations.get(id);
    }
}
