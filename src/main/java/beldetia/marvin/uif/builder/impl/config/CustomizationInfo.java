/*
 * Holds a saved customization: the configurations in the order they were added and the ID of the
 * active one, which may be null. ObjectParser fills it from a customization root, and ObjectReader
 * writes it back.
 */
package beldetia.marvin.uif.builder.impl.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved customization file: the user's configurations and the ID of the active one.
 */
public class CustomizationInfo {

    private String active;
    private final List configurations = new ArrayList();

    public CustomizationInfo() {
    }

    public CustomizationInfo(String active) {
        this.active = active;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    /**
     * Returns a new array in insertion order, so changing the array does not change the stored
     * list.
     */
    public Configuration[] getConfigurations() {
        return (Configuration[])configurations.toArray(new Configuration[configurations.size()]);
    }

    public void addConfiguration(Configuration c) {
        configurations.add(c);
    }
}
