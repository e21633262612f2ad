package beldetia.fixers;

import beldetia.util.DotfileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of a StructureFixer factory.
 * The factory get StractureFixer's Class objects from the default Map and has constructors that can be used to manipulate on this Map.
 * The fixers are given back as a list of StructureFixer objects.
 */
public class StructureFixerFactory {

    /**
     * File name looked up through DotfileUtil as the user-level configuration that extends the
     * default one.
     */
    private static final String FIXERFACTORYCONFIG_XML = "fixerfactoryconfig.xml";
    /** File Location of the default configuration file. */
    private static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/fixers/resource/defaultfixerfactoryconfig.xml";
    private static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/fixers/resource/fixerconfiguration.xsd";
    /**
     * Filled as a side effect of building DEFAULT_MAP on the next line. This field must be
     * declared first so that it is initialized before getMap runs.
     */
    private static final Properties DEFAULT_PROPERTIES = new Properties();
    /**
     * Built once when the class loads, from the bundled default and then the user file. Ids in the
     * user file replace bundled ids that are the same.
     */
    private static final Map<String, Class<StructureFixer>> DEFAULT_MAP = getMap(StructureFixerFactory.class.getResourceAsStream(DEFAULT_CONFIGURATION_PATH), getExternalStream(), DEFAULT_PROPERTIES);
    private Map<String, Class<StructureFixer>> map;
    private Properties properties = new Properties();
    private List<StructureFixer> fixers = null;

    /**
     * Default constructor.
     * Will constuct a factory that uses the default configuration file.
     * The location of the file is given in: <code>DEFAULT_CONFIGURATION_PATH</code>
     * The default configuration file is an XML configuration containing the Fixer's Class, ID and the resource bundle of names and descriptions.
     * For more information see the documentation of <code>FixerFactoryHandler</code>.
     */
    public StructureFixerFactory() {
        // Default-constructed factories share the static map and properties, so changes to them
        // affect every such factory.
        map = DEFAULT_MAP;
        properties = DEFAULT_PROPERTIES;
    }

    /**
     * Constructor that sets the configuration XML file for the factory.
     * The configuration file for the factory MUST BE a valid XML file that
     * can be validated with the XSD file that is found in DEFAULT_CONFIGURATION_SCHEMA path.
     * The resources required for the definition (name and description) of the Fixer
     * must specified in the <code><bundle></code> part of the XML file.
     * See details in DEFAULT_CONFIGURATION_SCHEMA or default configuration XML.
     * @param configurationFilePath the path of the factory's configuration XML file
     */
    public StructureFixerFactory(String configurationFilePath) {
        try {
            // A user-given file replaces the defaults completely. Its bundle is resolved as a
            // classpath resource.
            map = getMap(new FileInputStream(configurationFilePath), null, properties);
        } catch (FileNotFoundException e) {
            // A missing file gives a factory with no fixers.
            map = new HashMap<String, Class<StructureFixer>>();
            properties.clear();
        }
    }

    /**
     * Executes the instatiation and initialization of the Fixers from the gathered Map.
     * @return A list of Fixer object required to be used with the used Fixers.
     */
    public List<StructureFixer> getFixers(){
        // Fixers are created once and cached. Later calls return the same list and the same
        // instances.
        if (fixers == null) {
            fixers = new ArrayList<StructureFixer>();
            Constructor<?>[] constructors;
            StructureFixer fixer;
            String identifier;
            // HashMap iteration order, so the order of the fixer list is unspecified.
            for (String s : map.keySet()) {
                identifier = s;
                constructors = map.get(s).getConstructors();
                for (Constructor<?> c : constructors) {
                    // Only a public no-argument constructor is used. A class without one
                    // contributes no fixer.
                    if (c.getParameterTypes().length == 0) {
                        try {
                            fixer = (StructureFixer) c.newInstance((Object[]) null);
                        } catch (IllegalArgumentException e) {
                            fixer = null;
                        } catch (InstantiationException e) {
                            fixer = null;
                        } catch (IllegalAccessException e) {
                            fixer = null;
                        } catch (InvocationTargetException e) {
                            fixer = null;
                        }
                        if (fixer != null) {
                            // Names come from the bundle keys "<id>.name" and "<id>.description".
                            // The description falls back to the name.
                            fixer.setName(properties.getProperty(identifier + ".name", "Unnamed"));
                            fixer.setDescription(properties.getProperty(identifier + ".description", fixer.getName()));
                            fixers.add(fixer);
                        }
                    }
                }
            }
        }
        return fixers;
    }

    /**
     * Hack to initialize the map.
     * Takes 3 params:
     * @param defaultFileStream XML configuration file used by default. Can be null.
     * @param externalFileStream other factory configuration file. Can be null.
     * @param properties The properties map where the loaded resource bundle's properties to be stored.
     * @return The factory's configuration map.
     */
    private static Map<String, Class<StructureFixer>> getMap(InputStream defaultFileStream, InputStream externalFileStream, Properties properties) {
        // Both files fill the same map and properties, and the external file is parsed second.
        Map<String, Class<StructureFixer>> map = new HashMap<String, Class<StructureFixer>>();
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // External entities are not resolved
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            //Validation of the factory configuration file
            URL schemaURL =  StructureFixerFactory.class.getResource(DEFAULT_CONFIGURATION_SCHEMA);
            if (schemaURL != null) {
                SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                Schema schema = schemaFactory.newSchema(schemaURL);
                parserFactory.setSchema(schema);
            }
            SAXParser parser = parserFactory.newSAXParser();
            if (defaultFileStream != null) {
                parser.parse(defaultFileStream, new FixerFactoryHandler(map, properties));
            }
            if (externalFileStream != null) {
                parser.parse(externalFileStream, new FixerFactoryHandler(map, properties, true));
            }
        } catch (IOException e) {
            // Any failure drops everything, including entries that the default file had already
            // loaded.
            map.clear();
            properties.clear();
        } catch (SAXException e) {
            map.clear();
            properties.clear();
        } catch (ParserConfigurationException e) {
            map.clear();
            properties.clear();
        }

        return map;
    }

    /**
     * Returns null when the user-level file does not exist, which makes getMap skip it.
     */
    private static InputStream getExternalStream() {
        try {
            return new FileInputStream(DotfileUtil.getDotFile(FIXERFACTORYCONFIG_XML));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * SAX Handler for the configuration file.
     * Gathers the configuration IDs, Fixer classes and properties from the factory's configuration XML file.
     * The format of the configuration file:
     * <FIXERFACTORYCONFIG>
     *      <bundle base="path_of_the_resource_bundle"/>
     *      <fixer class="package.Class" id="STRING_IDENTIFIER"/>
     * </FIXERFACTORYCONFIG>
     */
    private static class FixerFactoryHandler extends DefaultHandler {

        private Map<String, Class<StructureFixer>> map;
        private Properties properties;
        /**
         * An external configuration resolves its bundle through DotfileUtil rather than the
         * classpath.
         */
        private boolean isExternal = false;

        /**
         * Default constructor.
         * @param map Map that the Handler fills with the collected Fixer's Class.
         * @param properties The properties map where the loaded resource bundle's properties to be stored.
         */
        public FixerFactoryHandler(Map<String, Class<StructureFixer>> map, Properties properties) {
            super();
            this.map = map;
            this.properties = properties;
        }

        public FixerFactoryHandler(Map<String, Class<StructureFixer>> map, Properties properties, boolean isExternal) {
            this(map, properties);
            this.isExternal = isExternal;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if ("bundle".equals(qName)) {
                InputStream propertiesStream = null;

                try {
                    // Locating the resource bundle properties file
                    propertiesStream = isExternal
                        ? DotfileUtil.open(attributes.getValue("base"))
                        : getClass().getResourceAsStream(attributes.getValue("base"));

                    // Loading adds to the existing entries, so a later bundle overrides keys that
                    // are the same.
                    if (propertiesStream != null) {
                        properties.load(propertiesStream);
                    }
                } catch (IOException e) {
                    // A failed external bundle keeps the properties already loaded from the
                    // default configuration.
                    if (!isExternal) {
                        properties.clear();
                    }
                } finally {
                    if (propertiesStream != null) {
                        try {
                            propertiesStream.close();
                        } catch (IOException e) {}
                    }
                }
            } else if ("fixer".equals(qName)) {
                try {
                    // A later fixer element with the same id replaces the earlier class.
                    map.put(attributes.getValue("id"), (Class<StructureFixer>) Class.forName(
                            attributes.getValue("class")));
                } catch (ClassNotFoundException e) {
                    //In case of a False class name, nothing is added to the factory map
                }
            }
        }
    }
}
