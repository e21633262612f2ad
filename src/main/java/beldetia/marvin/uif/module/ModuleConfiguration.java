package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The GUI configurations (registries) of a module, its actions and shortcuts. Property
 * "active" / "activeRegistry" is fired when the active registry changes.
 */
public interface ModuleConfiguration extends Cloneable {

    public void addRegistry(GUIRegistry registry, boolean isDefault);

    /** Creates the module's actions for one user of the module, configured by the configurers. */
    public ActionRegistry createLocalActions(Configurer[] configurers);

    public void exportConfiguration(OutputStream out, String registryID, boolean serialize) throws IOException;

    public String importConfiguration(InputStream in, boolean serialized) throws IOException;

    /**
     * The ID of the active registry. GUIModule reacts only to the "activeRegistry" property name.
     */
    public String getActive();

    public void setActive(String id);

    public GUIRegistry getActiveRegistry();

    public GUIRegistry getRegistry(String id);

    public GUIRegistry getRegistryDefaults(String id);

    public String[] getRegistryIDs();

    public String getRegistryName(String id);

    /**
     * GUIModule accepts null here and then installs no accelerators.
     */
    public ShortcutManager getShortcutManager();

    public void loadConfiguration(InputStream in) throws IOException;

    public void saveConfiguration(OutputStream out) throws IOException;

    public void loadShortcutConfiguration(InputStream in) throws IOException;

    public void saveShortcutConfiguration(OutputStream out) throws IOException;

    public void removeRegistry(String id);

    public void resetRegistry(String id);

    /**
     * GUIModule adds one listener per module and removes it in dispose.
     */
    public void addPropertyChangeListener(PropertyChangeListener l);

    public void removePropertyChangeListener(PropertyChangeListener l);

    public Object clone();
}
