/*
 * Collects GUI registry definitions from modules and XML streams, then builds registries from them
 * lazily, in layers. Loading merges parsed Configuration objects into `configurations` until the
 * first getter runs checkInit, which creates the shared action manager, the shortcut manager and
 * the registry maps; after that, loading is refused. A registry's default is built from its
 * configuration, and an active copy is cloned from that default with any pending user
 * customization applied. Saving writes pending customizations as they are and writes active
 * registries as differences from their nearest default ancestor. The active registry ID is a
 * property whose changes are announced through firePropertyChange.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.RegistryComparator;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.builder.parser.ObjectReader;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class DefaultModuleConfiguration extends Model implements ModuleConfiguration {

  /**
   * generateID appends a counter to this prefix, giving IDs such as "custom-0" and "custom-1".
   */
  private static final String CUSTOM_ID_PREFIX = "custom-";

  // the classes serializeConfiguration writes; a serialized import holding any other class is refused
  private static final ObjectInputFilter REGISTRY_CLASSES = ObjectInputFilter.Config.createFilter(
      "beldetia.marvin.uif.module.support.DefaultGUIRegistry;beldetia.marvin.uif.util.bean.Model;"
      + "beldetia.marvin.uif.model.support.DefaultItem;beldetia.marvin.uif.model.support.DefaultItemGroup;"
      + "beldetia.marvin.uif.model.support.DefaultToolBarGroup;beldetia.marvin.uif.model.support.DefaultDisplayProperties;"
      + "java.util.ArrayList;java.util.HashMap;java.util.LinkedHashMap;java.util.Map$Entry;java.lang.Object;!*");

  /**
   * Base folder for relative include paths in getConfiguration; while it is null, a relative
   * include is reported and left unloaded.
   */
  private String path;

  // Stores created registries
  private Map registries;  // {String ID -> GUIRegistry}
  // stores the default version for a registry
  // i.e. this registry was loaded directly from xml files, and is not customized by
  // the user
  private Map registryDefaults;  // {String ID -> GUIRegistry}
  /**
   * Configurations parsed from modules, keyed by ID in load order; a null ID is stored as
   * "default", and a later module with the same ID is merged into the first one.
   */
  private Map configurations;
  // stores registries read from an xml customization file, kept as Configuration
  // objects until the corresponding registry is created
  private Map customizations; // {String ID -> Configuration}

  /**
   * Also marks initialization: once checkInit has set it, every load method throws
   * IllegalStateException.
   */
  private ActionManager actionManager;
  /**
   * ID of the active registry; it may be null, and it is not checked against the known IDs.
   */
  private String active;
  private ShortcutManager shortcutManager;
  private ActionSet actionSet;

  /**
   * Read only when an action manager is created (in checkInit or clone), so configurers added
   * later do not reach an action manager that already exists.
   */
  private List configurers;


  public DefaultModuleConfiguration(Module module) {
    init();
    load(module);
  }


  /**
   * The configuration is parsed at construction; use setPath and further loads only if the stream
   * has no relative includes to resolve.
   */
  public DefaultModuleConfiguration(URL config) throws ConfigurationException {
    init();
    load(config);
  }


  public DefaultModuleConfiguration(InputStream in) throws ConfigurationException {
    init();
    load(in);
  }


  /**
   * Must be filled with load calls before any getter triggers initialization.
   */
  public DefaultModuleConfiguration() {
    init();
  }


  /**
   * Creates only what loading needs; registry maps and managers wait for checkInit so that several
   * loads can be merged first.
   */
  private void init() {
    configurations = new LinkedHashMap(3);
    actionSet = new ActionSet();
    configurers = new ArrayList(3);
    customizations = new HashMap(3);
  }


  /**
   * Runs its body once, synchronized. The action manager is created first because it consumes the
   * merged action set, and both registry maps must exist before the hasRegistry call below, which
   * reads them.
   */
  private synchronized void checkInit() {
    if (actionManager != null) {
      return;
    }
    actionManager = createActionManager();
    shortcutManager = createShortcutManager();
    registries = new LinkedHashMap(3);
    registryDefaults = new LinkedHashMap(3);
    // "default" becomes active only when no active ID was chosen earlier, for example by setActive
    // before the first getter.
    if (active == null && hasRegistry("default")) {
      active = "default";
    }
  }


  /**
   * Used for an ID that has a pending customization but no default, such as one created by
   * importConfiguration.
   */
  private GUIRegistry createCustomRegistry(final String id) {
    return createRegistryImpl(id, getCustomization(id));
  }


  private GUIRegistry createRegistryFromConfiguraiton(final String id) {
    return createRegistryImpl(id, getConfiguration(id));
  }


  /**
   * With a parent, the parent's default (built from its own configuration first if needed) is
   * cloned and re-tagged, so a child starts with everything the parent has; without one, it starts
   * from an empty DefaultGUIRegistry. The configuration is then applied on top.
   */
  private GUIRegistry createRegistryImpl(final String id, final Configuration conf) {
    try {
      final GUIRegistry registry;
      if (conf.getParent() != null) {
        registry = (GUIRegistry)getRegistryDefaults(conf.getParent()).clone();
        registry.setParentID(conf.getParent());
        registry.setID(conf.getID());
      } else {
        registry = new DefaultGUIRegistry(id);
      }

      conf.configure(registry);
      return registry;
    } catch (Throwable ex) {
      // Passes clone's checked exception through unwrapped; the `throw` only satisfies the
      // compiler, because sneakyThrow never returns.
      throw sneakyThrow(ex);
    }
  }


  private ActionManager createActionManager() {
    ActionManager am = new ActionManager();
    // Shared actions receive the configurers registered up to this moment.
    actionSet.installSharedActions(am, getConfigurers());
    return am;
  }


  private ShortcutManager createShortcutManager() {
    ShortcutManager sm = new ShortcutManager();
    actionSet.installShortcuts(sm);
    return sm;
  }


  public void addConfigurer(Configurer configurer) {
    configurers.add(configurer);
  }


  private Configurer[] getConfigurers() {
    return (Configurer[])configurers.toArray(new Configurer[configurers.size()]);
  }


  public void load(InputStream in) throws ConfigurationException {
    load(in, null);
  }


  /**
   * Any failure, including a parse error or a root element that is not a Module, is wrapped in a
   * ConfigurationException.
   */
  public void load(InputStream in, ResourceBundle res) throws ConfigurationException {
    checkState();
    try {
      Module module = (Module)ObjectParser.parse(new BufferedInputStream(in), res);
      load(module);
    } catch (Exception ex) {
      throw new ConfigurationException(ex);
    }
  }


  public void load(File config) throws ConfigurationException {
    checkState();
    load(config, null);
  }


  public void load(File config, ResourceBundle res) throws ConfigurationException {
    checkState();
    try {
      InputStream in = new FileInputStream(config);
      load(in, res);
    } catch (FileNotFoundException ex) {
      throw new ConfigurationException(ex);
    }
  }


  public void load(URL config) throws ConfigurationException {
    load(config, null);
  }


  public void load(URL config, ResourceBundle res) throws ConfigurationException {
    checkState();
    try {
      final InputStream in = config.openStream();
      load(in, res);
    } catch (IOException ex) {
      throw new ConfigurationException(ex);
    }
  }


  /**
   * Has no checkState call. The action set is merged, and each configuration ID is converted so
   * that null lands on "default". A Configuration already stored under that ID absorbs the new one
   * through add, so a later module extends an earlier one instead of replacing it.
   */
  public void load(Module module) {
    if (module.getActionSet() != null) {
      actionSet.add(module.getActionSet());
    }

    for (String id : module.getConfigurationIDs()) {
      final String convertedId = convertID(id);
      // Fetching with includes enabled can load the existing entry's include file before the
      // merge, which also needs path to be set.
      final Configuration current = getConfiguration(convertedId);
      if (current != null) {
        current.add(module.getConfiguration(id));
      } else {
        configurations.put(convertedId, module.getConfiguration(id));
      }
    }
  }


  private Configuration getCustomization(final String id) {
    return (Configuration)customizations.get(id);
  }


  private Configuration getConfiguration(final String id) {
    return getConfiguration(id, true);
  }


  /**
   * Includes load lazily, only when an include path is set and the configuration has no entries
   * yet. A leading slash means the path is taken from the resource root; otherwise path is put in
   * front. Example: path "ui" with include "menus.xml" gives "/ui/menus.xml", and include
   * "/ui/menus.xml" also ends as "/ui/menus.xml".
   */
  private Configuration getConfiguration(final String id, boolean loadInclude) {
    final Configuration config = (Configuration)configurations.get(id);
    if ((config == null)) {
      return config;
    }
    
    if ((config.getIncludePath() != null) && !config.hasEntries() && loadInclude) {
      String resourceId = config.getIncludePath();
      if (resourceId.startsWith("/")) {
        resourceId = resourceId.substring(1);
      } else {
        // With loadInclude false, getRegistryName can read a display name without triggering any
        // include loading.
        if (path != null) {
          resourceId = path + "/" + resourceId;
        } else {
          System.err.println("Cannot resolve relative resource id " + resourceId);
          return config;
        }
      }
      try {
        resourceId = "/" + resourceId;
        config.add(ConfigurationRegistry.getInstance().getActionUI(getClass(), resourceId));
      } catch (ConfigurationException ex) {
        System.err.println("Failed to load configuration from " + resourceId);
        throw new RuntimeException(ex);
      }
    }

    return config;
  }


  public ActionRegistry getSharedActions() {
    checkInit();
    return actionManager;
  }


  /**
   * Each customization whose registry already has an active copy is applied right away; the rest
   * wait in customizations until createActiveCopy builds that registry. A failure partway leaves
   * earlier entries applied, and the stream is always closed.
   */
  public void loadConfiguration(InputStream stream) throws IOException {
    try {
      checkInit();
      CustomizationInfo cgr = (CustomizationInfo)ObjectParser.parse(stream, null);
      Configuration[] confs = cgr.getConfigurations();
      for (int i = 0; i < confs.length; i++) {
        final Configuration config = confs[i];
        if (isRegistryInitialized(config.getID())) {
          config.configure(getRegistry(config.getID()));
        } else {
          customizations.put(config.getID(), config);
        }
      }

      // Fires the property events even when the stored active ID is unchanged.
      setActive(cgr.getActive());
    } catch (Exception ex) {
      IOException iex = new IOException("Configuration loading failed!");
      iex.initCause(ex);
      throw iex;
    } finally {
      Utils.close(stream);
    }
  }


  /**
   * An active ID of null is written as "default". IDs that have only a default or a configuration
   * yield null from createConfiguration and are left out of the file.
   */
  public void saveConfiguration(OutputStream out) throws IOException {
    CustomizationInfo cgr = new CustomizationInfo();
    cgr.setActive(convertID(getActive()));
    String[] registryIDs = getRegistryIDs();
    for (int i = 0; i < registryIDs.length; i++) {
      final Configuration config = createConfiguration(registryIDs[i]);
      if (config != null) {
        cgr.addConfiguration(config);
      }
    }

    try {
      ObjectReader.write(cgr, out);
    } catch (Exception ex) {
      IOException iex = new IOException("Configuration writing failed!");
      iex.initCause(ex);
      throw iex;
    } finally {
      Utils.close(out);
    }
  }


  /**
   * A pending customization comes first because it has not been applied to any registry yet; an
   * active registry is turned into a diff against the default of its nearest ancestor.
   */
  private Configuration createConfiguration(final String id) {
    if (customizations.containsKey(id)) {
      return (Configuration)customizations.get(id);
    } else if (registries.containsKey(id)) {
      RegistryComparator comparator = new RegistryComparator(getParentRegistry(id), getRegistry(id));
      return comparator.compare();
    } else {
      return null;
    }
  }


  /**
   * Chooses Java serialization of the active registry or an XML diff, after checking that the ID
   * exists.
   */
  public void exportConfiguration(OutputStream out, String id, boolean serialize) throws IOException {
    if (!hasRegistry(id)) {
      throw new IllegalArgumentException("Invalid registry id: " + id + ".");
    }

    if (serialize) {
      serializeConfiguration(out, id);
    } else {
      exportConfiguration(out, id);
    }
  }


  private void serializeConfiguration(OutputStream stream, String id) throws IOException {
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream(stream);
      oos.writeObject(getRegistry(id));
    } finally {
      Utils.close(oos);
    }
  }


  /**
   * The getRegistry call builds the active copy, folding in any pending customization, so that
   * createConfiguration takes the comparison branch and does not return null for an ID that only
   * has a configuration.
   */
  private void exportConfiguration(OutputStream out, String id) throws IOException {
    try {
      final CustomizationInfo cgr = new CustomizationInfo(id);
      getRegistry(id);
      final Configuration config = createConfiguration(id);
      config.setDisplayName(getRegistryName(id));
      cgr.addConfiguration(config);
      ObjectReader.write(cgr, out);
    } catch (TransformerException ex) {
      IOException iex = new IOException("Configuration export failed!");
      iex.initCause(ex);
      throw iex;
    } finally {
      Utils.close(out);
    }
  }


  public String importConfiguration(InputStream in, boolean serialized) throws IOException {
    if (serialized) {
      return deserializedConfiguration(in);
    } else {
      return importConfiguration(in);
    }
  }


  /**
   * The filter makes readObject reject a stream that names any class outside REGISTRY_CLASSES. The
   * result always gets a fresh ID, so it never replaces an existing registry. A parent ID that is
   * unknown falls back to "default", and a clashing display name gets a numbered suffix.
   */
  private String deserializedConfiguration(final InputStream in) throws IOException {
    ObjectInputStream ois = new ObjectInputStream(in);
    ois.setObjectInputFilter(REGISTRY_CLASSES);
    GUIRegistry newReg = null;
    try {
      newReg = (GUIRegistry)ois.readObject();
    } catch (ClassNotFoundException ex) {
      IOException iex = new IOException("Configuration import failed!\n" + ex.getMessage());
      iex.initCause(ex);
      throw iex;
    } finally {
      Utils.close(ois);
      Utils.close(in);
    }

    String id = generateID();
    if (!hasRegistry(newReg.getParentID())) {
      newReg.setParentID("default");
    }
    newReg.setID(id);
    if (collectNames().contains(newReg.getDisplayName())) {
      newReg.setDisplayName(generateName(newReg.getDisplayName()));
    }
    // Added as an active registry with no default, so saving stores it as a diff against its
    // parent chain.
    addRegistry(newReg, false);
    return id;
  }


  /**
   * Only the first configuration in the file is used. A parentless configuration must name an
   * existing registry, which becomes its parent; otherwise null is returned. Example: an entry
   * with ID "default" and no parent becomes "custom-0" with parent "default" when that ID is free.
   */
  private String importConfiguration(final InputStream in) throws IOException {
    try {
      CustomizationInfo cgr = (CustomizationInfo)ObjectParser.parse(in, null);
      final Configuration config = cgr.getConfigurations()[0];
      String id = generateID();
      if (config.getParent() == null) {
        if (!hasRegistry(config.getID())) {
          return null;
        }
        // if the xml contains a registry without a parent, that means the customization
        // belongs to that specific registry: the parent will be set to itself
        config.setParent(config.getID());
      }
      config.setID(id);
      if (collectNames().contains(config.getDisplayName())) {
        config.setDisplayName(generateName(config.getDisplayName()));
      }
      // Kept as a pending customization; the first getRegistry call for the new ID builds it
      // through createCustomRegistry, since the ID has no default.
      customizations.put(id, config);
      return id;
    } catch (SAXException ex) {
      IOException iex = new IOException("Configuration import failed!\n" + ex.getMessage());
      iex.initCause(ex);
      throw iex;
    } finally {
      Utils.close(in);
    }
  }


  /**
   * Follows parent IDs until one has a default. Example: custom-1 with parent custom-0, which has
   * no default, and custom-0 with parent "default" resolves to the "default" default registry.
   */
  private GUIRegistry getParentRegistry(final String id) {
    if (getRegistryDefaults(id) != null) {
      return getRegistryDefaults(id);
    } else {
      return getParentRegistry(getRegistry(id).getParentID());
    }
  }


  /**
   * Builds a manager over the shared actions and copies the shared property configurers, so local
   * actions are configured like shared ones; the given configurers apply only to the actions
   * installed here.
   */
  public ActionRegistry createLocalActions(Configurer[] confs) {
    checkInit();
    final ActionManager actionMan = new ActionManager(getSharedActions());
    PropertiesConfigurer[] configurers = actionManager.getConfigurers();
    for (int i = 0; i < configurers.length; ++i) {
      actionMan.addConfigurer(configurers[i]);
    }
    actionSet.installActions(actionMan, confs);
    return actionMan;
  }


  public ShortcutManager getShortcutManager() {
    checkInit();
    return shortcutManager;
  }


  /**
   * Keeps definitions from changing after checkInit has built managers and registries from them.
   */
  private void checkState() {
    if (actionManager != null) {
      throw new IllegalStateException("Cannot load GUI definitions after initialization is done!");
    }
  }


  /**
   * The file is parsed before the manager is cleared, so a parse failure leaves the current
   * shortcuts in place; a successful load replaces them instead of merging. Errors from closing
   * the stream are ignored.
   */
  public void loadShortcutConfiguration(InputStream in) throws IOException {
    try {
      checkInit();
      final ShortcutsInfo shortcuts = (ShortcutsInfo)ObjectParser.parse(new BufferedInputStream(in), null);
      shortcutManager.clear();
      shortcuts.installShortcuts(shortcutManager);
    } catch (SAXException ex) {
      IOException iex = new IOException();
      iex.initCause(ex);
      throw iex;
    } finally {
      try {
        in.close();
      } catch (IOException ex) {
      }
    }
  }


  /**
   * Writes a ShortcutsInfo built from the current shortcut manager; the stream is closed even on
   * failure, and close errors are ignored.
   */
  public void saveShortcutConfiguration(OutputStream out) throws IOException {
    ShortcutsInfo si = new ShortcutsInfo(shortcutManager);
    try {
      ObjectReader.write(si, out);
    } catch (TransformerException ex) {
      IOException iex = new IOException();
      iex.initCause(ex);
      throw iex;
    } finally {
      try {
        out.close();
      } catch (IOException ex) {
      }
    }
    
  }


  /**
   * Replaces any default already stored under the converted ID without checking; addRegistry is
   * the path that refuses duplicates.
   */
  public void addRegistryDefaults(final GUIRegistry registry) {
    checkInit();
    String id = convertID(registry.getID());
    registryDefaults.put(id, registry);
  }


  private String convertID(final String id) {
    return (id != null ? id : "default");
  }


  /**
   * Returns the cached active copy, or creates it once (applying any pending customization) on the
   * first request; an unknown ID gives null.
   */
  public GUIRegistry getRegistry(String id) {
    checkInit();
    final String convertedId = convertID(id);

    if (!hasRegistry(id)) {
      return null;
    }

    GUIRegistry registry = (GUIRegistry)registries.get(convertedId);
    if (registry == null) {
      registry = createActiveCopy(convertedId, true);
    }

    return registry;
  }


  /**
   * Clones the default so that the default stays unchanged, for diffs and resets. With customize
   * false, as in resetRegistry, any pending customization is neither applied nor removed. The
   * result replaces any earlier active copy under the ID.
   */
  private GUIRegistry createActiveCopy(final String id, final boolean customize) {
    try {
      final GUIRegistry registry;
      GUIRegistry source = getRegistryDefaults(id);
      if (source == null) {
        // there is a customization for a registry which wasn't added
        // by the module developer
        source = createCustomRegistry(id);
        // it can't be used again
        customizations.remove(id);
      }
      registry = (GUIRegistry)source.clone();
      final Configuration cgr = getCustomization(id);
      if (cgr != null && customize) {
        cgr.configure(registry);
        customizations.remove(id);
      }
      registries.put(id, registry);
      return registry;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }


  /**
   * Clones the parent's active copy, so the new registry also inherits the user's changes to the
   * parent.
   */
  public GUIRegistry copyRegistry(final String parentID) {
    return copyRegistry(parentID, generateID());
  }


  /**
   * Picks the lowest free number starting at 0, so gaps are reused. Example: with custom-0 removed
   * and custom-1 present, the result is custom-0.
   */
  private String generateID() {
    int i = 0;
    while (true) {
      final String id = CUSTOM_ID_PREFIX + i;
      if (hasRegistry(id)) {
        i++;
      } else {
        return id;
      }
    }
  }


  /**
   * Starts at 2 and does not test the base name; callers do that first. Example: with "Work" and
   * "Work (2)" taken, the result is "Work (3)".
   */
  private String generateName(final String nameBase) {
    final Set names = collectNames();
    int i = 2;
    while (true) {
      final String name = nameBase + " (" + i + ")";
      if (names.contains(name)) {
        i++;
      } else {
        return name;
      }
    }
  }


  /**
   * May contain null when a registry has no display name.
   */
  private Set collectNames() {
    final String[] ids = getRegistryIDs();
    final Set names = new HashSet(ids.length);
    for (int i = 0; i < ids.length; i++) {
      names.add(getRegistryName(ids[i]));
    }

    return names;
  }


  /**
   * Stored only among active registries, so saving stores it as a diff against its nearest
   * ancestor that has a default.
   */
  private GUIRegistry copyRegistry(final String parentID, final String id) {
    try {
      final GUIRegistry result = (GUIRegistry) getRegistry(parentID).clone();
      result.setID(id);
      result.setParentID(parentID);
      registries.put(id, result);
      return result;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }


  /**
   * Builds the default from its configuration on first request and caches it; the result is null
   * when the ID has neither a default nor a configuration.
   */
  public GUIRegistry getRegistryDefaults(final String id) {
    checkInit();
    GUIRegistry registry = (GUIRegistry)registryDefaults.get(id);
    if ((registry == null) && configurations.containsKey(id)) {
      registry = createRegistryFromConfiguraiton(id);
      registryDefaults.put(id, registry);
    }
    
    return registry;
  }


  /**
   * Merges all four stores in insertion order, module configurations first, without duplicates.
   */
  public String[] getRegistryIDs() {
    checkInit();
    // collect IDs from each storage
    final Set ids = new LinkedHashSet(configurations.keySet());
    ids.addAll(registryDefaults.keySet());
    ids.addAll(registries.keySet());
    ids.addAll(customizations.keySet());
    return (String[])ids.toArray(new String[ids.size()]);
  }


  /**
   * Clears the ID from every store and deactivates it if it was active; registries that name it as
   * their parent are left unchanged.
   */
  public void removeRegistry(String id) {
    checkInit();
    registryDefaults.remove(id);
    configurations.remove(id);
    customizations.remove(id);
    registries.remove(id);
    
    if (convertID(id).equals(getActive())) {
      setActive(null);
    }
  }


  public String getActive() {
    return active;
  }


  public GUIRegistry getActiveRegistry() {
    checkInit();
    if (getActive() == null) {
      return null;
    } else {
      return getRegistry(convertID(getActive()));
    }
  }


  /**
   * The "activeRegistry" event carries no old or new value, so a listener has to call
   * getActiveRegistry to see the result.
   */
  public void setActive(final String active) {
    final String oldActive = getActive();
    this.active = active;
    firePropertyChange("active", oldActive, getActive());
    firePropertyChange("activeRegistry", null, null);
  }


  /**
   * Acts only on a registry that has both a default and an active copy. The copy is replaced with
   * a fresh clone of the default, discarding the user's changes.
   */
  public void resetRegistry(final String name) {
    final String id = convertID(name);
    if (getRegistryDefaults(id) == null || !registries.containsKey(id)) {
      return;
    }

    createActiveCopy(id ,false);
    if (id.equals(getActive())) {
      firePropertyChange("activeRegistry", null, null);
    }
  }


  /**
   * Replaces each collection with a copy made by Utils.clone, so the clone does not share maps
   * with the original. The action manager is rebuilt from the clone's own action set and
   * configurers, and only when the original was already initialized.
   */
  @Override
  public Object clone() {
    DefaultModuleConfiguration clone = (DefaultModuleConfiguration)super.clone();
    clone.actionSet = new ActionSet();
    clone.actionSet.add(actionSet);

    if (clone.registries != null) {
      clone.registries = Utils.clone((LinkedHashMap)registries);
    }

    if (registryDefaults != null) {
      clone.registryDefaults = Utils.clone((LinkedHashMap)registryDefaults);
    }

    if (clone.shortcutManager != null) {
      clone.shortcutManager = (ShortcutManager)shortcutManager.clone();
    }

    if (customizations != null) {
      clone.customizations = Utils.clone((HashMap)customizations);
    }

    clone.configurations = Utils.clone((LinkedHashMap)configurations);
    clone.configurers = new ArrayList(configurers);
    if (clone.actionManager != null) {
      clone.actionManager = clone.createActionManager();
    }

    return clone;
  }


  /**
   * True for an ID held in any of the four stores, whether or not a registry object has been built
   * for it yet.
   */
  public boolean hasRegistry(String id) {
    return registryDefaults.containsKey(id) || registries.containsKey(id)
        || configurations.containsKey(id) || customizations.containsKey(id);
  }


  private boolean isRegistryInitialized(final String id) {
    return registries.containsKey(id);
  }


  /**
   * Reads the name from the most built form first: active copy, then default, then a named pending
   * customization, then the configuration without loading includes.
   */
  public String getRegistryName(final String id) {
    if (!hasRegistry(id)) {
      return null;
    }
    if (registries.containsKey(id)) {
      return getRegistry(id).getDisplayName();
    } else if (registryDefaults.containsKey(id)) {
      return getRegistryDefaults(id).getDisplayName();
    } else if (customizations.containsKey(id) && getCustomization(id).getDisplayName() != null) {
      return getCustomization(id).getDisplayName();
    } else if (getConfiguration(id, false) != null) {
      return getConfiguration(id, false).getDisplayName();
    } else {
      return null;
    }
  }


  /**
   * Refuses an ID known to any store. A non-default registry goes straight into the active map, so
   * it has no default of its own to reset to.
   */
  public void addRegistry(final GUIRegistry registry, final boolean isDefault) throws IllegalArgumentException {
    if (hasRegistry(registry.getID())) {
      throw new IllegalArgumentException("Registry with id " + registry.getID() + " is already exists");
    } else if (isDefault) {
      addRegistryDefaults(registry);
    } else {
      registries.put(convertID(registry.getID()), registry);
    }
  }


  /**
   * Read whenever a configuration with a relative include is first fetched, which can already
   * happen in load(Module), so set it before loading.
   */
  public void setPath(final String path) {
    this.path = path;
  }


  // rethrows checked exceptions (e.g. from GUIRegistry.clone()) without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so any Throwable leaves unchanged; the RuntimeException
    // return type lets callers write `throw sneakyThrow(ex)`.
    throw (T) thrown;
  }
}
