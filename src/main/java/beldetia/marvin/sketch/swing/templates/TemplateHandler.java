/*
 * Keeps the sketch panel's template library, the template toolbar and the user's template
 * preferences in step with each other. Preferences live in a Properties table whose defaults are
 * the built-in template sets; values read from the user dotfile and from panel parameters override
 * them, and every setter writes its change back to the dotfile. init() must run first, because it
 * creates that table, the presentation model and the toolbar that the other methods use. Toolbar
 * contents are rebuilt on a background thread that walks the library's set tree while holding the
 * library singleton's lock, the same lock used while sets are registered from the properties.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

public class TemplateHandler {
   private SketchPanel sketchPanel;
   private TemplateToolBar templateToolBar;
   private AbstractDialog templateLibraryManager;
   private Properties templateProperties;
   private TemplatePresentationModel templatePresentationModel = null;
   /**
    * Becomes true at the first "ttmpls" parameter and is never reset, so hiding every set from the
    * toolbar before showing the listed ones happens only once per handler.
    */
   private boolean manualToolbarSetting = false;
   private boolean toolBarCustomizationEnabled = true;
   /**
    * One of AS_DEFINED, PERFORM_2D_CLEAN or PERFORM_3D_CLEAN; stored in the "behavior" property as
    * its int value.
    */
   private int templateBehavior = AS_DEFINED;
   private int templateLabelSize = 100;
   public static final int AS_DEFINED = 0;
   public static final int PERFORM_2D_CLEAN = 1;
   public static final int PERFORM_3D_CLEAN = 2;

   public TemplateHandler(SketchPanel sketchPanel) {
      this.sketchPanel = sketchPanel;
   }

   /**
    * Runs only while templateProperties is null, so repeated calls (setProperties(Properties)
    * calls this each time) do nothing after the first.
    */
   public void init() {
      if (templateProperties == null) {
         if (templatePresentationModel == null)
            templatePresentationModel = new TemplatePresentationModel(sketchPanel);
         // Order matters: initTemplateSets creates templateProperties, initTemplateSettings reads
         // it and needs the presentation model built just above, and the toolbar must exist before
         // abbreviations and parameters are applied.
         initTemplateSets(true);
         initTemplateSettings();
         initTemplatePresentationModel();
         // My Templates and Homology Groups with an abbreviation can be keyed in from the start.
         setUserAbbreviations();

         // Checked after the stored settings were read, so a "template.2d" or "template.3d" panel
         // parameter overrides the saved "behavior" value; "template.2d" wins if both are given.
         if (sketchPanel.getParameter("template.2d") != null)
            templateBehavior = PERFORM_2D_CLEAN;
         else if (sketchPanel.getParameter("template.3d") != null)
            templateBehavior = PERFORM_3D_CLEAN;
      }
   }

   public int getTemplateBehavior() {
      return templateBehavior;
   }

   /**
    * Like the other setters, this needs init() to have run, since templateProperties is null
    * before that.
    */
   public void setTemplateBehavior(int templateBehavior) {
      this.templateBehavior = templateBehavior;
      templateProperties.setProperty("behavior", "" + templateBehavior);
      saveTemplateSettings();
   }

   public int getTemplateLabelSize() {
      return templateLabelSize;
   }

   /**
    * Requires templateLibraryManager to be set, which only happens while the dialog is shown
    * through setTemplateLibraryManagerVisible(true).
    */
   public void setTemplateLabelSize(int templateLabelSize) {
      this.templateLabelSize = templateLabelSize;
      ((TemplateLibraryManager) templateLibraryManager).setTemplateLabelSize(templateLabelSize);
      templateProperties.setProperty("labelSize", "" + templateLabelSize);
      saveTemplateSettings();
   }

   public void setMaxTemplateCount(int maxTemplateCount) {
      templatePresentationModel.setMaxTemplateCount(maxTemplateCount);
      templateProperties.setProperty("maxTemplateCount", "" + maxTemplateCount);
      saveTemplateSettings();
   }

   public void setMaxToolBarActionCount(int count) {
      templatePresentationModel.setMaxToolBarActionCount(count);
      templateProperties.setProperty("maxToolbarTemplateCount", "" + count);
      saveTemplateSettings();
   }

   private int getIndex(TemplateSet templateSet) {
      return TemplateLibrary.getInstance().getTemplateSetLocationIndex(templateSet);
   }

   /**
    * Only a root set (one whose location has the same name) can move; index 0 is already first.
    * After the library swaps the two locations, each location's ".index" property records the
    * index it now reports, e.g. moving index 3 rewrites the entries for the sets now at 2 and 3.
    */
   public boolean moveTemplateSetUp(TemplateSet templateSet) {
      TemplateLibrary tmpls = TemplateLibrary.getInstance();
      int index = getIndex(templateSet);
      TemplateSetLocation location = tmpls.getTemplateSetLocation(templateSet);
      if (index <= 0 || !location.getName().equals(templateSet.getName()))
         return false;
      TemplateSetLocation prevLocation = tmpls.getTemplateSetLocation(index - 1);
      tmpls.replaceTemplateSets(index, index - 1);
      templateProperties.setProperty(location.getName() + ".index", "" + location.getIndex());
      templateProperties.setProperty(prevLocation.getName() + ".index", "" + prevLocation.getIndex());
      saveTemplateSettings();
      setToolbarTemplateActions();
      return true;
   }

   /**
    * Mirror of moveTemplateSetUp: refuses for the last index or for a set that is not a root of
    * its location.
    */
   public boolean moveTemplateSetDown(TemplateSet templateSet) {
      TemplateLibrary tmpls = TemplateLibrary.getInstance();
      int index = getIndex(templateSet);
      TemplateSetLocation location = tmpls.getTemplateSetLocation(templateSet);
      if (index == tmpls.getTemplateSetCount() - 1 || !location.getName().equals(templateSet.getName()))
         return false;
      TemplateSetLocation nextLocation = tmpls.getTemplateSetLocation(index + 1);
      tmpls.replaceTemplateSets(index, index + 1);
      templateProperties.setProperty(location.getName() + ".index", "" + location.getIndex());
      templateProperties.setProperty(nextLocation.getName() + ".index", "" + nextLocation.getIndex());
      saveTemplateSettings();
      setToolbarTemplateActions();
      return true;
   }

   /**
    * Each setting is applied only if present; a stored value that is not an integer makes
    * Integer.parseInt throw out of init().
    */
   private void initTemplateSettings() {
      if (templateProperties.containsKey("labelSize"))
         templateLabelSize = Integer.parseInt(templateProperties.get("labelSize").toString());
      if (templateProperties.containsKey("behavior"))
         templateBehavior = Integer.parseInt(templateProperties.get("behavior").toString());
      if (templateProperties.containsKey("maxTemplateCount")) {
         templatePresentationModel.setMaxTemplateCount(Integer.parseInt(templateProperties.get("maxTemplateCount").toString()));
      }
      if (templateProperties.containsKey("maxToolbarTemplateCount")) {
         templatePresentationModel.setMaxToolBarActionCount(Integer.parseInt(templateProperties.get("maxToolbarTemplateCount").toString()));
      }
   }

   /**
    * Rebuilds templateProperties from the defaults, optionally overlaid by the dotfile, then
    * registers one library set per "<prefix>.name" key. With loadFile false (from reinit) any
    * earlier dotfile values are dropped and only the defaults remain.
    */
   private void initTemplateSets(boolean loadFile) {
      templateProperties = new Properties(getDefaultTemplateSets());
      // The dotfile is skipped in the untrusted environment; a read failure leaves only the
      // defaults.
      if (loadFile && !Environment.UNTRUSTED)
         try {
            InputStream in = DotfileUtil.open("marvin.templates.properties");
            templateProperties.load(in);
         }
         catch (IOException ex) {
            // ignore
         }
      Iterator<String> it = stringPropertyNames(templateProperties).iterator();
      // Locked on the library singleton so ToolBarActionValidator.run, which takes the same lock,
      // never walks the sets while they are being added and sorted.
      synchronized (TemplateLibrary.getInstance()) {
         while (it.hasNext()) {
            String key = it.next();
            if (key.endsWith(".name")) {
               String name = templateProperties.getProperty(key);
               // E.g. key "Rings.name" gives prefix "Rings", so location and index come from
               // "Rings.location" and "Rings.index" (2 by default); a missing index becomes -1.
               String prefix = key.substring(0, key.length() - ".name".length());
               String location = templateProperties.getProperty(prefix + ".location");
               String index = templateProperties.getProperty(prefix + ".index");
               int ndx = index == null ? -1 : Integer.parseInt(index);
               TemplateLibrary.getInstance().addCustomTemplateSet(name, location, ndx);
            }
         }
         TemplateLibrary.getInstance().sortTemplateSets();
      }
   }

   /**
    * propertyNames() includes keys that exist only in the defaults, so default sets are seen too.
    * The returned key set belongs to a new local Hashtable, so it is a snapshot that later edits
    * of the properties do not change.
    */
   private static Set<String> stringPropertyNames(Properties properties) {
      Hashtable<String, String> map = new Hashtable<String, String>();
      for (Enumeration<?> en = properties.propertyNames(); en.hasMoreElements();) {
         String key = (String) en.nextElement();
         map.put(key, properties.getProperty(key));
      }
      return map.keySet();
   }

   /**
    * Each built-in set gets four keys: name, location, toolbar flag and a 1-based index. Only
    * Generic and My Templates are on the toolbar by default. This table is used as the defaults
    * layer, so stored values override it key by key.
    */
   private static Properties getDefaultTemplateSets() {
      Properties map = new Properties();
      map.setProperty("Generic.name", "Generic");
      map.setProperty("Generic.location", "/beldetia/marvin/templates/generic.csmol");
      map.setProperty("Generic.toolbar", "true");
      map.setProperty("Generic.index", "1");

      map.setProperty("Rings.name", "Rings");
      map.setProperty("Rings.location", "/beldetia/marvin/templates/rings.t");
      map.setProperty("Rings.toolbar", "false");
      map.setProperty("Rings.index", "2");

      map.setProperty("Amino Acids.name", "Amino Acids");
      map.setProperty("Amino Acids.location", "/beldetia/marvin/templates/aminoacids.t");
      map.setProperty("Amino Acids.toolbar", "false");
      map.setProperty("Amino Acids.index", "3");

      map.setProperty("Aromatics.name", "Aromatics");
      map.setProperty("Aromatics.location", "/beldetia/marvin/templates/aromatics.t");
      map.setProperty("Aromatics.toolbar", "false");
      map.setProperty("Aromatics.index", "4");

      map.setProperty("Bicyclics.name", "Bicyclics");
      map.setProperty("Bicyclics.location", "/beldetia/marvin/templates/bicycles.t");
      map.setProperty("Bicyclics.toolbar", "false");
      map.setProperty("Bicyclics.index", "5");

      map.setProperty("Bridged Polycyclics.name", "Bridged Polycyclics");
      map.setProperty("Bridged Polycyclics.location",
            "/beldetia/marvin/templates/bridged_polycycles.t");
      map.setProperty("Bridged Polycyclics.toolbar", "false");
      map.setProperty("Bridged Polycyclics.index", "6");

      map.setProperty("Crown Ethers.name", "Crown Ethers");
      map.setProperty("Crown Ethers.location", "/beldetia/marvin/templates/crown_ethers.t");
      map.setProperty("Crown Ethers.toolbar", "false");
      map.setProperty("Crown Ethers.index", "7");

      map.setProperty("Cycloalkanes.name", "Cycloalkanes");
      map.setProperty("Cycloalkanes.location", "/beldetia/marvin/templates/cycloalkanes.t");
      map.setProperty("Cycloalkanes.toolbar", "false");
      map.setProperty("Cycloalkanes.index", "8");

      map.setProperty("Heterocycles.name", "Heterocycles");
      map.setProperty("Heterocycles.location", "/beldetia/marvin/templates/heterocycles.t");
      map.setProperty("Heterocycles.toolbar", "false");
      map.setProperty("Heterocycles.index", "9");

      map.setProperty("Polycyclics.name", "Polycyclics");
      map.setProperty("Polycyclics.location", "/beldetia/marvin/templates/polycyclics.t");
      map.setProperty("Polycyclics.toolbar", "false");
      map.setProperty("Polycyclics.index", "10");

      map.setProperty("Homology Groups.name", "Homology Groups");
      map.setProperty("Homology Groups.location", "/beldetia/marvin/templates/homologyGroups.mrv");
      map.setProperty("Homology Groups.toolbar", "false");
      map.setProperty("Homology Groups.index", "11");

      map.setProperty("My Templates.name", "My Templates");
      map.setProperty("My Templates.location", "marvin.mytemplates");
      map.setProperty("My Templates.toolbar", "true");
      map.setProperty("My Templates.index", "12");

      return map;
   }

   public TemplateToolBar getTemplateToolBar() {
      return templateToolBar;
   }

   public TemplateDisplayOption getToolBarDisplayOptions() {
      return templateToolBar.getDisplayOptions();
   }

   public AbstractDialog getTemplateLibraryManager() {
      return templateLibraryManager;
   }

   public boolean isTemplateLibraryManagerVisible() {
      return templateLibraryManager != null && templateLibraryManager.isVisible();
   }

   /**
    * Every show creates and opens a new dialog from the factory loaded through MarvinModule; if
    * the factory cannot be loaded nothing is shown and the field keeps its old value. Hiding calls
    * close() on the field, so it expects a shown dialog.
    */
   public void setTemplateLibraryManagerVisible(boolean show) {
      if (show) {
         TemplateDialogFactory templateDialogFactory = (TemplateDialogFactory) MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl", sketchPanel);
         if (templateDialogFactory != null) {
            templateDialogFactory.setSketchPanel(sketchPanel);
            templateLibraryManager = (AbstractDialog) templateDialogFactory.createTemplateLibraryDialog();
            ((TemplateLibraryManager) templateLibraryManager).setTemplateLabelSize(templateLabelSize);
            templateLibraryManager.open();
         }
      }
      else {
         templateLibraryManager.close();
         templateLibraryManager = null;
      }
   }

   /**
    * The toolbar is rebuilt in any case, but keyed-in abbreviations are refreshed only when the
    * added template carries one.
    */
   public void addToMyTemplates(Molecule template) {
      TemplateLibrary.getInstance().addToMyTemplates(template);
      setToolbarTemplateActions();
      if (Template.getAbbreviation(template) != null) {
         setUserAbbreviations();
      }
   }

   public void removeMyTemplate(Template template) {
      TemplateLibrary.getInstance().removeMyTemplate(template);
      setToolbarTemplateActions();
      if (Template.getAbbreviation(template.getMolecule()) != null) {
         setUserAbbreviations();
      }
   }

   /**
    * A reset may drop templates with abbreviations, so the abbreviation groups are always
    * recomputed.
    */
   public void resetMyTemplates() {
      TemplateLibrary.getInstance().resetMyTemplates();
      setToolbarTemplateActions();
      setUserAbbreviations();
   }

   /**
    * Created lazily here as in init(), so the model exists even if this is called before init().
    */
   public TemplatePresentationModel getTemplatePresentationModel() {
      if (templatePresentationModel == null)
         templatePresentationModel = new TemplatePresentationModel(sketchPanel);
      return templatePresentationModel;
   }

   /**
    * Clears the toolbar templates now and refills them asynchronously, so the toolbar may still be
    * empty when this returns.
    */
   private void setToolbarTemplateActions() {
      templatePresentationModel.clearToolbarTemplates();
      validateToolbarActions();
   }

   /**
    * Each call starts a new thread; the work runs under the library lock inside
    * ToolBarActionValidator.
    */
   private void validateToolbarActions() {
      Thread thread = new Thread(new ToolBarActionValidator());
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
   }

   /**
    * The clone lets the Extra Templates entries be left out of the file while staying in memory.
    * Properties.store writes only the table's own entries, not the defaults, so the file holds
    * just the values that differ from or add to the built-in sets. Nothing is written in the
    * untrusted environment, and write errors are ignored.
    */
   private void saveTemplateSettings() {
      if (Environment.UNTRUSTED) {
         return;
      }
      try {
         Properties prop = (Properties) templateProperties.clone();
         prop.remove("Extra Templates.name");
         prop.remove("Extra Templates.location");
         prop.remove("Extra Templates.toolbar");
         prop.remove("Extra Templates.index");
         prop.store(DotfileUtil.create("marvin.templates.properties"), "Marvin Templates");
      }
      catch (IOException e) {
         //ignore
      }
   }

   /**
    * Registers the toolbar as listener of the presentation model and of GUI registry property
    * changes, adds it to the GUI module under "mytemplates", then passes the My Templates
    * parameter to the library.
    */
   private void initTemplatePresentationModel() {
      TemplateLibrary tmpls = TemplateLibrary.getInstance();
      templateToolBar = new TemplateToolBar(sketchPanel);
      templatePresentationModel.addListener(templateToolBar);
      templateToolBar.setName("Advanced Templates");
      sketchPanel.getGUIModule().addCustomToolBar("mytemplates", templateToolBar);
      sketchPanel.getGUIModule().getGUIRegistry().addPropertyChangeListener(templateToolBar);

      String myTemplates = sketchPanel.getParameter(UserSettings.getMyTemplatesKey());
      // A value starting with the default My Templates value keeps only the rest; a missing value,
      // or the built-in custom.t path, becomes the empty string.
      if (myTemplates != null
            && myTemplates.startsWith(UserSettings.getDefaultMyTemplatesValue()))
         myTemplates = myTemplates.substring(UserSettings.getDefaultMyTemplatesValue().length());

      if (myTemplates == null)
         myTemplates = "";
      if (myTemplates.equals("beldetia/marvin/templates/custom.t"))
         myTemplates = "";
      tmpls.setMyTemplatesProperty(myTemplates);
   }

   /**
    * Root sets use their "<name>.toolbar" flag. A nested set counts as visible only if
    * "<root>.extratoolbar.<set name>" holds exactly its location, e.g. key
    * "Rings.extratoolbar.Small" for a set "Small" under "Rings".
    */
   public boolean isTemplateSetVisibleOnToolbar(TemplateSet templateSet) {
      if (templateSet == null)
         return false;
      TemplateSetLocation templateSetLoc = TemplateLibrary.getInstance().getTemplateSetLocation(templateSet);
      if (templateSetLoc.getName().equals(templateSet.getName())) {
         return Boolean.parseBoolean(templateProperties.getProperty(templateSet.getName() + ".toolbar"));
      }
      else {
         String location = templateProperties.getProperty(templateSetLoc.getName()
               + ".extratoolbar." + templateSet.getName());
         return location != null && location.equals(templateSet.getLocation());
      }
   }

   /**
    * Only changes memory; callers decide whether to save. Returns false, and changes nothing, when
    * the library has no location for the set.
    */
   private boolean setTemplateProperties(TemplateSet templateSet, boolean visible) {
      TemplateSetLocation templateSetLoc = TemplateLibrary.getInstance().getTemplateSetLocation(templateSet);
      if (templateSetLoc == null) {
         return false;
      }
      String name = templateSetLoc.getName();
      if (templateSetLoc.getName().equals(templateSet.getName())) {
         // is a root
         templateProperties.setProperty(name + ".name", name);
         templateProperties.setProperty(name + ".location", templateSetLoc.getLocation());
         templateProperties.setProperty(name + ".toolbar", Boolean.toString(visible));
         templateProperties.setProperty(name + ".index", "" + templateSetLoc.getIndex());
      }
      else {
         // is not a root 
         if (visible) {
            templateProperties.setProperty(name + ".extratoolbar." + templateSet.getName(),
                  templateSet.getLocation());
         }
         else {
            templateProperties.remove(name + ".extratoolbar." + templateSet.getName());
         }
      }
      return true;
   }

   /**
    * The change is saved to the dotfile only when loadFirstTime is true and the set has a
    * location; the toolbar is rebuilt either way.
    */
   public void setTemplateSetVisibleOnToolbar(TemplateSet templateSet, boolean visible, boolean loadFirstTime) {
      if (setTemplateProperties(templateSet, visible) && loadFirstTime) {
         saveTemplateSettings();
      }

      setToolbarTemplateActions();
   }

   /**
    * Reloads at most the presentation model's current maximum number of templates.
    */
   public void reloadTemplateSet(TemplateSet templateSet) {
      TemplateLibrary.getInstance().refreshTemplates(templateSet, templatePresentationModel.getMaxTemplateCount());
   }

   /**
    * Passes the molecules as user abbreviation group 0 of the sketch panel, replacing the previous
    * list.
    */
   private void setUserAbbreviations() {
      Molecule[] mols = getMoleculesWithAbbreviations();
      sketchPanel.setUsrAbbrevGroups(0, mols);
   }

   /**
    * Combines My Templates, capped at the maximum template count, with all Homology Groups
    * templates when that set exists; only templates with a left abbreviation are kept, and
    * duplicates are not removed.
    */
   public Molecule[] getMoleculesWithAbbreviations() {
      TemplateLibrary tmpls = TemplateLibrary.getInstance();
      ArrayList<Template> templates = tmpls.getMyTemplates().getTemplates(templatePresentationModel.getMaxTemplateCount());
      ArrayList<Molecule> mols = getMoleculesFromTemplates(templates);
      // also homology groups should be taken into consideration     
      final TemplateSetLocation templateSetLocation = tmpls.getTemplateSetLocation("Homology Groups");
      if (templateSetLocation != null) {
         templates = templateSetLocation.getTemplateSet().getTemplates();
         mols.addAll(getMoleculesFromTemplates(templates));
      }
      return mols.toArray(new Molecule[mols.size()]);
   }

   private ArrayList<Molecule> getMoleculesFromTemplates(ArrayList<Template> templates) {
      ArrayList<Molecule> mols = new ArrayList<Molecule>(templates.size());
      for (Template template : templates) {
         if (template.getLeftAbbreviation() != null)
            mols.add(template.getMolecule());
      }
      return mols;
   }

   /**
    * Clears the library and rebuilds it from the built-in defaults only, without rereading the
    * dotfile.
    */
   private void reinit() {
      TemplateLibrary.getInstance().clear();
      initTemplateSets(false);
   }

   /**
    * Scans panel parameters "tmpls0" to "tmpls127" and "ttmpls0" to "ttmpls127". The first one
    * found triggers reinit, so any such parameter replaces the stored library with the defaults
    * before the given sets are applied; with none, the stored library stays as it is.
    */
   public void setProperties() {
      boolean noparams = true;
      for (int i = 0; i < 128; i++) {
         String oldParamName = "tmpls" + i;
         String newName = sketchPanel.getParameter(oldParamName);
         if (newName != null) {
            if (noparams) {
               noparams = false;
               reinit();
            }
            setTemplateParameter(oldParamName, newName);
         }
         String oldParamName2 = "ttmpls" + i;
         newName = sketchPanel.getParameter(oldParamName2);
         if (newName != null) {
            if (noparams) {
               noparams = false;
               reinit();
            }
            setTemplateParameter(oldParamName2, newName);
         }
      }
      String tbp = sketchPanel.getParameter("templateToolbarCustomizable");
      if (tbp != null) {
         setToolbarCustomizationEnabled(Boolean.valueOf(tbp));
      }

      // The "xtmpls" value is prefixed with "*Extra Templates*" and parsed like the others, name
      // token first, then location.
      String oldParamName = "xtmpls";
      String newName;
      if ((newName = sketchPanel.getParameter(oldParamName)) != null) {
         oldParamName = "*Extra Templates*" + newName;
         setTemplateParameter("xtmpls", oldParamName);
      }
      // The toolbar refill thread is started before the library is set on the model.
      templatePresentationModel.clearToolbarTemplates();
      validateToolbarActions();
      templatePresentationModel.setTemplateLibrary(TemplateLibrary.getInstance());
   }

   /**
    * Calls init() first, but unlike setProperties() it never calls reinit, so these sets are
    * applied on top of the stored library. The toolbar key is matched in its all-lowercase form.
    */
   public void setProperties(Properties properties) {
      init();
      for (Enumeration enu = properties.propertyNames(); enu.hasMoreElements();) {
         String name = (String) enu.nextElement();
         // check mytemplates name

         if (name.equals(UserSettings.getMyTemplatesKey())) {
            // Strips the default My Templates prefix by length, so the value must be at least that
            // long or substring throws.
            String templName = properties.getProperty(name).substring(UserSettings.getDefaultMyTemplatesValue().length());
            TemplateLibrary.getInstance().setMyTemplatesProperty(templName);
         }
         else if (name.startsWith("tmpls") || name.startsWith("ttmpls")) {
            setTemplateParameter(name, properties.getProperty(name));
         }
         else if ("xtmpls".equals(name)) {
            setTemplateParameter(name, "*Extra Templates*"
                  + properties.getProperty(name));
         }
         else if (name.startsWith("templateToolbarCustomizable".toLowerCase())) {
            setToolbarCustomizationEnabled(Boolean.valueOf(properties.getProperty(name)));
         }
      }
   }

   /**
    * Splits the value into a name and a location token and places the set at the index encoded in
    * the key, e.g. "tmpls3" puts it at index 3. A "ttmpls" key also shows that set on the toolbar;
    * the first such key hides every set first, so only the sets listed with "ttmpls" end up
    * visible.
    */
   public void setTemplateParameter(String key, String value) {
      MStringTokenizer mstk = new MStringTokenizer(value);
      String name = mstk.nextToken();
      String location = mstk.nextToken();
      TemplateLibrary tmpls = TemplateLibrary.getInstance();
      int index = getTemplateSetIndex(key);
      tmpls.setTemplateSet(index, name, location);
      if (key.startsWith("ttmpls")) {
         if (!manualToolbarSetting) {
            manualToolbarSetting = true;
            for (int i = 0; i < tmpls.getTemplateSetCount(); i++) {
               setTemplateProperties(tmpls.getTemplateSet(i), false);
            }
         }
         setTemplateProperties(tmpls.getTemplateSet(index), true);
      }
   }

   public boolean isToolBarCustomizationEnabled() {
      return toolBarCustomizationEnabled;
   }

   public void setToolbarCustomizationEnabled(boolean toolBarCustomizationEnabled) {
      this.toolBarCustomizationEnabled = toolBarCustomizationEnabled;
   }

   public void closeWindows() {
   }

   public void setEnabled(boolean enabled) {
   }

   /**
    * The suffix after "tmpls" or "ttmpls" must be a decimal integer, otherwise Integer.valueOf
    * throws. "xtmpls" reuses the index of an existing "Extra Templates" set, or appends at the
    * current count; any other key also appends.
    */
   private static int getTemplateSetIndex(String key) {
      if (key.startsWith("tmpls")) {
         return Integer.valueOf(key.substring("tmpls".length()));
      }
      else if (key.startsWith("ttmpls")) {
         return Integer.valueOf(key.substring("ttmpls".length()));
      }
      else if (key.equals("xtmpls")) {
         TemplateSetLocation templateSetLoc = 
            TemplateLibrary.getInstance().getTemplateSetLocation("Extra Templates");
         return templateSetLoc == null ? TemplateLibrary.getInstance().getTemplateSetCount() : templateSetLoc.getIndex();
      }

      return TemplateLibrary.getInstance().getTemplateSetCount();
   }

   /**
    * Refills the toolbar from the current properties. Root sets are added when their ".toolbar"
    * flag is true; a nested set is added when its root has an "extratoolbar" entry for it, and is
    * then looked up by the stored location.
    */
   private class ToolBarActionValidator implements Runnable {
      public ToolBarActionValidator() {
      }

      public void run() {
         synchronized (TemplateLibrary.getInstance()) {
            // The key set is a snapshot taken once for the whole walk, while values are still read
            // live from templateProperties.
            validateToolbarActions(TemplateLibrary.getInstance().getTemplateSets(), stringPropertyNames(templateProperties));
         }
      }

      private void validateToolbarActions(ArrayList<TemplateSet> templateSets, Set<String> propertyKeys) {
         for (TemplateSet templSet : templateSets) {
            // The location's set is the root of the tree that contains templSet, so equal names
            // mean templSet is itself a root.
            TemplateSet root = TemplateLibrary.getInstance().getTemplateSetLocation(templSet).getTemplateSet();
            if (root.getName().equals(templSet.getName())) {
               String key = templSet.getName() + ".toolbar";
               if (propertyKeys != null && propertyKeys.contains(key)
                     && Boolean.parseBoolean(templateProperties.getProperty(key))) {
                  addTemplatesToToolBar(templSet);
               }
            }
            else {
               String myKey = root.getName() + ".extratoolbar."
                     + templSet.getName();
               if (propertyKeys != null && propertyKeys.contains(myKey)) {
                  TemplateSet templateSet = root.getTemplateSet(templateProperties.getProperty(myKey));
                  addTemplatesToToolBar(templateSet);
               }
            }
            // Recurses into the child sets so that nested sets at any depth are checked.
            validateToolbarActions(templSet.getTemplateSets(), propertyKeys);
         }
      }

      /**
       * Adds at most the maximum template count from the set.
       */
      private void addTemplatesToToolBar(TemplateSet templSet) {
         ArrayList<Template> templates = templSet.getTemplates(templatePresentationModel.getMaxTemplateCount());
         templatePresentationModel.addToolbarTemplates(templates);
      }
   }

   /**
    * Does nothing unless checkExistingTemplateSets returns 0. The new set gets index -1 before
    * sorting and is stored with its toolbar flag off, then saved.
    */
   public void addTemplateSet(String name, String location) {
      if (checkExistingTemplateSets(name, location) != 0)
         return;
      TemplateLibrary.getInstance().addCustomTemplateSet(name, location, -1);
      TemplateLibrary.getInstance().sortTemplateSets();
      templateProperties.put(name + ".name", name);
      templateProperties.put(name + ".location", location);
      templateProperties.put(name + ".toolbar", "false");
      templateProperties.put(name + ".index", "-1");
      saveTemplateSettings();
   }

   /**
    * Compares the normalised location with every set by string prefix. If an existing set lies
    * under the new location, the user is asked; agreeing returns 0, equal to
    * JOptionPane.YES_OPTION, so that set is removed and adding goes on. If the new location lies
    * under an existing set, a warning is shown and -1 is returned. Otherwise 0.
    */
   private int checkExistingTemplateSets(String name, String location) {
      location = TemplateSetLocation.getValidPath(location);
      for (TemplateSet set : TemplateLibrary.getInstance().getTemplateSets()) {
         if (set.getLocation().startsWith(location)) {
            int result = confirmReplaceTemplateSet(set, location);
            if (result == JOptionPane.YES_OPTION)
               removeTemplateSet(set);
            return result;
         }
         else if (location.startsWith(set.getLocation())) {
            // we'd like to add a subfolder of an already existing template set
            notifyTemplateSetAlreadyExists(set);
            return -1;
         }
      }
      return 0;
   }

   /**
    * Maps the dialog answer to 0 for yes and -1 for anything else, including closing the dialog.
    */
   private int confirmReplaceTemplateSet(TemplateSet set, String location) {
      return JOptionPane.showConfirmDialog(templateLibraryManager,
            "The Library already contains a template set that resides under the selected location.\n"
            + "You need to remove it before you can add the new template set.\n\n"
            + "Do you wish to replace the template set located at '" + set.getLocation()
            + "' " + "with the new template set located at '" + location + "'?",
            "Confirm replace template set",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ? 0 : -1;
   }

   private void notifyTemplateSetAlreadyExists(TemplateSet set) {
      JOptionPane.showMessageDialog(templateLibraryManager,
            "A template set named '" + set.getName() + "' containing the selected path already exists in the Library.",
            "Cannot add template set",
            JOptionPane.WARNING_MESSAGE);
   }

   /**
    * Synchronized on this handler, not on the library lock the validator uses. Removes the set's
    * four basic keys from the table's own entries and saves.
    */
   public synchronized void removeTemplateSet(TemplateSet set) {
      TemplateLibrary.getInstance().removeTemplateSet(set);
      templateProperties.remove(set.getName() + ".name");
      templateProperties.remove(set.getName() + ".location");
      templateProperties.remove(set.getName() + ".toolbar");
      templateProperties.remove(set.getName() + ".index");
      saveTemplateSettings();
   }

}
