package beldetia.checkers;

import beldetia.util.DotfileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class of the structure checkers based on<UL>
 * <LI>{@link #DEFAULT_CONFIGURATION_PATH}. In
 * this file all of the checkers default properties (e g checker's icon, help)
 * are stored.
 * <LI>the {@value #CHECKERCONFIG_XML} dotfile of the user. In this file all
 * external checkers properties (e g external checker's icon, help) are stored.
 * </UL>
 * For more information about checker configuration see the schema file
 * {@value #DEFAULT_CONFIGURATION_SCHEMA}.
 */
public class StructureCheckerFactory {

    /**
     * The default file name of (checkerconfig.xml) contain the default checkers
     * to generate mapping and the default properties of the checkers.
     */
    public static final String DEFAULT_CONFIGURATION_PATH =
            "/beldetia/checkers/resource/defaultcheckerconfig.xml";  //NOI18N

    /**
     * The default file name of XSD scheme (checkerconfig.xsd) contain the
     * checker configuration XSD file.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA =
            "/beldetia/checkers/resource/checkerconfig.xsd";  //NOI18N

    /**
     * File name looked up in the user's dotfile directory for external checker definitions, read
     * after the default configuration.
     */
    public static final String CHECKERCONFIG_XML =
        "checkerconfig.xml";  //NOI18N

    /**
     * The name of the package of StructureChecker.
     */
    private static final String CHECKER_PACKAGE_PREFIX =
            "beldetia.checkers";  //NOI18N

    /**
     * It is used for default properties of the checkers. This properties is
     * used in {@link #getChecker(String name, Map configuration)} method and
     * filled up when {@link #DEFAULT_MAP} is initialized.
     */
    private static final Properties DEFAULT_PROPERTIES = new Properties();

    /**
     * The default map of checkers. Its keys will be the IDs of the checkers
     * and the values will be the classes by default coming from
     * {@link #DEFAULT_CONFIGURATION_PATH} and external stream (this stream
     * belongs to an external configuration file, having the same XSD format as
     * the default configuration).
     */
    private static final Map<String, Class<StructureChecker>> DEFAULT_MAP =
            getMap(StructureCheckerFactory.class.getResourceAsStream(
                                DEFAULT_CONFIGURATION_PATH), getExternalStream(),
                        DEFAULT_PROPERTIES);

    /**
     * It is filled with the value of {@link #getMap} when
     * the class is instantiated.
     */
    private Map<String, Class<StructureChecker>> map;

    /**
     * It is filled with all properties of resource files when the class is
     * instantiated.
     */
    private Properties properties = new Properties();

    /**
     * Instantiates a checker configuration with the default values in
     * {@link #DEFAULT_CONFIGURATION_PATH}.
     */
    public StructureCheckerFactory() {
        // Shares the static map and properties, so every default factory sees the same instances
        // loaded once at class initialization.
        map = DEFAULT_MAP;
        // This replaces the fresh Properties from the field initializer with the shared static
        // one.
        properties = DEFAULT_PROPERTIES;
    }

    /**
     * Instantiates a checker configuration with the given files.
     * @param path file from where the default configuration is read.
     * @param externalPath file from where the external configuration is read.
     *             If one of the files is not found then the map and the
     *             properties are empty.
     */
    public StructureCheckerFactory(String path, String externalPath) {
        InputStream defaultStream = null;
        InputStream externalStream = null;
        try {
            // Both files must exist; if either is missing, the catch below leaves the factory with
            // an empty map, and getChecker then falls back to loading classes by name.
            defaultStream = new FileInputStream(path);
            externalStream = new FileInputStream(externalPath);
            // Fills the properties and creates a new map.
            map = getMap(defaultStream, externalStream, properties);
        } catch (FileNotFoundException fnfe1) {
            // An empty map makes getChecker resolve keys as class names in the checker package.
            map = new HashMap<String, Class<StructureChecker>>();
            // Clears anything a partial load put into the properties, so defaults are used for
            // every checker text.
            properties.clear();
        } finally {
            // getMap already closes both streams; closing again here covers the case where the
            // second open failed and only the first stream exists.
            try {
                if (defaultStream != null) {
                    defaultStream.close();
                }
            } catch (IOException ioe1) {
                // The close failure is ignored; the assignment has no further effect.
                defaultStream = null;
            }
            try {
                if (externalStream != null) {
                    externalStream.close();
                }
            } catch (IOException ioe2) {
                externalStream = null;
            }
        }
    }

    /**
     * Fills up the properties with the values from the streams then it
     * creates a {@link HashMap} with the ID:class entries which are
     * created using the default stream and external stream.
     * @param defaultStream node from where elements are read. If
     *            <code>defaultStream</code> is {@code null} the method does
     *            nothing with it.
     * @param externalStream node from where elements are read. The structure
     *            of the external stream has the same format as the
     *            defaultStream has. If <code>externalStream</code> is {@code
     *            null} the method does nothing with it.
     * @param properties Contains the default properties which are used by
     *            checkers.
     * @return map contain the ID:class pairs.
     */
    private static Map<String, Class<StructureChecker>> getMap(
            InputStream defaultStream, InputStream externalStream,
            Properties properties) {
        // Returned even when parsing fails, so callers may get an empty or partially filled map,
        // never null.
        Map<String, Class<StructureChecker>> map = new HashMap<String, Class<StructureChecker>>();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Disables external entity resolution where the parser supports it; an unsupported
                // feature is silently ignored and parsing goes on.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);  //NOI18N
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);  //NOI18N
            } catch (SAXException | ParserConfigurationException fe) {
                // the parser does not support these features
            }
            URL checkerSchema =
                    StructureCheckerFactory.class.getResource(
                    DEFAULT_CONFIGURATION_SCHEMA);
            // Without the schema resource the documents are parsed unvalidated.
            if (checkerSchema != null) {
                SchemaFactory sf = SchemaFactory.newInstance(
                        XMLConstants.W3C_XML_SCHEMA_NS_URI);
                Schema schema = sf.newSchema(checkerSchema);
                factory.setSchema(schema);
            }
            SAXParser parser = factory.newSAXParser();
            // The default stream is parsed first so that entries from the external stream, parsed
            // second, overwrite entries with the same checker ID and property keys.
            if (defaultStream != null) {
                parser.parse(defaultStream,
                        new CheckerFactoryHandler(map, properties));
            }
            if (externalStream != null) {
                parser.parse(externalStream,
                        new CheckerFactoryHandler(map, properties, true));
            }
        } catch (SAXException saxe) {
        } catch (ParserConfigurationException pce) {
        } catch (IOException ioe) {
        } finally {
            // Streams are always closed here, including the ones passed in by the constructor and
            // by the static field initializer.
            try {
                if (defaultStream != null) {
                    defaultStream.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (externalStream != null) {
                    externalStream.close();
                }
            } catch (IOException ioe) {
            }
        }

        return map;
    }

    /**
     * It returns the StructureChecker instance with the given name and the
     * given parameter. There are two cases:<UL>
     * <LI>the {@link #map} is empty: It tries to find the class with the
     * <code>key</code> name in the default package ( i.e.
     * {@value #CHECKER_PACKAGE_PREFIX} ).
     * <LI>the {@link #map} is not empty: It tries to find the class from the
     * map.
     * </UL>If the class is null then the method returns with null. If the class
     * is not null then It uses the constructors of the class. For each
     * constructors it tries to found a constructor which has only a
     * <CODE>Map</CODE> parameter or no parameters (the constructor which has
     * no parameters is in the case when <code>config</code> map is empty). When
     * this constructor is found then it executes with parameter
     * <code>config</code>.
     * @param key The ID of the checker which has available class in map or in
     *            default package.
     * @param config The map of the parameters of checkers.
     * @return the found new StructureChecker. If there is no constructor that
     *         satisfies the specification above then null will be returned.
     */
    public StructureChecker getChecker(String key, Map<String, String> config) {
        Class clazz = null;
        try {
            // With an empty map the key itself is taken as a simple class name, for example key
            // "SulfineChecker" loads beldetia.checkers.SulfineChecker; an unknown name leaves
            // clazz null.
            clazz = (map.isEmpty()) ? 
                Class.forName(CHECKER_PACKAGE_PREFIX + "." + key) :
                map.get(key);
        } catch (ClassNotFoundException cnfe) {
        }
        if (clazz != null) {
            for (Constructor constructor : clazz.getConstructors()) {
                StructureChecker sc = null;
                // An empty config selects the no-argument constructor, a non-empty config selects
                // any one-argument constructor; if the constructor does not take a Map, the call
                // fails and the next constructor is tried.
                if (config.size() == 0 && constructor.getParameterTypes().length == 0) {
                    try {
                        sc = (StructureChecker) constructor.newInstance();
                    } catch (Exception cnfe1) {
                        sc = null;
                    }
                } else if(config.size() != 0 && constructor.getParameterTypes().length == 1) {
                    try {
                        sc = (StructureChecker) constructor.newInstance(config);
                    } catch (Exception cnfe2) {
                        sc = null;
                    }
                }
                if (sc != null) {
                    // Every text falls back to a fixed placeholder when the key has no entry, for
                    // example "SULFINE.help" missing gives "noHelp".
                    sc.setName(properties.getProperty(key + ".name", "Unnamed"));  //NOI18N
                    // Must follow setName, because the local menu name defaults to the name just
                    // set.
                    sc.setLocalMenuName(properties.getProperty(key + ".localMenuName", sc.getName()));  //NOI18N
                    sc.setHelpText(properties.getProperty(key + ".help", "noHelp"));  //NOI18N
                    sc.setNoErrorMessage(properties.getProperty(key + ".noErrorMessage", "noErrorMessage"));  //NOI18N
                    sc.setOneErrorMessage(properties.getProperty(key + ".oneErrorMessage", "oneErrorMessage"));  //NOI18N
                    sc.setMoreErrorMessage(properties.getProperty(key + ".moreErrorMessage", "moreErrorMessage"));  //NOI18N
                    final String iconpath = properties.getProperty(key + ".icon", "");  //NOI18N
                    // An empty or missing icon path leaves the icon unset; a path that resolves to
                    // no resource does the same.
                    if (!"".equals(iconpath)) {  //NOI18N
                        URL url = getClass().getResource(iconpath);
                        if (url != null) {
                             sc.setIcon(new ImageIcon(url));
                        }

                    }
                    return sc;
                }
            }
        }
        return null;
    }

    /**
    * It gets the external checkerconfig stream from the user's dotfiles for
    * further processing. The stream is closed by {@link #getMap}.
    *
    * @return an InputStream for the user defined checkerconfig file, or
    * {@code null} if it is not found
    */
    private static InputStream getExternalStream() {
        InputStream result = null;
        try {
            // Returns null when the user has no such file, and getMap then skips the external
            // part.
            result = new FileInputStream(DotfileUtil.
                    getDotFile(CHECKERCONFIG_XML));
        } catch (FileNotFoundException fnfe) {
        }
        return result;
    }

    /**
     * It is the Handler of the checker properties and the map. The difference
     * to the DefaultHandler is that it has a special constructor and the
     * callback routines (i.e. startElement) are redefined.
     */
    private static final class CheckerFactoryHandler extends DefaultHandler {

        /**
         * If it is
         * <UL>
         * <LI>true: the bundle files are opened using method
         * {@link DotfileUtil#open(java.lang.String)}
         * <LI>false: the bundle files are opened as class resources
         * </UL>
         * It is filled up in the constructor.
         */
        boolean isExternal = false;

        /**
         * The map of checker IDs and classes, filled when the reader reads
         * <CODE>&lt;checker&gt;</CODE> elements.
         */
        Map<String, Class<StructureChecker>> map;

        /**
         * Shared with the factory; bundle contents are loaded into it and later entries override
         * earlier ones with the same key.
         */
        Properties properties;

        /**
         * Creates a <code>CheckerFactoryHandler</code> instance which reads
         * bundles from class resources.
         * @param map It is filled with the checker classes.
         * @param properties It is used for filling up the checkers default
         *        properties in startElement methods.
         */
        public CheckerFactoryHandler(
                Map<String, Class<StructureChecker>> map,
                Properties properties) {
            this.map = map;
            this.properties = properties;
        }

        /**
         * Creates a <code>CheckerFactoryHandler</code> instance which isExternal
         * flag is isExternal filled with {@code isExternal}.
         * @param map It is filled with the checker classes.
         * @param properties It is used for filling up the checkers default
         *        properties in startElement methods.
         * @param isExternal if it is true then the bundle files are opened
         *        from the dotfiles.
         */
        public CheckerFactoryHandler(Map<String, Class<StructureChecker>> map,
                Properties properties, boolean isExternal) {
            this(map, properties);
            // External handlers read bundles through dotfiles and keep the properties already
            // loaded when a bundle fails to load.
            this.isExternal = isExternal;
        }

        /**
         * If the qName is '<CODE>bundle</CODE>' then it loads the filled
         * properties. If the qName is '<CODE>checker</CODE>' then it adds to
         * the map an ID - Class entity.
         * @param uri Not used.
         * @param localName Not used.
         * @param qName The XML element type name.
         * @param attributes The attributes attached to the element,
         *        <CODE>&lt;bundle&gt;</CODE> or <CODE>&lt;checker&gt;</CODE>.
         * @throws SAXException Any SAX exception, possibly wrapping another
         *        exception.
         */
        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) throws SAXException {
            if ("bundle".equals(qName)) {  //NOI18N
                InputStream resourcePropertiesStream = null;
                try {
                    resourcePropertiesStream =
                            (isExternal) ?
                        DotfileUtil.open(attributes.getValue("base")) :  //NOI18N
                        getClass().getResourceAsStream(attributes.getValue(
                            "base"));  //NOI18N
                    // A missing resource gives a null stream here; that bundle is then skipped.
                    if (resourcePropertiesStream != null) {
                        properties.load(resourcePropertiesStream);
                    }
                } catch (IOException ioe) {
                    // A failing built-in bundle discards all properties loaded so far, while a
                    // failing external bundle is skipped and keeps the defaults.
                    if(!isExternal) {
                        properties.clear();
                    }
                } finally {
                    try {
                        if (resourcePropertiesStream != null) {
                            resourcePropertiesStream.close();
                        }
                    } catch (IOException ioe) {
                        resourcePropertiesStream = null;
                    }
                }
            } else if ("checker".equals(qName)) {  //NOI18N
                try {
                    // A class that cannot be found is skipped without an entry, and a repeated ID
                    // replaces the earlier class.
                    map.put(
                            attributes.getValue("id"),  //NOI18N
                            (Class<StructureChecker>) Class.forName(
                            attributes.getValue("class")));  //NOI18N
                } catch (ClassNotFoundException cnfe1) {
                }
            }
        }
    }
}
