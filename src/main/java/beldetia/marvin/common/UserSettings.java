/*
 * Keeps user preferences as strings in one Properties table, with typed fields beside it that act
 * as defaults and caches. Most getters first read their key from the table and, if it is present,
 * parse it into the field, so the table's value wins over the field. Most setters update the field
 * and the table together, and many of them then fire a PropertyChangeEvent to listeners and
 * owners. tryToLoad fills the table from the dotfile and records the file's timestamp, and save
 * writes a copy without the transient keys and records the timestamp again. checkBeforeSave
 * compares the current timestamp with that recorded one to find out whether someone else wrote the
 * file in between. A resource bundle, read once in the static block, gives the key order and the
 * key descriptions.
 */
package beldetia.marvin.common;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class contains the user-defined properties for the application.
 */
public class UserSettings implements Serializable, DispOptConsts {

   private static final long serialVersionUID = 845433654876173303L;
   /**
    * Also the starting values for the arrow tail length and width, so head and tail begin equal
    * until one of them is set or loaded.
    */
   public static final double DEFAULT_SKETCH_ARROW_HEAD_LENGTH = 0.8;
   public static final double DEFAULT_SKETCH_ARROW_HEAD_WIDTH = 0.5;

   /**
    * Appended to "tmpls" by getMyTemplatesKey, which gives the table key "tmpls128".
    */
   public static final int MYTEMPLATES_GROUP_INDEX = 128;
   /**
    * Property key of the clean H option.
    */
   public static final String CLEAN_H_OPTION = "cleanHOption";

   /**
    * setViewRecentFileListSize clamps a requested size into this range, so 0 becomes 1 and 15
    * becomes 10. The default 4 applies only when neither the field nor the table holds a size.
    */
   public static final int MAX_VIEW_RECENT_FILE_LIST_SIZE = 10;
   public static final int MIN_VIEW_RECENT_FILE_LIST_SIZE = 1;
   public static final int DEFAULT_VIEW_RECENT_FILE_LIST_SIZE = 4;

   /**
    * Same bounds and default for the sketch list. setSketchRecentFileListSize clamps, and
    * getSketchRecentFileListSize falls back to 4.
    */
   public static final int MAX_SKETCH_RECENT_FILE_LIST_SIZE = 10;
   public static final int MIN_SKETCH_RECENT_FILE_LIST_SIZE = 1;
   public static final int DEFAULT_SKETCH_RECENT_FILE_LIST_SIZE = 4;

   /**
    * These public defaults match the starting values of the fields; lonePairAutoCalc starts from
    * DEFAULT_LONE_PAIR_AUTOCALC.
    */
   public static final boolean DEFAULT_LONE_PAIR_AUTOCALC = true;
   public static final boolean DEFAULT_BOND_IN_HAND = true; 



   /**
    * Properties in this array are not checked upon checkBeforeSave 
    * though they may have been changed in marvin.properties externally.
    */
   private final String[] WITHOUT_CHECK_OVERWRITEABLE_PROPS = new String[] {"sketchLoadWorkingDir",
		       													    		 "sketchSaveWorkingDir",
		       													    		 "viewLoadWorkingDir",
		       													    		 "viewSaveWorkingDir"};

   /**
    * Bundle named after this class, loaded once with the root locale. It supplies the "order" list
    * read in the static block and the texts returned by getDescription.
    */
   private static ResourceBundle resources;
   /**
    * Maps each key named in the bundle's "order" entry to its position, for addPropertyNameInOrder
    * to sort by. A key missing from that list has no entry here and sorts last.
    */
   private static Hashtable<String,Integer> propertyOrder;

   static {
      // The table is created before the bundle is read. If the bundle is missing, the process
      // exits a few lines below anyway.
      propertyOrder = new Hashtable<String,Integer>();
      try {
         // An empty language and an empty country select the base bundle, whatever the default
         // locale is.
         resources = ResourceBundle.getBundle(UserSettings.class.getName(), new Locale("", ""));
         String list = resources.getString("order");
         // Splits on commas and spaces, so "a, b,c" gives a→0, b→1, c→2. A key that appears again
         // later overwrites its earlier position.
         StringTokenizer st = new StringTokenizer(list, ", ");
         int n = 0;

         while (st.hasMoreTokens()) {
            String key = st.nextToken();

            propertyOrder.put(key, new Integer(n));
            n++;
         }
      } catch (MissingResourceException e) {
         // Without the bundle there is no ordering and no descriptions, so the JVM stops with
         // status 1 during class initialisation.
         System.err.println("UserSettings.properties not found");
         System.exit(1);
      }
   }

   /**
    * The store of record for all settings. load fills it, save writes a copy of it, and most
    * getters read it first, so a raw put here shows up at their next call.
    */
   private Properties userprops = new Properties();
   /**
    * Sends the events fired by setters. addOwner registers its listener here as well as in owners.
    */
   private PropertyChangeSupport changeListeners = new PropertyChangeSupport(this);
   /**
    * Used only by getOwnerCount. Event delivery goes through changeListeners.
    */
   private Vector<PropertyChangeListener> owners = new Vector<PropertyChangeListener>();
   /**
    * The second entry of COLOR_SCHEMES from DispOptConsts is the starting scheme for both sketch
    * and view. Neither colour-scheme setter fires an event.
    */
   private String sketchColorScheme = COLOR_SCHEMES[1];
   private String viewColorScheme = COLOR_SCHEMES[1];
   /**
    * Starting backgrounds are white for 2D and black for 3D. The sketch 2D value is kept under the
    * table key "molbg", not "sketchMolbg2d".
    */
   private Color sketchMolbg2d = Color.white;
   private Color sketchMolbg3d = Color.black;
   private Color viewMolbg2d = Color.white;
   private Color viewMolbg3d = Color.black;
   private boolean sketchBondDraggedAlong = true;
   private boolean sketchValenceErrorVisible = true;
   /**
    * Kept only in this field. isReactionErrorVisible never reads the table, so a value loaded from
    * the file does not reach it.
    */
   @Deprecated private boolean sketchReactionErrorVisible = true;
   private boolean lonePairAutoCalc = DEFAULT_LONE_PAIR_AUTOCALC;
   /**
    * Implicit-hydrogen mode names. The sketch value uses the table key "implicitH"; the view value
    * uses "viewImplicitH".
    */
   private String sketchImplicitH = "heteroterm";
   private boolean viewValenceErrorVisible = false;
   private String viewImplicitH = "heteroterm";
   /**
    * Read back only from this field. setViewExplicitH writes it to the table as "on" or "off", but
    * getViewExplicitH never reads that entry.
    */
   @Deprecated private boolean viewExplicitH = true;
   /**
    * -1 means not resolved yet. On its first call getViewLayout replaces it with the table value,
    * or with 0 if there is none.
    */
   private int viewLayout = -1;
   /**
    * Starts as the first ANYBOND_STYLES entry. The setters normalise any input to an entry of that
    * array before storing it.
    */
   private String viewAnyBond = ANYBOND_STYLES[0];
   private String sketchAnyBond = ANYBOND_STYLES[0];
   /**
    * Starting carbon-visibility mode. The setters normalise input to a CARBON_VIS_STYLES entry.
    */
   private String viewCarbonVisibility = "inChain";
   private String sketchCarbonVisibility = "inChain";
   /**
    * Stored under "downWedge". Its setter fires an event; the colour and implicit-H setters do
    * not.
    */
   private String downWedge = "mdl";
   /**
    * Rendering-mode names. Each setter passes its value to MolPainterCommon.getRenderingFlagsOf
    * before storing it.
    */
   private String sketchRendering2d = "wireframe";
   private String sketchRendering3d = "wireframe";
   private String viewRendering2d = "wireframe";
   private String viewRendering3d = "ballstick";
   /**
    * Navigation-mode names. Their setters accept any non-null string without a check.
    */
   private String viewNavmode2d = "rotZ";
   private String viewNavmode3d = "rot3d";
   /**
    * Empty by default. setClean2dOpts ignores null, so these options can be emptied only by
    * passing "".
    */
   private String clean2dOpts = "";
   private boolean cleanHOption = false;
   /**
    * Default 3D clean options. setClean3dOpts rewrites the codes "O0" and "OD" as "S{fast}" and
    * "S{fine}" before comparing and storing.
    */
   private String clean3dOpts = "S{fine}";
   /**
    * Stays "" until it is set or loaded. setCopyAsFormat turns null into "mrv", so after any set
    * call the value is never empty-from-null.
    */
   private String copyAsFormat = "";
   /**
    * Stored under "defaultSaveFormat". Its setter also maps null to "mrv".
    */
   private String defaultSaveFormat = "mrv";
   private boolean transformationEnabled = true;
   /**
    * Integer levels stored under the keys "aromatizeMethod" and "atomMappingMethod". Their getters
    * parse the table text with Integer.valueOf.
    */
   private int aromatizeLevel = 1;
   private int atomMappingLevel = 27;
   /**
    * Only the font family is written to the table. getAtomFont rebuilds a plain 12-point font from
    * it, so the style and size of a font passed to the setter do not survive a reload.
    */
   private Font atomFont = MolPainterCommon.DEFAULT_BASE_FONT;
   /**
    * Drawing dimensions, stored as decimal strings made with String.valueOf. atomSize uses the
    * lowercase key "atomsize".
    */
   private double atomSize = 0.4;
   private double bondSpacing = 0.18;
   private double wireThickness = 0.064;
   private double stickThickness = 0.1;
   private double ballRadius = 0.5;
   private boolean ezVisible = false;
   private String chiralitySupport = "off";
   private String absLabelVis = "off";
   
   /**
    * Arrow geometry for the sketcher. Each value has its own key and fires its own event when it
    * changes.
    */
   private double sketchArrowHeadLength = DEFAULT_SKETCH_ARROW_HEAD_LENGTH;
   private double sketchArrowHeadWidth = DEFAULT_SKETCH_ARROW_HEAD_WIDTH;
   private double sketchArrowTailLength = DEFAULT_SKETCH_ARROW_HEAD_LENGTH;
   private double sketchArrowTailWidth = DEFAULT_SKETCH_ARROW_HEAD_WIDTH;
   
   /**
    * Built again from the table and the dotfile on every read. It stays null until the first init
    * call.
    */
   private List<String> viewRecentFileList = null;
   /**
    * -1 means no size has been set through the setter in this instance. The getter then falls back
    * to the table and then to the default.
    */
   private int viewRecentFileListSize = -1;
   /**
    * Same scheme as the view list, but with the "sketchRecentFileList" and
    * "sketchRecentFileListSize" keys.
    */
   private List<String> sketchRecentFileList = null;
   private int sketchRecentFileListSize = -1;
   /**
    * Cached directory paths. When a cache is null, the getter falls back to the table or to a
    * system directory, depending on the load/save location mode.
    */
   private String viewLoadWorkingDir = null;
   private String viewSaveWorkingDir = null;
   private String sketchLoadWorkingDir = null;
   private String sketchSaveWorkingDir = null; 
   
   /**
    * Normally "saveLastLocation", "saveStartupLocation" or "saveCustomLocation". It stays null
    * until getLoadSaveLocation reads a table entry or setLoadSaveLocation sets it.
    */
   private String loadSaveLocation = null;
   /**
    * Has a meaning only in custom-location mode. Outside that mode both its getter and its setter
    * ignore it.
    */
   private String loadWorkingDir = null;
   
   /**
    * Once this is true, getSaveLoadZoomFactorToMRV stops reading the table.
    */
   private boolean saveLoadZoomFactorToMRV = false;
   private boolean autoCheckStructure = false;


   /**
    * These keys are removed from every table that tryToLoad fills and from the copy that save
    * writes. They therefore never go to or come back from the dotfile.
    */
   private static String[] transientProperties = {
      "customizationEnabled",
      "menuconfig",
      "shortcuts",
      "lazyMenus",
      "imageScale",
      "setColorScheme",
      "noAntialias",
      "atomMappingVisible",
      "atomNumbersVisible",
      "lonePairsVisible",
      "noAtomSymbols3D",
      "dimension",
      "isSketcher",
      "maxScale"
   };

   /**
    * Dotfile timestamp as of the last load into userprops or the last save, and 0 before either.
    * checkBeforeSave compares it with the file's current timestamp.
    */
   private long lastModified = 0;


   /**
    * Add an owner for this UserSettings instance.
    * Technically, this is just an observer-ish interface:
    * the owner is also registered as a property change listener.
    */ 
   public synchronized void addOwner(PropertyChangeListener l) {
      // Both registrations matter: owners feeds getOwnerCount, and changeListeners delivers
      // events. Adding the same listener twice counts it twice, and PropertyChangeSupport then
      // notifies it twice.
      owners.addElement(l);
      changeListeners.addPropertyChangeListener(l);
   }

   /**
    * Remove an owner for this UserSettings instance.
    */ 
   public synchronized void removeOwner(PropertyChangeListener l) {
      // Vector.removeElement removes only the first match, so a listener added twice needs two
      // calls.
      owners.removeElement(l);
      changeListeners.removePropertyChangeListener(l);
   }

   /**
    * Number of owners for this UserSettings instance.
    */
   public int getOwnerCount() {
      return owners.size();
   }

   /**
    * Raw write that leaves the typed field alone and fires no event. Getters that read the table
    * first pick the value up at their next call. Getters that return a non-null cache first, such
    * as the size, layout and directory getters, do not.
    */
   public synchronized void put(String key, String value) {
      userprops.setProperty(key, value);
   }

   /**
    * Returns the raw stored string, or null if the key has never been set or loaded.
    */
   public synchronized String get(String key) {
      return userprops.getProperty(key);
   }

   /**
    * Copies every entry into props and overwrites entries that already exist there under the same
    * key.
    */
   public synchronized void addTo(Properties props) {
      for (Enumeration keys = userprops.propertyNames();keys.hasMoreElements();) {
         String key = (String)keys.nextElement();

         props.put(key, userprops.getProperty(key));
      }
   }

   /**
    * Lowercases each key and copies it only if props has no entry with that lowercase key yet, so
    * entries already in props win. For example, "viewAnyBond" goes in as "viewanybond" unless
    * "viewanybond" is already present.
    */
   public synchronized void addWithLCKeysTo(Properties props) {
      for (Enumeration keys = userprops.propertyNames();keys.hasMoreElements();) {
         String key = (String)keys.nextElement();

	 if (!props.containsKey(key.toLowerCase()))
            props.put(key.toLowerCase(), userprops.getProperty(key));
      }
   }

   /**
    * Returns the live Hashtable enumeration of the table's keys, not a copy.
    */
   public Enumeration<Object> keys() {
      return userprops.keys();
   }

   /**
    * Tries and loads user settings from a file.
    */
   public boolean tryToLoad(Properties props) {
      // Returns true only if the file was opened and parsed. An IOException or a SecurityException
      // gives false.
      try {
         // The timestamp is recorded before loading into userprops. checkBeforeSave compares against
         // it to detect writes by other instances.
         if (props == userprops)
            lastModified = DotfileUtil.lastModified("marvin.properties");
         // Entries merge into props: keys in the file overwrite, and keys absent from the file
         // keep their current values.
         InputStream in = DotfileUtil.open("marvin.properties");
         try {
            props.load(in);
         } finally {
            // Closing in finally releases the stream even when load throws. The exception then
            // reaches the catch below and gives false.
            in.close();
         }
	 // Stripping happens after parsing, so transient keys are dropped even when the file contains
	 // them.
	 removeTransientProperties(props);
         return true;
      } catch (IOException e) {
         return false;
      } catch (SecurityException e) {
         return false;
      }
   }

   
   /**
    * Loading into userprops is the only path that also refreshes lastModified.
    */
   public boolean tryToLoad() {
      return tryToLoad(userprops);
   }


   /**
    * Tries and loads the user templates setting from a file.
    */
   public boolean tryToLoadTemplates() {
      // Reads into a scratch table so that only the templates entry is taken over and the other
      // settings in userprops stay as they are. If the file lacks the key, "*My Templates*" is
      // stored instead.
      Properties props = new Properties();
      
      if (tryToLoad(props)) {
         userprops.setProperty(getMyTemplatesKey(), getMyTemplatesValue(props));
         return true;
      } else
         return false;
   }
   
   public static String getMyTemplatesKey()
   {
      // Always gives "tmpls128", because MYTEMPLATES_GROUP_INDEX is a constant.
      return "tmpls" + MYTEMPLATES_GROUP_INDEX;
   }

   public static String getMyTemplatesValue(Properties props)
   {
      // A missing entry falls back to the default label. A present but empty string is returned as
      // it is.
      String myTemplatesValue = props.getProperty(getMyTemplatesKey());
      
      if (null == myTemplatesValue)
         myTemplatesValue = getDefaultMyTemplatesValue();
      
      return myTemplatesValue;
   }
   
   public String getMyTemplatesValue()
   {
      // Reads the live table. A templates entry that tryToLoadTemplates wrote earlier is returned
      // from here.
      return getMyTemplatesValue(userprops);
   }
   
   public static String getDefaultMyTemplatesValue()
   {
      return "*My Templates*";
   }


   /**
    * Saves the current settings to a file.
    *
    * @param comment first line of the file
    * @param reportErrors ignored 
    * @deprecated
    */
   @Deprecated
   public void save(String comment, boolean reportErrors) throws IOException{
      save(comment);
   }

   
   /**
    * Saves the current settings to a file.
    *
    * @param comment first line of the file
    */
   public void save(String comment) throws IOException{
      Properties savedProperties;
      
      // Works on a clone, so removing transient keys does not change the live table.
      savedProperties = (Properties)userprops.clone();
      removeTransientProperties(savedProperties);
      // An IOException from create or store reaches the caller after the stream has been closed,
      // and lastModified is then left unchanged.
      OutputStream out = DotfileUtil.create("marvin.properties");
      try {
         // The comment argument is written as the header of the file, above the sorted-free
         // key/value lines Properties.store produces.
         savedProperties.store(out, comment);
      } finally {
         out.close();
      }
      // Recording the timestamp right after writing marks this save as known, so a later
      // checkBeforeSave does not treat it as an outside change.
      lastModified = DotfileUtil.lastModified("marvin.properties");
   }


   /**
    * Plain listener registration. Unlike addOwner, it does not change getOwnerCount.
    */
   public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
      changeListeners.addPropertyChangeListener(l);
   }


   public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
      changeListeners.removePropertyChangeListener(l);
   }


   public void setAutoCheckStructure(boolean auto)
   {
      // The comparison goes through the getter, which first syncs the field from the table. So if
      // a raw put has already stored the same value, nothing is written and no event fires.
      if (isAutoCheckStructure() != auto) {
         userprops.setProperty("autoCheckStructure", Boolean.toString(auto));
         // The old value is taken from the field after the getter has synced it, so listeners get
         // the value that was actually in effect.
         boolean old = autoCheckStructure;
         autoCheckStructure = auto;
         changeListeners.firePropertyChange("autoCheckStructure",
                                            Boolean.valueOf(old),
                                            Boolean.valueOf(auto));
      }
   }

   public boolean isAutoCheckStructure()
   {
      String prop;
      
      // Boolean.valueOf returns true only for "true" in any letter case, so text such as "yes" or
      // "on" reads as false.
      if ((prop = userprops.getProperty("autoCheckStructure")) != null) {
         autoCheckStructure = Boolean.valueOf(prop).booleanValue();
      }
      return autoCheckStructure; 
   }


   /**
    * The table value, if present, replaces the cached field each time, so this returns whatever
    * was last loaded or put.
    */
   public String getViewColorScheme() {
      if (userprops.getProperty("viewColorScheme")!=null) {
         viewColorScheme = userprops.getProperty("viewColorScheme");
      }
      return viewColorScheme;
   }


   /**
    * Fires no event, so listeners see the change only when they read the value again. The
    * comparison is against the field, which can lag behind the table after a raw put.
    */
   public synchronized void setViewColorScheme(String schemeName) {
      String old = viewColorScheme;
      if (old == null || !old.equals(schemeName)) {
         viewColorScheme = schemeName;
         userprops.setProperty("viewColorScheme", schemeName);
      }
   }


   /**
    * Same as the view scheme, but with the "sketchColorScheme" key.
    */
   public String getSketchColorScheme() {
      if (userprops.getProperty("sketchColorScheme")!=null) {
         sketchColorScheme = userprops.getProperty("sketchColorScheme");
      }
      return sketchColorScheme;
   }


   /**
    * Stores the new name and fires no event. The equality check on the old value skips writes that
    * change nothing.
    */
   public synchronized void setSketchColorScheme(String schemeName) {
      String old = sketchColorScheme;
      if (old == null || !old.equals(schemeName)) {
         sketchColorScheme = schemeName;
         userprops.setProperty("sketchColorScheme", schemeName);
      }
   }


   /**
    * Reads the key "molbg", not "sketchMolbg2d". ColorParser.parseColor turns the stored text into
    * a Color on each call.
    */
   public Color getSketchMolbg2d() {
      if (userprops.getProperty("molbg")!=null) {
         sketchMolbg2d = ColorParser.parseColor(userprops.getProperty("molbg"));
      }
      return sketchMolbg2d;
   }


   /**
    * Stores the text made by ColorParser.toString under "molbg" and fires no event.
    * getAllProperties writes that same colour under both "molbg" and "sketchMolbg2d".
    */
   public synchronized void setSketchMolbg2d(Color c) {
      Color old = sketchMolbg2d;
      if (old == null || !old.equals(c)) {
         sketchMolbg2d = c;
         userprops.setProperty("molbg", ColorParser.toString(c));
      }
   }


   /**
    * 3D sketch background. It is parsed again from "sketchMolbg3d" on every call while that key
    * exists.
    */
   public Color getSketchMolbg3d() {
      if (userprops.getProperty("sketchMolbg3d")!=null) {
         sketchMolbg3d = ColorParser.parseColor(userprops.getProperty("sketchMolbg3d"));
      }
      return sketchMolbg3d;
   }


   public synchronized void setSketchMolbg3d(Color c) {
      Color old = sketchMolbg3d;
      if (old == null || !old.equals(c)) {
         sketchMolbg3d = c;
         userprops.setProperty("sketchMolbg3d", ColorParser.toString(c));
      }
   }


   /**
    * 2D viewer background, under its own "viewMolbg2d" key. Same parse-on-read pattern as the
    * others.
    */
   public Color getViewMolbg2d() {
      if (userprops.getProperty("viewMolbg2d")!=null) {
         viewMolbg2d = ColorParser.parseColor(userprops.getProperty("viewMolbg2d"));
      }
      return viewMolbg2d;
   }


   /**
    * Stores the colour as text and fires no event. An equal colour is skipped.
    */
   public synchronized void setViewMolbg2d(Color c) {
      Color old = viewMolbg2d;
      if (old == null || !old.equals(c)) {
         viewMolbg2d = c;
         userprops.setProperty("viewMolbg2d", ColorParser.toString(c));
      }
   }


   /**
    * 3D viewer background, read from "viewMolbg3d", with black as the starting value.
    */
   public Color getViewMolbg3d() {
      if (userprops.getProperty("viewMolbg3d")!=null) {
         viewMolbg3d = ColorParser.parseColor(userprops.getProperty("viewMolbg3d"));
      }
      return viewMolbg3d;
   }


   public synchronized void setViewMolbg3d(Color c) {
      Color old = viewMolbg3d;
      if (old == null || !old.equals(c)) {
         viewMolbg3d = c;
         userprops.setProperty("viewMolbg3d", ColorParser.toString(c));
      }
   }


   /**
    * Reads the key "implicitH", which the sketch setter also writes.
    */
   public String getSketchImplicitH() {
      if (userprops.getProperty("implicitH")!=null) {
         sketchImplicitH = userprops.getProperty("implicitH");
      }
      return sketchImplicitH;
   }


   public synchronized void setSketchImplicitH(String value) {
      // The return value is thrown away; the call is made only for the check it performs. It runs
      // before any state changes, so if it throws, nothing is stored.
      MolPainterCommon.getImplicitHFlagsOf(value); // sanity check
      String old = sketchImplicitH;
      if (old == null || !old.equals(value)) {
         sketchImplicitH = value;
         userprops.setProperty("implicitH", value);
      }
   }


   /**
    * Viewer implicit-H mode, read from "viewImplicitH".
    */
   public String getViewImplicitH() {
      if (userprops.getProperty("viewImplicitH")!=null) {
         viewImplicitH = userprops.getProperty("viewImplicitH");
      }
      return viewImplicitH;
   }


   public synchronized void setViewImplicitH(String value) {
      // The same pre-store check as in the sketch setter. The field and the table change only
      // after it returns.
      MolPainterCommon.getImplicitHFlagsOf(value); // sanity check
      String old = viewImplicitH;
      if (old == null || !old.equals(value)) {
         viewImplicitH = value;
         userprops.setProperty("viewImplicitH", value);
      }
   }


   /**
    * Returns only the field. A "viewExplicitH" entry loaded from the file is never parsed back
    * into it.
    */
   public boolean getViewExplicitH() {
      return viewExplicitH;
   }


   /**
    * Writes "on" or "off", the same encoding getAllProperties uses for this flag. No event is
    * fired.
    */
   public synchronized void setViewExplicitH(boolean b) {
      if (viewExplicitH != b) {
         viewExplicitH = b;
         userprops.setProperty("viewExplicitH", b ? "on" : "off");
      }
   }


   /**
    * Returns the stored style text. Once a setter has run, this is a canonical ANYBOND_STYLES
    * entry.
    */
   public String getViewAnyBond() {
      if (userprops.getProperty("viewAnyBond")!=null) {
         viewAnyBond = userprops.getProperty("viewAnyBond");
      }
      return viewAnyBond;
   }


   /**
    * Normalises the input: the flags from getAnyBondFlagsOf, shifted right by ANYBOND_OFFSET,
    * index into ANYBOND_STYLES, and that entry is stored in place of the input. The check compares
    * the raw input, so an input spelled differently from the stored entry still goes through and
    * is replaced by the entry. No event is fired.
    */
   public synchronized void setViewAnyBond(String value) {
      if (!viewAnyBond.equals(value)) {
         int index = MolPainterCommon.getAnyBondFlagsOf(value) >> ANYBOND_OFFSET;
         String option = ANYBOND_STYLES[index];

         viewAnyBond = option;
         userprops.setProperty("viewAnyBond", option);
      }
   }


   /**
    * Sketch counterpart of getViewAnyBond, read from "sketchAnyBond".
    */
   public String getSketchAnyBond() {
      if (userprops.getProperty("sketchAnyBond")!=null) {
         sketchAnyBond = userprops.getProperty("sketchAnyBond");
      }
      return sketchAnyBond;
   }


   /**
    * Same normalisation through ANYBOND_STYLES as the view setter, and no event.
    */
   public synchronized void setSketchAnyBond(String value) {
      if (!sketchAnyBond.equals(value)) {
         int index = MolPainterCommon.getAnyBondFlagsOf(value) >> ANYBOND_OFFSET;
         String option = ANYBOND_STYLES[index];

         sketchAnyBond = option;
         userprops.setProperty("sketchAnyBond", option);
      }
   }


   /**
    * Reads "downWedge" from the table, with "mdl" as the starting value.
    */
   public String getDownWedge() {
      if (userprops.getProperty("downWedge")!=null) {
         downWedge = userprops.getProperty("downWedge");
      }
      return downWedge;
   }


   /**
    * value.equals is called on the argument, so null throws NullPointerException before anything
    * changes. A real change fires a "downWedge" event.
    */
   public synchronized void setDownWedge(String value) {
      String old = downWedge;
      if (!value.equals(old)) {
         downWedge = value;
         userprops.setProperty("downWedge", value);
         changeListeners.firePropertyChange("downWedge", old, value);
      }
   }


   /**
    * Sketch-only flag stored under "bondDraggedAlong". It starts true.
    */
   public boolean isBondDraggedAlong() {
      if (userprops.getProperty("bondDraggedAlong")!=null) {
         sketchBondDraggedAlong =
                 Boolean.valueOf(userprops.getProperty("bondDraggedAlong")).booleanValue();
      }
      return sketchBondDraggedAlong;
   }


   /**
    * Fires "bondDraggedAlong" with boxed old and new values, but only after both the field and the
    * table hold the new value.
    */
   public synchronized void setBondDraggedAlong(boolean b) {
      boolean old = sketchBondDraggedAlong;
      if (old != b) {
         sketchBondDraggedAlong = b;
         userprops.setProperty("bondDraggedAlong", String.valueOf(b));
         changeListeners.firePropertyChange("bondDraggedAlong",
                                            Boolean.valueOf(old),
                                            Boolean.valueOf(b)
                                            );
      }
   }


   /**
    * @deprecated
    */
   @Deprecated
   public static String getDefaultCopyAsFormat()
   {
      throw new UnsupportedOperationException("UserSettings.getDefaultCopyAsFormat is not supported.");
   }

   /**
    * @deprecated
    */
   @Deprecated
   public static List<String> getSupportedCopyAsFormats()
   {
      throw new UnsupportedOperationException("UserSettings.getSupportedCopyAsFormats is not supported.");
   }


   /**
    * Stays "" until a set or a load supplies a format. getAllProperties stores this getter's
    * result.
    */
   public String getCopyAsFormat()
   {
      if (userprops.getProperty("copyAsFormat") != null) {
         copyAsFormat = userprops.getProperty("copyAsFormat");
      }

      return copyAsFormat;
   }


   public void setCopyAsFormat(String copyAsFormat) {
      /**
       * If the given format is null, use mrv.
       */
      String newCopyAsFormat = (copyAsFormat == null) ? "mrv" : copyAsFormat;
      // Compares against the field, not the getter, so a table value that getCopyAsFormat has not
      // yet read is not taken into account.
      String old = this.copyAsFormat;

      if (!newCopyAsFormat.equals(old)) {
         this.copyAsFormat = newCopyAsFormat;
         userprops.setProperty("copyAsFormat", newCopyAsFormat);
         // Listeners get the previous field value, which may be "" if no format was ever set or
         // read.
         changeListeners.firePropertyChange("copyAsFormat", old, newCopyAsFormat);
      }
   }


   /**
    * @deprecated
    */
   @Deprecated
   public boolean setCopyOpts(String o) {
      throw new UnsupportedOperationException("UserSettings.setCopyOpts is unsupported.");
   }


   /**
    * @deprecated
    */
   @Deprecated
   public String getCopyOpts() {
      throw new UnsupportedOperationException("UserSettings.getCopyOpts is unsupported.");
   }


   /**
    * @deprecated
    */
   @Deprecated
   public static String getDefaultCopyOpts() {
      throw new UnsupportedOperationException("Usersettings.getDefaultCopyOpts is not supported.");
   }


   /**
    * @deprecated
    */
   @Deprecated
   public static boolean isSupportedCopyOpt(String format) {
      throw new UnsupportedOperationException("Usersettings.isSupportedCopyOpt is not supported.");
   }
   
   
   /**
    * Starting value "mrv". A table entry replaces it on each call.
    */
   public String getDefaultSaveFormat() {
      if (userprops.getProperty("defaultSaveFormat")!=null) {
         defaultSaveFormat = userprops.getProperty("defaultSaveFormat");
      }

      return defaultSaveFormat;
   }


   /**
    * Null falls back to "mrv", the same fallback setCopyAsFormat uses. A real change fires
    * "defaultSaveFormat".
    */
   public void setDefaultSaveFormat(String format) {
      if (format == null) {
         format = "mrv";
      }

      String old = this.defaultSaveFormat;
      if (!format.equals(old)) {
         defaultSaveFormat = format;
         userprops.setProperty("defaultSaveFormat", format);
         changeListeners.firePropertyChange("defaultSaveFormat", old, format);
      }
   }


   /**
    * Viewer valence-error flag under "valenceErrorVisibleInView". It starts false, while the
    * sketch flag starts true.
    */
   public boolean isValenceErrorVisibleInView() {
      if (userprops.getProperty("valenceErrorVisibleInView")!=null) {
         viewValenceErrorVisible =
                 Boolean.valueOf(userprops.getProperty("valenceErrorVisibleInView")).booleanValue();
      }
      return viewValenceErrorVisible;
   }


   /**
    * Fires "valenceErrorVisibleInView" only when the boolean actually flips.
    */
   public synchronized void setValenceErrorVisibleInView(boolean b) {
      boolean old = viewValenceErrorVisible;
      if (old != b) {
         viewValenceErrorVisible = b;
         userprops.setProperty("valenceErrorVisibleInView", String.valueOf(b));
         changeListeners.firePropertyChange("valenceErrorVisibleInView",
                                            Boolean.valueOf(old),
                                            Boolean.valueOf(b)
                                            );
      }
   }


   /**
    * Sketch valence-error flag under "valenceErrorVisible". The same Boolean.valueOf parsing
    * applies.
    */
   public boolean isValenceErrorVisible() {
      if (userprops.getProperty("valenceErrorVisible")!=null) {
         sketchValenceErrorVisible =
                 Boolean.valueOf(userprops.getProperty("valenceErrorVisible")).booleanValue();
      }
      return sketchValenceErrorVisible;
   }


   /**
    * Writes "true" or "false" and fires "valenceErrorVisible" when the flag flips.
    */
   public synchronized void setValenceErrorVisible(boolean b) {
      boolean old = sketchValenceErrorVisible;
      if (old != b) {
         sketchValenceErrorVisible = b;
         userprops.setProperty("valenceErrorVisible", String.valueOf(b));
         changeListeners.firePropertyChange("valenceErrorVisible",
                                            Boolean.valueOf(old),
                                            Boolean.valueOf(b)
                                            );
      }
   }


   /**
    * Stored under the capitalised key "EZVisible". The setter and getAllProperties use the same
    * key.
    */
   public boolean isEZVisible() {
      if (userprops.getProperty("EZVisible")!=null) {
         ezVisible =
                 Boolean.valueOf(userprops.getProperty("EZVisible")).booleanValue();
      }
      return ezVisible;
   }


   /**
    * Fires "EZVisible" with boxed values when the flag flips.
    */
   public synchronized void setEZVisible(boolean b) {
      boolean old = ezVisible;
      if (old != b) {
         ezVisible = b;
         userprops.setProperty("EZVisible", String.valueOf(b));
         changeListeners.firePropertyChange("EZVisible", Boolean.valueOf(old), Boolean.valueOf(b));
      }
   }


   /**
    * Reads "chiralitySupport", with "off" as the starting value.
    */
   public String getChiralitySupport() {
      if (userprops.getProperty("chiralitySupport")!=null) {
         chiralitySupport = userprops.getProperty("chiralitySupport");
      }
      return chiralitySupport;
   }

   public void setChiralitySupport(String method) {
      String old = chiralitySupport;
      // The != test compares string references. An equal but separate string therefore still
      // updates the field and the table, while PropertyChangeSupport suppresses the event because
      // old and new are equal.
      if (old != method) {
         chiralitySupport = method;
         userprops.setProperty("chiralitySupport", method);
         changeListeners.firePropertyChange("chiralitySupport", old, method);
      }
   }

   
   /**
    * Reads "absLabelVisible", with "off" as the starting value.
    */
   public String getAbsoluteLabelVisible() {
      if (userprops.getProperty("absLabelVisible")!=null) {
         absLabelVis = userprops.getProperty("absLabelVisible");
      }
      return absLabelVis;
   }


   public void setAbsoluteLabelVisible(String type) {
      String old = absLabelVis;
      if (old != type) {
         absLabelVis = type;
         // String.valueOf stores the text "null" for a null type, so a later get returns "null"
         // rather than null.
         userprops.setProperty("absLabelVisible", String.valueOf(type));
         changeListeners.firePropertyChange("absLabelVisible", old, type);
      }
   }


   /**
    * @deprecated
    */
   @Deprecated
   public boolean isReactionErrorVisible() {
      // Deprecated flag read only from the field, never from the table.
      return sketchReactionErrorVisible;
   }

   
   /**
    * @deprecated
    */
   @Deprecated
   public synchronized void setReactionErrorVisible(boolean b) {
      // Writes "reactionErrorVisible" and fires an event. No getter reads that table entry back.
      boolean old = sketchReactionErrorVisible;
      if (old != b) {
         sketchReactionErrorVisible = b;
         userprops.setProperty("reactionErrorVisible", String.valueOf(b));
         changeListeners.firePropertyChange("reactionErrorVisible",
                                            Boolean.valueOf(old),
                                            Boolean.valueOf(b)
                                            );
      }
   }


   /**
    * The table key is "lonePairsAutoCalc", with an s. The setter and the event name use the same
    * spelling.
    */
   public boolean isLonePairAutoCalc() {
      if (userprops.getProperty("lonePairsAutoCalc")!=null) {
         lonePairAutoCalc = Boolean.valueOf(userprops.getProperty("lonePairsAutoCalc")).booleanValue();
      }
      return lonePairAutoCalc;
   }


   /**
    * Fires "lonePairsAutoCalc" when the flag flips. It is not synchronized, unlike several other
    * setters.
    */
   public void setLonePairAutoCalc(boolean b) {
      boolean old = lonePairAutoCalc;
      if (old != b) {
         lonePairAutoCalc = b;
         userprops.setProperty("lonePairsAutoCalc", String.valueOf(b));
         changeListeners.firePropertyChange("lonePairsAutoCalc",
                                            Boolean.valueOf(old),
                                            Boolean.valueOf(b)
                                            );
      }
   }


   /**
    * Sketch 2D rendering mode read from "sketchRendering2d".
    */
   public String getSketchRendering2d() {
      if (userprops.getProperty("sketchRendering2d")!=null) {
         sketchRendering2d = userprops.getProperty("sketchRendering2d");
      }
      return sketchRendering2d;
   }


   public synchronized void setSketchRendering2d(String f) {
      // The flag lookup runs before the comparison, so an input it rejects never reaches the
      // field. A null f also reaches f.equals.
      MolPainterCommon.getRenderingFlagsOf(f); // sanity check
      String old = sketchRendering2d;
      if (!f.equals(old)) {
         sketchRendering2d = f;
         userprops.setProperty("sketchRendering2d", f);
         changeListeners.firePropertyChange("sketchRendering2d", old, f);
      }
   }


   /**
    * Sketch 3D rendering mode, which starts as "wireframe".
    */
   public String getSketchRendering3d() {
      if (userprops.getProperty("sketchRendering3d")!=null) {
         sketchRendering3d = userprops.getProperty("sketchRendering3d");
      }
      return sketchRendering3d;
   }


   /**
    * Same checked, event-firing pattern as the 2D sketch setter.
    */
   public synchronized void setSketchRendering3d(String f) {
      MolPainterCommon.getRenderingFlagsOf(f); // sanity check
      String old = sketchRendering3d;
      if (!f.equals(old)) {
         sketchRendering3d = f;
         userprops.setProperty("sketchRendering3d", f);
         changeListeners.firePropertyChange("sketchRendering3d", old, f);
      }
   }


   /**
    * Viewer 2D rendering mode read from "viewRendering2d".
    */
   public String getViewRendering2d() {
      if (userprops.getProperty("viewRendering2d")!=null) {
         viewRendering2d = userprops.getProperty("viewRendering2d");
      }
      return viewRendering2d;
   }


   /**
    * Checked through getRenderingFlagsOf, then stored, then announced as "viewRendering2d".
    */
   public synchronized void setViewRendering2d(String f) {
      MolPainterCommon.getRenderingFlagsOf(f); // sanity check
      String old = viewRendering2d;
      if (!f.equals(old)) {
         viewRendering2d = f;
         userprops.setProperty("viewRendering2d", f);
         changeListeners.firePropertyChange("viewRendering2d", old, f);
      }
   }


   /**
    * Viewer 3D rendering mode, which starts as "ballstick", unlike the three "wireframe" defaults.
    */
   public String getViewRendering3d() {
      if (userprops.getProperty("viewRendering3d")!=null) {
         viewRendering3d = userprops.getProperty("viewRendering3d");
      }
      return viewRendering3d;
   }


   /**
    * Same checked, event-firing pattern as the other rendering setters.
    */
   public synchronized void setViewRendering3d(String f) {
      MolPainterCommon.getRenderingFlagsOf(f); // sanity check
      String old = viewRendering3d;
      if (!f.equals(old)) {
         viewRendering3d = f;
         userprops.setProperty("viewRendering3d", f);
         changeListeners.firePropertyChange("viewRendering3d", old, f);
      }
   }


   /**
    * 2D navigation mode, which starts as "rotZ".
    */
   public String getViewNavmode2d() {
      if (userprops.getProperty("viewNavmode2d") != null) {
         viewNavmode2d = userprops.getProperty("viewNavmode2d");
      }
      return viewNavmode2d;
   }


   /**
    * Accepts any non-null string. f.equals throws on null.
    */
   public synchronized void setViewNavmode2d(String f) {
      String old = viewNavmode2d;
      if (!f.equals(old)) {
         viewNavmode2d = f;
         userprops.setProperty("viewNavmode2d", f);
         changeListeners.firePropertyChange("viewNavmode2d", old, f);
      }
   }


   /**
    * 3D navigation mode, which starts as "rot3d".
    */
   public String getViewNavmode3d() {
      if (userprops.getProperty("viewNavmode3d") != null) {
         viewNavmode3d = userprops.getProperty("viewNavmode3d");
      }
      return viewNavmode3d;
   }


   /**
    * Same unchecked pattern as setViewNavmode2d.
    */
   public synchronized void setViewNavmode3d(String f) {
      String old = viewNavmode3d;
      if (!f.equals(old)) {
         viewNavmode3d = f;
         userprops.setProperty("viewNavmode3d", f);
         changeListeners.firePropertyChange("viewNavmode3d", old, f);
      }
   }


   /**
    * Returns "" until options are set or loaded.
    */
   public String getClean2dOpts() {
      if (userprops.getProperty("clean2dOpts") != null) {
         clean2dOpts = userprops.getProperty("clean2dOpts");
      }
      return clean2dOpts;
   }


   public synchronized void setClean2dOpts(String f) {
      // Null is ignored, so the options cannot be cleared to null. An empty string is accepted and
      // stored.
      if (f != null && !f.equals(clean2dOpts)) {
         String old = clean2dOpts;
         clean2dOpts = f;
         userprops.setProperty("clean2dOpts", f);
         changeListeners.firePropertyChange("clean2dOpts", old, f);
      }
   }


   /**
    * Returns whether the clean H option is enabled.
    * @return the stored value of the clean H option
    * @see #CLEAN_H_OPTION 
    */
   public boolean isCleanHOptionEnabled() {
      // Parses the table entry under CLEAN_H_OPTION on each call. It starts false.
      if (userprops.getProperty(CLEAN_H_OPTION) != null) {
         cleanHOption = Boolean.valueOf(userprops.getProperty(CLEAN_H_OPTION)).booleanValue();
      }
      return cleanHOption;
   }


   /**
    * Enables or disables the clean H option.
    * @see #CLEAN_H_OPTION
    */
   public void setCleanHOption(boolean value) {
      boolean old = cleanHOption;
      if (value != cleanHOption) {
         cleanHOption = value;
         // put stores the same String value setProperty would. The event uses CLEAN_H_OPTION as
         // its name, with autoboxed booleans.
         userprops.put(CLEAN_H_OPTION, String.valueOf(value));
         changeListeners.firePropertyChange(CLEAN_H_OPTION, old, value);
      }
   }


   /**
    * Returns "S{fine}" until options are set or loaded.
    */
   public String getClean3dOpts() {
      if (userprops.getProperty("clean3dOpts") != null) {
         clean3dOpts = userprops.getProperty("clean3dOpts");
      }
      return clean3dOpts;
   }


   public synchronized void setClean3dOpts(String f) {
      // Rewrites codes before the comparison. So passing "OD" while "S{fine}" is already stored
      // changes nothing and fires no event.
      if (f != null && f.equals("O0")) {
        f = "S{fast}";
      } else if (f != null && f.equals("OD")) {
        f = "S{fine}";
      }
      
      // A null f is ignored, after the two code rewrites have already let null through unchanged.
      if (f != null && !f.equals(clean3dOpts)) {
         String old = clean3dOpts;
         clean3dOpts = f;
         userprops.setProperty("clean3dOpts", f);
         changeListeners.firePropertyChange("clean3dOpts", old, f);
      }
   }


   /**
    * Integer.valueOf throws NumberFormatException if the stored text is not a whole number, such
    * as "x" or "1.5".
    */
   public int getAromatizeMethod() {
      if (userprops.getProperty("aromatizeMethod")!=null) {
         aromatizeLevel = Integer.valueOf(userprops.getProperty("aromatizeMethod")).intValue();
      }
      return aromatizeLevel;
   }



   /**
    * Stores the decimal text of the new level and fires "aromatizeMethod" with boxed integers.
    */
   public void setAromatizeMethod(int method) {
      int old = aromatizeLevel;
      if (old != method) {
         aromatizeLevel = method;
         userprops.setProperty("aromatizeMethod", Integer.toString(aromatizeLevel));
         changeListeners.firePropertyChange("aromatizeMethod",
                                            Integer.valueOf(old),
                                            Integer.valueOf(method)
                                            );
      }
   }


   /**
    * Same parsing as getAromatizeMethod, with 27 as the starting value.
    */
   public int getAtomMappingMethod() {
      if (userprops.getProperty("atomMappingMethod")!=null) {
         atomMappingLevel = Integer.valueOf(userprops.getProperty("atomMappingMethod")).intValue();
      }
      return atomMappingLevel;
   }



   /**
    * The field and userprops are updated and an event fires.
    */
   public void setAtomMappingMethod(int method) {
      // Stores the level as decimal text and fires "atomMappingMethod" when it changes.
      int old = atomMappingLevel;
      if (old != method) {
         atomMappingLevel = method;
         userprops.setProperty("atomMappingMethod", Integer.toString(atomMappingLevel));
         changeListeners.firePropertyChange("atomMappingMethod",
                                            Integer.valueOf(old),
                                            Integer.valueOf(method)
                                            );
      }
   }


   /**
    * Each call with the key present builds a new plain 12-point Font from the stored family name,
    * replacing the cached one.
    */
   public Font getAtomFont() {
      if (userprops.getProperty("atomFont")!=null) {
         atomFont = new Font(userprops.getProperty("atomFont"), Font.PLAIN, 12);
      }
      return atomFont;
   }


   public void setAtomFont(Font f) {
      Font old = atomFont;
      // f.equals is called on the argument, so null throws. Only the family name goes into the
      // table.
      if (!f.equals(old)) {
         atomFont = f;
         userprops.setProperty("atomFont", GraphicsUtil.getFontFamily(f));
         changeListeners.firePropertyChange("atomFont", old, f);
      }
   }


   /**
    * Double.valueOf throws NumberFormatException for text that is not a number.
    */
   public double getAtomSize() {
      if (userprops.getProperty("atomsize")!=null) {
         atomSize = Double.valueOf(userprops.getProperty("atomsize")).doubleValue();
      }
      return atomSize;
   }


   public void setAtomSize(double v) {
      // old is boxed before the field changes, so the event carries the previous size. Doubles are
      // compared with !=, so even a tiny difference counts as a change.
      Double old = new Double(atomSize);
      if (v != atomSize) {
         atomSize = v;
         userprops.setProperty("atomsize", String.valueOf(v));
         changeListeners.firePropertyChange("atomsize", old, new Double(v));
      }
   }


   /**
    * Parsed from "bondSpacing" on each call while that key exists.
    */
   public double getBondSpacing() {
      if (userprops.getProperty("bondSpacing")!=null) {
         bondSpacing = Double.valueOf(userprops.getProperty("bondSpacing")).doubleValue();
      }
      return bondSpacing;
   }


   /**
    * Same boxed-old, exact-compare pattern as setAtomSize.
    */
   public void setBondSpacing(double v) {
      Double old = new Double(bondSpacing);
      if (v != bondSpacing) {
         bondSpacing = v;
         userprops.setProperty("bondSpacing", String.valueOf(v));
         changeListeners.firePropertyChange("bondSpacing", old, new Double(v));
      }
   }


   /**
    * Parsed from "wireThickness" on each call while that key exists.
    */
   public double getWireThickness() {
      if (userprops.getProperty("wireThickness")!=null) {
         wireThickness =
                 Double.valueOf(userprops.getProperty("wireThickness")).doubleValue();
      }
      return wireThickness;
   }


   /**
    * Fires "wireThickness" after storing String.valueOf(v).
    */
   public void setWireThickness(double v) {
      Double old = new Double(wireThickness);
      if (v != wireThickness) {
         wireThickness = v;
         userprops.setProperty("wireThickness", String.valueOf(v));
         changeListeners.firePropertyChange("wireThickness", old, new Double(v));
      }
   }


   /**
    * Parsed from "stickThickness" on each call while that key exists.
    */
   public double getStickThickness() {
      if (userprops.getProperty("stickThickness")!=null) {
         stickThickness =
                 Double.valueOf(userprops.getProperty("stickThickness")).doubleValue();
      }
      return stickThickness;
   }


   /**
    * Fires "stickThickness" after storing the new decimal text.
    */
   public void setStickThickness(double v) {
      Double old = new Double(stickThickness);
      if (v != stickThickness) {
         stickThickness = v;
         userprops.setProperty("stickThickness", String.valueOf(v));
         changeListeners.firePropertyChange("stickThickness", old, new Double(v));
      }
   }


   /**
    * Parsed from "ballRadius", with 0.5 as the starting value.
    */
   public double getBallRadius() {
      if (userprops.getProperty("ballRadius")!=null) {
         ballRadius =
                 Double.valueOf(userprops.getProperty("ballRadius")).doubleValue();
      }
      return ballRadius;
   }


   /**
    * Fires "ballRadius" after storing the new decimal text.
    */
   public void setBallRadius(double v) {
      Double old = new Double(ballRadius);
      if (v != ballRadius) {
         ballRadius = v;
         userprops.setProperty("ballRadius", String.valueOf(v));
         changeListeners.firePropertyChange("ballRadius", old, new Double(v));
      }
   }

   
   /**
    * Starts at DEFAULT_SKETCH_ARROW_HEAD_LENGTH, which is 0.8.
    */
   public double getSketchArrowHeadLength() {
      if (userprops.getProperty("sketchArrowHeadLength")!=null) {
    	  sketchArrowHeadLength =
                 Double.valueOf(userprops.getProperty("sketchArrowHeadLength")).doubleValue();
      }
      return sketchArrowHeadLength;
   }

   
   /**
    * Exact double comparison. Storing and the event happen only on a real change.
    */
   public void setSketchArrowHeadLength(double value) {
      Double old = new Double(sketchArrowHeadLength);
      if (value != sketchArrowHeadLength) {
    	  sketchArrowHeadLength = value;
         userprops.setProperty("sketchArrowHeadLength", String.valueOf(value));
         changeListeners.firePropertyChange("sketchArrowHeadLength", old, new Double(value));
      }
   }

   
   /**
    * Starts at DEFAULT_SKETCH_ARROW_HEAD_WIDTH, which is 0.5.
    */
   public double getSketchArrowHeadWidth() {
      if (userprops.getProperty("sketchArrowHeadWidth")!=null) {
    	  sketchArrowHeadWidth =
                 Double.valueOf(userprops.getProperty("sketchArrowHeadWidth")).doubleValue();
      }
      return sketchArrowHeadWidth;
   }

   
   /**
    * Same pattern as setSketchArrowHeadLength, under "sketchArrowHeadWidth".
    */
   public void setSketchArrowHeadWidth(double value) {
      Double old = new Double(sketchArrowHeadWidth);
      if (value != sketchArrowHeadWidth) {
    	  sketchArrowHeadWidth = value;
         userprops.setProperty("sketchArrowHeadWidth", String.valueOf(value));
         changeListeners.firePropertyChange("sketchArrowHeadWidth", old, new Double(value));
      }
   }
   
   
   /**
    * Starts at 0.8, the head-length default.
    */
   public double getSketchArrowTailLength() {
      if (userprops.getProperty("sketchArrowTailLength")!=null) {
    	  sketchArrowTailLength =
                 Double.valueOf(userprops.getProperty("sketchArrowTailLength")).doubleValue();
      }
      return sketchArrowTailLength;
   }

   
   /**
    * Stores under "sketchArrowTailLength" and fires an event with the same name.
    */
   public void setSketchArrowTailLength(double value) {
      Double old = new Double(sketchArrowTailLength);
      if (value != sketchArrowTailLength) {
    	  sketchArrowTailLength = value;
         userprops.setProperty("sketchArrowTailLength", String.valueOf(value));
         changeListeners.firePropertyChange("sketchArrowTailLength", old, new Double(value));
      }
   }

   
   /**
    * Reads the key "sketchArrowTailWidth", with a capital W, and starts at 0.5.
    */
   public double getSketchArrowTailWidth() {
      if (userprops.getProperty("sketchArrowTailWidth")!=null) {
    	  sketchArrowTailWidth =
                 Double.valueOf(userprops.getProperty("sketchArrowTailWidth")).doubleValue();
      }
      return sketchArrowTailWidth;
   }

   
   /**
    * Stores under "sketchArrowTailWidth" and fires an event when the value changes.
    */
   public void setSketchArrowTailWidth(double value) {
      Double old = new Double(sketchArrowTailWidth);
      if (value != sketchArrowTailWidth) {
    	  sketchArrowTailWidth = value;
         userprops.setProperty("sketchArrowTailWidth", String.valueOf(value));
         changeListeners.firePropertyChange("sketchArrowTailWidth", old, new Double(value));
      }
   }

   public List<String> getViewRecentFileList()
   {
      // Rebuilds the list from the table and a fresh read of the dotfile on every call, so the
      // result reflects saves made by other instances. The returned view cannot be modified.
      initViewRecentFileList();
      return Collections.unmodifiableList(viewRecentFileList);
   }


   /**
    * Adds a new file to the list of recently used files.
    *
    * @param file the file to add
    */
   public void addToViewRecentFileList(File file)
   {
      // Put this file to the beginning of the list.
      initViewRecentFileList();

      // A new path removes the last entry when the list is full. With a size of 4 and the list
      // [a,b,c,d], adding e gives [e,a,b,c].
      if (!viewRecentFileList.contains(file.getAbsolutePath())) {
         // The init call has already capped the list at the size limit, so removing one entry is
         // enough to make room.
         if (viewRecentFileList.size() >= getViewRecentFileListSize()) {
            viewRecentFileList.remove(viewRecentFileList.size() - 1);
         }
         viewRecentFileList.add(0, file.getAbsolutePath());
      } else {
         // don't store the same path multiple times
         int index = viewRecentFileList.indexOf(file.getAbsolutePath());
         if (index != 0) { // if not first, move to first
               // remove returns the path, which is then put back at the front, so adding c again
               // to [a,b,c] gives [c,a,b].
               viewRecentFileList.add(0, viewRecentFileList.remove(index));
         }
      }

      // The encoded list goes back into the table before saving, so the saved file holds the new
      // order.
      userprops.setProperty("viewRecentFileList", getRecentFileListAsString(viewRecentFileList));

      try {
         // Saves the whole table at once, with every other pending setting. A failed write is
         // swallowed, and the next init then takes the file's older value because it differs from
         // the table's.
         save("Marvin parameters");
      } catch (IOException ex) {}
   }


   /**
    * Gives the field a fresh list built from the stored string. It is called at the start of every
    * read and every add.
    */
   private void initViewRecentFileList()
   {
      viewRecentFileList = new LinkedList<String>();

      String value = userprops.getProperty("viewRecentFileList");

      // load properties again, to ensure that modifications
      // made by other views are not going to be lost.
      Properties props = new Properties();

      // A failed read leaves props empty. value then becomes null below, and the list ends up
      // empty.
      tryToLoad(props);

      // If the table has no entry, the file is not read for this key and the list stays empty,
      // even if the file holds one.
      if (value != null) {
         // The file's value wins whenever it differs from the table's, so a newer list saved by
         // another instance takes over.
         if (!value.equals(props.getProperty("viewRecentFileList"))) {
            value = props.getProperty("viewRecentFileList");
         }
         
         String[] files;

         // Needs at least three characters: "[]" gives no entries and "[a]" gives one. On a system
         // using "/", the inner text of "[/d/a/,b, /d/c]" splits into "/d/a/,b" and " /d/c", which
         // become "/d/a,b" and "/d/c".
         if (value != null && (value.length()-1)>1) {
            // split at commas that are not escaped by the file separator
            files = value.substring(1, value.length() - 1).split("(?<!\\Q"+File.separator+"\\E)," );
         } else {
            files = new String[]{};
         }

         // Entries beyond the current size limit are dropped, so lowering the limit shortens the
         // list on the next read.
         for (int i = 0; i < files.length && i < getViewRecentFileListSize(); i++) {
            // unescape the commas in the file name
            files[i] = files[i].replace(File.separator+",", ",");
            // trim removes the space written after each ", " separator by
            // getRecentFileListAsString.
            viewRecentFileList.add(files[i].trim());
         }
      }
   }


   /**
    * Looks at the field first, then the table, then falls back to 4. A table value is used
    * unclamped, and Integer.parseInt throws on text that is not a number.
    */
   public int getViewRecentFileListSize()
   {
      if (viewRecentFileListSize != -1) {
         return viewRecentFileListSize;
      } else {
         if (userprops.getProperty("viewRecentFileListSize") != null) {
            return Integer.parseInt(userprops.getProperty("viewRecentFileListSize"));
         } else {
            return DEFAULT_VIEW_RECENT_FILE_LIST_SIZE;
         }
      }
   }


   /**
    * Clamps into 1..10 and writes to the table, but does not save and does not shorten the list.
    * The next init does the shortening.
    */
   public void setViewRecentFileListSize(int size)
   {
      if (size < MIN_VIEW_RECENT_FILE_LIST_SIZE) {
         size = MIN_VIEW_RECENT_FILE_LIST_SIZE;
      }

      if (size > MAX_VIEW_RECENT_FILE_LIST_SIZE) {
         size = MAX_VIEW_RECENT_FILE_LIST_SIZE;
      }

      this.viewRecentFileListSize = size;
      userprops.setProperty("viewRecentFileListSize", Integer.toString(viewRecentFileListSize));
   }

   
   public List<String> getSketchRecentFileList()
   {
      // Rebuilt from table and file on every call, the same way as the view list.
      initSketchRecentFileList();
      return Collections.unmodifiableList(sketchRecentFileList);
   }


   /**
    * Adds a new file to the list of recently used files.
    *
    * @param file the file to add
    */
   public void addToSketchRecentFileList(File file)
   {
      // Put this file to the beginning of the list.
      initSketchRecentFileList();

      // Same eviction rule as the view list: a full list loses its last entry before the new path
      // goes to the front.
      if (!sketchRecentFileList.contains(file.getAbsolutePath())) {
         if (sketchRecentFileList.size() >= getSketchRecentFileListSize()) {
            sketchRecentFileList.remove(sketchRecentFileList.size() - 1);
         }
         sketchRecentFileList.add(0, file.getAbsolutePath());
      } else {
         // don't store the same path multiple times
         int index = sketchRecentFileList.indexOf(file.getAbsolutePath());
         // Here there is no check for index 0. Moving the first entry to the front leaves the list
         // as it was.
         sketchRecentFileList.add(0, sketchRecentFileList.remove(index));
      }

      userprops.setProperty("sketchRecentFileList", getRecentFileListAsString(sketchRecentFileList));

      try {
         // Saves immediately and swallows any IOException, the same as the view variant.
         save("Marvin parameters");
      } catch (IOException ex) {}
   }


   /**
    * Sketch counterpart of initViewRecentFileList, using the "sketchRecentFileList" key and the
    * sketch size limit.
    */
   private void initSketchRecentFileList()
   {
      sketchRecentFileList = new LinkedList<String>();

      String value = userprops.getProperty("sketchRecentFileList");

      // load properties again, to ensure that modifications
      // made by other views are not going to be lost.
      Properties props = new Properties();

      tryToLoad(props);

      // With no table entry the file is not consulted and the list stays empty.
      if (value != null) {
         if (!value.equals(props.getProperty("sketchRecentFileList"))) {
            value = props.getProperty("sketchRecentFileList");
         }
         
         String[] files;

         // The same bracket stripping and escaped-comma split as the view list. "[]" gives no
         // entries.
         if (value != null && (value.length()-1)>1) {
            // split at commas that are not escaped by the file separator
            files = value.substring(1, value.length() - 1).split("(?<!\\Q"+File.separator+"\\E)," );
         } else {
            files = new String[]{};
         }

         for (int i = 0; i < files.length && i < getSketchRecentFileListSize(); i++) {
            // unescape the commas in the file name
            files[i] = files[i].replace(File.separator+",", ",");
            sketchRecentFileList.add(files[i].trim());
         }
      }
   }


   /**
    * Field first, then the unclamped table value, then the default of 4.
    */
   public int getSketchRecentFileListSize()
   {
      if (sketchRecentFileListSize != -1) {
         return sketchRecentFileListSize;
      } else {
         if (userprops.getProperty("sketchRecentFileListSize") != null) {
            return Integer.parseInt(userprops.getProperty("sketchRecentFileListSize"));
         } else {
            return DEFAULT_SKETCH_RECENT_FILE_LIST_SIZE;
         }
      }
   }


   /**
    * Clamps into 1..10. The list is shortened only on its next read.
    */
   public void setSketchRecentFileListSize(int size)
   {
      if (size < MIN_SKETCH_RECENT_FILE_LIST_SIZE) {
         size = MIN_SKETCH_RECENT_FILE_LIST_SIZE;
      }

      if (size > MAX_SKETCH_RECENT_FILE_LIST_SIZE) {
         size = MAX_SKETCH_RECENT_FILE_LIST_SIZE;
      }

      this.sketchRecentFileListSize = size;
      userprops.setProperty("sketchRecentFileListSize", Integer.toString(sketchRecentFileListSize));
   }


   /**
    * Returns a file name in quoted form according to the rules of the recent file list case.
    * @param fileName the file name to quote.
    * @return the instance fileName quoted by the File.separator.
    */
   private String quoteFileNameForRecentFileList(String fileName) {
      // comma is used as a separator - replace occurrences of it
      return fileName.replace(",", File.separator+",");
   }
   

   /**
    * Encodes the recently used file list.
    *
    * @return a string suitable for storing
    */
   private String getRecentFileListAsString(List<String> recentFileList) {
      // Builds "[" + the entries joined by ", " + "]", with commas inside names escaped. The list
      // [a,b] becomes "[a, b]", and an empty list becomes "[]", which init reads back as no
      // entries.
      StringBuffer result = new StringBuffer();

      result.append("[");

      for (Iterator<String> iter = recentFileList.iterator(); iter.hasNext();) {
         String file = iter.next();

         result.append(quoteFileNameForRecentFileList(file));

         if (iter.hasNext()) {
            result.append(", ");
         }
      }

      result.append("]");

      return result.toString();
   }


   public File getViewLoadWorkingDir() {
      // Command-line runs ignore the location mode and use the process's current directory, cached
      // in the field on first use.
      if (Environment.LIKELY_COMMAND_LINE) {
         if (viewLoadWorkingDir == null) {
            viewLoadWorkingDir = System.getProperty("user.dir");
         }
         return new File(viewLoadWorkingDir);
      }
      // In last-location mode the order is field, then table entry, then home directory. An
      // unrecognised mode set through setLoadSaveLocation falls through to null.
      if ("saveLastLocation".equals(getLoadSaveLocation())) {
         if (viewLoadWorkingDir != null)
            return new File(viewLoadWorkingDir);
         if (userprops.getProperty("viewLoadWorkingDir") != null) {
            viewLoadWorkingDir = userprops.getProperty("viewLoadWorkingDir");
            return new File(viewLoadWorkingDir);
         }

         try {
            // A SecurityException while reading the system property gives null rather than a
            // directory.
            return new File(System.getProperty("user.home"));
         } catch (SecurityException e1) {
            // no home dir
            return null;
         }
      } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
         // Startup mode never reads the table, so a directory remembered by an earlier run is
         // ignored until one is set in this instance.
         if (viewLoadWorkingDir != null)
            return new File(viewLoadWorkingDir);
         else {
            try {
               return new File(System.getProperty("user.dir"));
            } catch(SecurityException e1) {
               // no such dir
               return null;
            }
         }
      } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
         // Custom mode uses the shared custom directory, which may be null.
         return getLoadWorkingDir();
      }
            
      return null;
   }


   public void setViewLoadWorkingDir(String dir) {
      viewLoadWorkingDir = dir;
      if (dir != null) {
         userprops.setProperty("viewLoadWorkingDir", viewLoadWorkingDir);
      } else {
         userprops.remove("viewLoadWorkingDir");
      }
   }


   /**
    * Same mode rules as the load directory, with the save field and the "viewSaveWorkingDir" key.
    */
   public File getViewSaveWorkingDir() {
      if (Environment.LIKELY_COMMAND_LINE) {
         if (viewSaveWorkingDir == null) {
            viewSaveWorkingDir = System.getProperty("user.dir");
         }
         return new File(viewSaveWorkingDir);            
      }
      if ("saveLastLocation".equals(getLoadSaveLocation())) {
         if (viewSaveWorkingDir != null)
            return new File(viewSaveWorkingDir);
         if (userprops.getProperty("viewSaveWorkingDir") != null) {
            viewSaveWorkingDir = userprops.getProperty("viewSaveWorkingDir");
            return new File(viewSaveWorkingDir);
         }
         // If nothing is remembered for saving, the load directory is used, so saving starts where
         // loading did.
         return getViewLoadWorkingDir();
      } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
         if (viewSaveWorkingDir != null)
            return new File(viewSaveWorkingDir);
         else {
            try {
               return new File(System.getProperty("user.dir"));
            } catch(SecurityException e1) {
               // no such dir
               return null;
            }
         }
      } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
         return getLoadWorkingDir();
      }      
      return null;
   }


   /**
    * Null removes the table key, so the getter falls back to the mode's defaults again.
    */
   public void setViewSaveWorkingDir(String dir) {
      viewSaveWorkingDir = dir;
      if (dir != null) {
         userprops.setProperty("viewSaveWorkingDir", viewSaveWorkingDir);
      } else {
         userprops.remove("viewSaveWorkingDir");
      }
   }


   /**
    * Sketch load directory, with the same mode handling as the viewer's.
    */
   public File getSketchLoadWorkingDir() {
      if (Environment.LIKELY_COMMAND_LINE) {
         if (sketchLoadWorkingDir == null) {
            sketchLoadWorkingDir = System.getProperty("user.dir");
         }
         return new File(sketchLoadWorkingDir);
      }
      if ("saveLastLocation".equals(getLoadSaveLocation())) {
         if (sketchLoadWorkingDir != null)
            return new File(sketchLoadWorkingDir);
         if (userprops.getProperty("sketchLoadWorkingDir") != null) {
            sketchLoadWorkingDir = userprops.getProperty("sketchLoadWorkingDir");
            return new File(sketchLoadWorkingDir);
         }
         try {
            return new File(System.getProperty("user.home"));
         } catch (SecurityException e1) {
            // no home dir
            return null;
         }
      } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
         if (sketchLoadWorkingDir != null)
            return new File(sketchLoadWorkingDir);
         else {
            try {
               return new File(System.getProperty("user.dir"));
            } catch(SecurityException e1) {
               // no such dir
               return null;
            }
         }
      } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
         return getLoadWorkingDir();
      }
      return null;
   }


   /**
    * Null clears both the field and the table entry.
    */
   public void setSketchLoadWorkingDir(String dir) {
      sketchLoadWorkingDir = dir;
      if (dir != null) {
         userprops.setProperty("sketchLoadWorkingDir", sketchLoadWorkingDir);
      } else {
         userprops.remove("sketchLoadWorkingDir");
      }
   }


   public File getSketchSaveWorkingDir() {
      // Checks custom mode before last-location mode. The modes exclude each other, so this order
      // gives the same result as in the other getters.
      if (Environment.LIKELY_COMMAND_LINE) {
         if (sketchSaveWorkingDir == null) {
            sketchSaveWorkingDir = System.getProperty("user.dir");
         }
         return new File(sketchSaveWorkingDir);      
      } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
         return getLoadWorkingDir();
      } else if ("saveLastLocation".equals(getLoadSaveLocation())) {
         if (sketchSaveWorkingDir != null)
            return new File(sketchSaveWorkingDir);
         if (userprops.getProperty("sketchSaveWorkingDir") != null) {
            sketchSaveWorkingDir = userprops.getProperty("sketchSaveWorkingDir");
            return new File(sketchSaveWorkingDir);
         }
         // If nothing is remembered for saving, falls back to the sketch load directory.
         return getSketchLoadWorkingDir();
      } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
         if (sketchSaveWorkingDir != null)
            return new File(sketchSaveWorkingDir);
         else {
            try {
               return new File(System.getProperty("user.dir"));
            } catch(SecurityException e1) {
               // no such dir
               return null;
            }
         }
      }
      return null;
   }


   /**
    * Null clears both the field and the table entry.
    */
   public void setSketchSaveWorkingDir(String dir) {
      sketchSaveWorkingDir = dir;
      if (dir != null) {
         userprops.setProperty("sketchSaveWorkingDir", sketchSaveWorkingDir);
      } else {
         userprops.remove("sketchSaveWorkingDir");         
      }
   }


   public String getLoadSaveLocation() {
      // Once the field is set it is returned without validation.
      if (loadSaveLocation != null)
         return loadSaveLocation;
      if (userprops.getProperty("loadSaveLocation") != null) {
         loadSaveLocation = userprops.getProperty("loadSaveLocation");
         // A valid table value is cached in the field. An unrecognised one, such as "foo", makes
         // this call return "saveLastLocation" and rewrites the table entry to that value.
         if (loadSaveLocation.equals("saveLastLocation") ||
            loadSaveLocation.equals("saveCustomLocation") ||
            loadSaveLocation.equals("saveStartupLocation"))
            return loadSaveLocation;
         userprops.setProperty("loadSaveLocation", "saveLastLocation");
      }
      // With no table entry the default is returned without caching, so a later table write is
      // still seen.
      return "saveLastLocation";//default value
   }


   /**
    * Null clears the field and removes the key. The next getter call then falls back to the table
    * or the default.
    */
   public void setLoadSaveLocation(String loadSaveLoc) {
      loadSaveLocation = loadSaveLoc;
      if (loadSaveLoc != null) {
         userprops.setProperty("loadSaveLocation", loadSaveLocation);
      } else {
         userprops.remove("loadSaveLocation");         
      }
   }


   public File getLoadWorkingDir() {
      // Only custom mode has a directory. In other modes, or when none is stored, the result is
      // null, and the working-directory getters pass that null on.
      if ("saveCustomLocation".equals(getLoadSaveLocation())) {
         if (loadWorkingDir != null)
            return new File(loadWorkingDir);
         if (userprops.getProperty("loadWorkingDir") != null) {
            loadWorkingDir = userprops.getProperty("loadWorkingDir");
            return new File(loadWorkingDir);
         }
      }
      return null; 
   }


   public void setLoadWorkingDir(String dir) {
      // Ignored unless the mode is already custom, so callers must set the mode before the
      // directory.
      if ("saveCustomLocation".equals(getLoadSaveLocation())) {
         loadWorkingDir = dir;
         if (dir != null) {
            userprops.setProperty("loadWorkingDir", loadWorkingDir);
         } else {
            userprops.remove("loadWorkingDir");         
         }
      }
   }


   /**
    * Stores "true" or "false". A false value also makes the getter read the table again.
    */
   public void setSaveLoadZoomFactorToMRV(boolean value) {
      saveLoadZoomFactorToMRV = value;
      userprops.setProperty("saveLoadZoomFactorToMRV", Boolean.toString(saveLoadZoomFactorToMRV));
   }


   public boolean getSaveLoadZoomFactorToMRV() {
      // The table is read only while the field is false, so once true the flag stays true in this
      // instance until the setter clears it. "TRUE" also counts as true.
      if (!saveLoadZoomFactorToMRV) {
         String prop = (String)userprops.get("saveLoadZoomFactorToMRV");
         saveLoadZoomFactorToMRV = prop == null || !prop.equalsIgnoreCase("true") ? false : true;
      }
      return saveLoadZoomFactorToMRV; 
   }


   /**
    * Builds the full current state for comparison: a clone of the table with the typed values
    * written over it, so fields that were never written to the table still count. Some entries
    * come from raw fields and others from getters, which refresh from the table first. Building
    * both recent-file lists reads the dotfile again, and unset list sizes appear as "-1".
    */
   private Properties getAllProperties()
   {
      Properties properties = (Properties)userprops.clone();

      properties.setProperty("sketchColorScheme", sketchColorScheme);
      properties.setProperty("viewColorScheme", viewColorScheme);
      properties.setProperty("molbg", ColorParser.toString(sketchMolbg2d));
      // The sketch 2D colour is written under both its table key "molbg" and its field-style name.
      properties.setProperty("sketchMolbg2d", ColorParser.toString(sketchMolbg2d));
      properties.setProperty("sketchMolbg3d", ColorParser.toString(sketchMolbg3d));
      properties.setProperty("viewMolbg2d", ColorParser.toString(viewMolbg2d));
      properties.setProperty("viewMolbg3d", ColorParser.toString(viewMolbg3d));
      properties.setProperty("bondDraggedAlong", String.valueOf(sketchBondDraggedAlong));
      properties.setProperty("valenceErrorVisible", String.valueOf(sketchValenceErrorVisible));
      properties.setProperty("implicitH", sketchImplicitH);
      properties.setProperty("viewImplicitH", viewImplicitH);
      properties.setProperty("viewExplicitH", viewExplicitH ? "on" : "off");
      properties.setProperty("viewAnyBond", viewAnyBond);
      properties.setProperty("sketchAnyBond", sketchAnyBond);
      properties.setProperty("valenceErrorVisibleInView",
                             String.valueOf(viewValenceErrorVisible));
      properties.setProperty("downWedge", downWedge);
      properties.setProperty("sketchRendering2d", sketchRendering2d);
      properties.setProperty("sketchRendering3d", sketchRendering3d);
      properties.setProperty("viewRendering2d", viewRendering2d);
      properties.setProperty("viewRendering3d", viewRendering3d);
      properties.setProperty("atomFont", GraphicsUtil.getFontFamily(atomFont));
      properties.setProperty("atomsize", String.valueOf(atomSize));
      properties.setProperty("bondSpacing", String.valueOf(bondSpacing));
      properties.setProperty("wireThickness", String.valueOf(wireThickness));
      properties.setProperty("stickThickness", String.valueOf(stickThickness));
      properties.setProperty("ballRadius", String.valueOf(ballRadius));
      properties.setProperty("copyAsFormat", getCopyAsFormat());
      properties.setProperty("defaultSaveFormat", defaultSaveFormat);
      // These calls rebuild the lists from the file, as a side effect of taking this snapshot.
      properties.setProperty("viewRecentFileList", getRecentFileListAsString(getViewRecentFileList()));
      properties.setProperty("sketchRecentFileList", getRecentFileListAsString(getSketchRecentFileList()));

      if (loadSaveLocation != null)
         properties.setProperty("loadSaveLocation", loadSaveLocation);
      if (loadWorkingDir != null)
         properties.setProperty("loadWorkingDir", loadWorkingDir);
      properties.setProperty("viewRecentFileListSize", Integer.toString(viewRecentFileListSize));
      properties.setProperty("sketchRecentFileListSize", Integer.toString(sketchRecentFileListSize));
      properties.setProperty("saveLoadZoomFactorToMRV", Boolean.toString(saveLoadZoomFactorToMRV));
      properties.setProperty("viewCarbonVisibility", viewCarbonVisibility);
      properties.setProperty("sketchCarbonVisibility", sketchCarbonVisibility);
      properties.setProperty("transformationEnabled", transformationEnabled ? "on" : "off");
      properties.setProperty("EZVisible", Boolean.toString(isEZVisible()));
      properties.setProperty("absLabelVisible", getAbsoluteLabelVisible());
      properties.setProperty("chiralitySupport", getChiralitySupport());
      properties.setProperty("viewLayout", Integer.toString(getViewLayout()));
      properties.setProperty("autoCheckStructure", Boolean.toString(isAutoCheckStructure()));
      properties.setProperty("aromatizeMethod", Integer.toString(getAromatizeMethod()));
      properties.setProperty("lonePairAutoCalc", Boolean.toString(isLonePairAutoCalc()));
      properties.setProperty("viewNavmode2d", getViewNavmode2d());
      properties.setProperty("viewNavmode3d", getViewNavmode3d());
      properties.setProperty("clean2dOpts", getClean2dOpts());
      properties.setProperty("clean3dOpts", getClean3dOpts());
      properties.setProperty(CLEAN_H_OPTION, Boolean.toString(isCleanHOptionEnabled()));
      properties.setProperty("atomMappingMethod", Integer.toString(getAtomMappingMethod()));
      properties.setProperty("sketchArrowHeadLength", Double.toString(getSketchArrowHeadLength()));
      properties.setProperty("sketchArrowHeadWidth", Double.toString(getSketchArrowHeadWidth()));
      properties.setProperty("sketchArrowTailLength", Double.toString(getSketchArrowTailLength()));
      properties.setProperty("sketchArrowTailwidth", Double.toString(getSketchArrowTailWidth()));

      return properties;
   }


   /**
    * Loads the current file into props and returns true if any value in this instance's full state
    * is missing from the file or differs from it, and false if all match. Only when something
    * differs and the file's timestamp is not the recorded one are keys added to keys: those whose
    * file value is missing or different here, in bundle order. The working-directory keys are
    * skipped.
    */
   public boolean checkBeforeSave(Properties props, Vector<String> keys) {
      // The timestamp is read before the file is parsed. It is compared below with the one
      // recorded at the last load into userprops or the last save.
      long cur = DotfileUtil.lastModified("marvin.properties");
      boolean changed = false;

      try {
         InputStream in = DotfileUtil.open("marvin.properties");
         try {
            props.load(in);
         } finally {
            in.close();
         }
      } catch (IOException k) {
           // An unreadable file counts as changed, so the caller goes ahead and saves. A
           // SecurityException counts as unchanged.
           return true;
      } catch (SecurityException s) {
           return false;
      }

      if (props == null)
         return true;

      Properties allprops = getAllProperties();

      for (Enumeration keys1 = allprops.keys(); keys1.hasMoreElements();) {
         String key = (String)keys1.nextElement();
         String val1 = allprops.getProperty(key);
         String val2 = props.getProperty(key);

         // This pass runs from this instance's side: a key that exists only in the file does not
         // count as a change here.
         if (val2 == null || !val1.equals(val2)) {
            changed = true;
            break;
         }
      }

      if (changed) {
         // Only when the file changed since this instance last loaded or saved are the conflicting
         // keys collected. Otherwise the differences are this instance's own unsaved edits.
         if (cur != lastModified) {
            // The second pass runs over the file's keys, the opposite direction. It collects keys
            // whose value here is missing or differs from the file.
            for (Enumeration keys1 = props.keys(); keys1.hasMoreElements();) {
               String key = (String)keys1.nextElement();
                    
                    if (Arrays.asList(WITHOUT_CHECK_OVERWRITEABLE_PROPS).contains(key)) {
                    	continue;
                    }
               String val1 = allprops.getProperty(key);
               String val2 = props.getProperty(key);

               if (val1 == null || !val1.equals(val2)) {
                  addPropertyNameInOrder(keys, key);
               }
            }
         }
         return true;
      }

      return false;

   }


   /**
    * One insertion step: key goes before the first element with a larger order index. Unlisted
    * keys get Integer.MAX_VALUE and so follow all listed ones in arrival order. With a→0, b→1, c→2
    * and keys [a, c], inserting b gives [a, b, c].
    */
   private static void addPropertyNameInOrder(Vector<String> keys, String key) {
      Integer index = propertyOrder.get(key);
      int order1 = (index == null ? Integer.MAX_VALUE : index.intValue());

      for (int i = 0; i < keys.size(); i++) {
         index = propertyOrder.get(keys.elementAt(i));
         int order2 = (index == null ? Integer.MAX_VALUE : index.intValue());

         if (order1 < order2) {
            keys.insertElementAt(key, i);
            return;
         }
      }

      keys.addElement(key);
   }


   /**
    * Tries "key.subkey" first, then key, and finally returns the key itself. So a key with no
    * bundle text is shown as its own name.
    */
   public static String getDescription(String key, String subkey) {
      String desc = null;

      if (subkey != null) {
         try {
            desc = resources.getString(key+"."+subkey);
         } catch (MissingResourceException e) {
            desc = null;
         }
      }
      
      if (desc == null) {
         try {
            desc = resources.getString(key);
         } catch (MissingResourceException e) {
            desc = null;
         }
      }

      return desc==null ? key : desc;
   }


   /**
    * Writes only "saveGUIProperties". setReadGUIPropertiesFromMRV also ends up here.
    */
   public void setSaveGUIPropertiesInMRV(boolean value) {
      String newValue = value ? "true" : "false";
      userprops.setProperty("saveGUIProperties", newValue);
   }


   /**
    * Returns true if either the save flag or the read flag is "true". A missing flag is written
    * into the table as "false" as a side effect. Both setters write only "saveGUIProperties", so a
    * "true" readGUIProperties loaded from the file keeps both getters true.
    */
   public boolean getSaveGUIPropertiesInMRV() {
      String prop = (String)userprops.get("saveGUIProperties");
      String propl = (String)userprops.get("readGUIProperties");

      if (prop == null) {
         prop = "false";
         userprops.setProperty("saveGUIProperties", prop);
      }

      if (propl == null) {
         propl = "false";
         userprops.setProperty("readGUIProperties", propl);
      }

      return prop.equals("true") || propl.equals("true");
   }


   public boolean getReadGUIPropertiesFromMRV() {
      // Reads the same two keys as getSaveGUIPropertiesInMRV, so the two getters always agree.
      return getSaveGUIPropertiesInMRV();
   }


   public void setReadGUIPropertiesFromMRV(boolean value) {
      setSaveGUIPropertiesInMRV(value);
   }


   /**
    * Removes each transient key from the given table. It is used both after loading and on the
    * copy before saving.
    */
   private static void removeTransientProperties(Properties props) {
      for (int i = 0; i < transientProperties.length; i++) {
         props.remove(transientProperties[i]);
      }
   }

   /**
    * Viewer carbon visibility, read from "viewCarbonVisibility".
    */
   public String getViewCarbonVisibility() {
      if(userprops.getProperty("viewCarbonVisibility") != null){
         viewCarbonVisibility =  userprops.getProperty("viewCarbonVisibility");
      }
      return viewCarbonVisibility;
   }

   public synchronized void setViewCarbonVisibility(String o) {
      if (!viewCarbonVisibility.equals(o)) {
         // Normalises the input through the carbon-visibility flags shifted by CARBON_VIS_OFFSET,
         // and stores the CARBON_VIS_STYLES entry rather than the input. No event is fired.
         int index = MolPainterCommon.getCarbonVisibilityFlagsOf(o) >> CARBON_VIS_OFFSET;
         String option = CARBON_VIS_STYLES[index];  
         
         userprops.setProperty("viewCarbonVisibility", option);
         viewCarbonVisibility = option;
      }
   }
   
   /**
    * Sketch carbon visibility, read from "sketchCarbonVisibility".
    */
   public String getSketchCarbonVisibility() {
      if(userprops.getProperty("sketchCarbonVisibility") != null){
         sketchCarbonVisibility =  userprops.getProperty("sketchCarbonVisibility");
      }
      return sketchCarbonVisibility;
   }

   public synchronized void setSketchCarbonVisibility(String o) {
      if (!sketchCarbonVisibility.equals(o)) {
         // Same normalisation as the viewer setter. Both the field and the table receive the
         // canonical entry.
         int index = MolPainterCommon.getCarbonVisibilityFlagsOf(o) >> CARBON_VIS_OFFSET;
         String option = CARBON_VIS_STYLES[index];   
         sketchCarbonVisibility = option;
         userprops.setProperty("sketchCarbonVisibility", option);
      }
   }

   public boolean isTransformationEnabled() {
      if(userprops.getProperty("transformationEnabled") != null){
         // Only the exact text "on" reads as true, so "true" or "ON" read as false.
         transformationEnabled =  (userprops.getProperty("transformationEnabled").equals("on"));
      }
      return transformationEnabled;
   }


   /**
    * Stores "on" or "off" with put and fires no event.
    */
   public synchronized void setTransformationEnabled(boolean o) {
      if (transformationEnabled != o) {
         transformationEnabled = o;
         userprops.put("transformationEnabled", o ? "on" : "off");
      }
   }


   public int getViewLayout() {
      // Cached after the first call, so a later raw put to "viewLayout" is not seen. A missing
      // entry gives 0, and text that is not a number makes Integer.valueOf throw.
      if(viewLayout != -1)
         return viewLayout;
      String prop = (String)userprops.get("viewLayout");
      if(prop != null){
         viewLayout = Integer.valueOf(prop).intValue();
      } else {
         viewLayout = 0;
      }
      return viewLayout;
   }


   public void setViewLayout(int value) {
      // Only 0, 1 and 2 are kept. Any other value, such as 5 or -1, becomes 0, and the result is
      // always written to the table.
      if (value == 0 ||
          value == 1 ||
          value == 2) {
         viewLayout = value;
      } else {
         viewLayout = 0;
      }
      userprops.put("viewLayout", Integer.toString(viewLayout));
   }
}
