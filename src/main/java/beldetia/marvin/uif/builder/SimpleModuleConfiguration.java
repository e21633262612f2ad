/*
 * Serves one GUI registry and one action set as a module configuration. Lookups by id match only
 * that registry's id and give null otherwise, and that registry is always reported as active.
 * Actions and shortcuts both come from the same action set: each createLocalActions call fills a
 * fresh manager, while the shortcut manager is built on first request and kept in a field.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.shortcut.ShortcutManager;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleModuleConfiguration implements ModuleConfiguration {

  private GUIRegistry registry;
  private ActionSet actionSet;
  /**
   * Null until getShortcutManager first runs, then holds the cached manager.
   */
  private ShortcutManager shortcuts;


  public SimpleModuleConfiguration(GUIRegistry regr, ActionSet actions) {
    actionSet = actions;
    registry = regr;
  }


  public void addRegistry(GUIRegistry registry, boolean isDefaults) {
    throw new UnsupportedOperationException();
  }


  public ActionRegistry createLocalActions(Configurer[] configurers) {
    ActionManager am = new ActionManager();
    // Installs the set's actions into the new manager, passing the configurers along; each call
    // yields a separate manager, so callers never share one.
    actionSet.installActions(am, configurers);
    return am;
  }


  public void exportConfiguration(OutputStream out, String registryID, boolean isSerialized) {
    throw new UnsupportedOperationException();
  }


  public String getActive() {
    return registry.getID();
  }


  public GUIRegistry getActiveRegistry() {
    return registry;
  }


  public GUIRegistry getRegistry(String id) {
    // The reference test also matches when both ids are null; otherwise equals decides, so id
    // "main" against a registry id "main" returns the registry and any other id returns null.
    return ((id == registry.getID()) || ((id != null) && id.equals(registry.getID())))
        ? registry : null;
  }


  public GUIRegistry getRegistryDefaults(String id) {
    // No separate defaults are held, so this gives the same result as getRegistry.
    return getRegistry(id);
  }


  public String[] getRegistryIDs() {
    return new String[]{registry.getID()};
  }


  public String getRegistryName(String id) {
    final GUIRegistry reg = getRegistry(id);
    return reg != null ? reg.getDisplayName() : null;
  }


  public ShortcutManager getShortcutManager() {
    // Shortcuts are installed only on the first call; later calls return the same instance.
    if (shortcuts == null) {
      shortcuts = new ShortcutManager();
      actionSet.installShortcuts(shortcuts);
    }
    
    return shortcuts;
  }


  public String importConfiguration(InputStream in, boolean isSerialized) {
    return null;
  }


  public void loadConfiguration(InputStream in) {
    // do nothing
  }


  public void loadShortcutConfiguration(InputStream in) {
    // do nothing
  }


  public void removeRegistry(String id) {
    // do nothing
  }


  public void resetRegistry(String id) {
    // do nothing
  }


  public void saveConfiguration(OutputStream out) {
    // do nothing
  }


  public void saveShortcutConfiguration(OutputStream out) {
    // do nothing
  }


  public void setActive(String id) {
    // do nothing
  }


  public void addPropertyChangeListener(PropertyChangeListener e) {
    // do nothing
  }


  public void removePropertyChangeListener(PropertyChangeListener e) {
    // do nothing
  }


  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }

}
