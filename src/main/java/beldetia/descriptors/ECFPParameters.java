package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.AtomContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Parameter object for generating Extended Connectivity Fingerprints (ECFP).
 *
 * <P>
 * Parameters can be created programmatically, or by reading an XML
 * format file (or text string).
 * </P>
 * <P>
 * For more complex functionality, like parameterized <TT>metrics</TT>,
 * <TT>screening configuration</TT> etc., see the documentation of
 * MDParameters.
 * </P>
 * 
 * <h3>XML Configuration Example</h3>
 * <p>
 * The default configuration, using the default standardization with the default
 * set of properties:
 * 
 * <pre><code class="xml">
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;ECFPConfiguration Version="0.1" schemaLocation=""&gt;
 *   &lt;Parameters Length="1024" Level="4"/&gt;
 *   &lt;StandardizerConfiguration Version="0.1"&gt;
 *     &lt;Actions&gt;
 *       &lt;Action ID="aromatize" Act="aromatize"/&gt;
 *       &lt;RemoveExplicitH ID="RemoveExplicitH" Groups="target"/&gt;
 *     &lt;/Actions&gt;
 *   &lt;/StandardizerConfiguration&gt;
 *   &lt;IdentifierConfiguration&gt;
 *     &lt;Property Name="AtomicNumber" Value="1"/&gt;
 *     &lt;Property Name="ConnectionCount" Value="0"/&gt;
 *     &lt;Property Name="HeavyNeighborCount" Value="1"/&gt;
 *     &lt;Property Name="HCount" Value="1"/&gt;
 *     &lt;Property Name="Valence" Value="0"/&gt;
 *     &lt;Property Name="FormalCharge" Value="1"/&gt;
 *     &lt;Property Name="Mass" Value="0"/&gt;
 *     &lt;Property Name="MassNumber" Value="0"/&gt;
 *     &lt;Property Name="HasAromaticBond" Value="0"/&gt;
 *     &lt;Property Name="IsTerminalAtom" Value="0"/&gt;
 *     &lt;Property Name="IsRingAtom" Value="1"/&gt;
 *     &lt;Property Name="IsStereoAtom" Value="0"/&gt;
 *   &lt;/IdentifierConfiguration&gt;
 *   &lt;ScreeningConfiguration&gt;
 *     &lt;ParametrizedMetrics&gt;
 *       &lt;ParametrizedMetric Name="Tanimoto" ActiveFamily="Generic" Metric="Tanimoto" Threshold="0.2"/&gt;
 *       &lt;ParametrizedMetric Name="Euclidean" ActiveFamily="Generic" Metric="Euclidean" Threshold="10"/&gt;
 *     &lt;/ParametrizedMetrics&gt;
 *   &lt;/ScreeningConfiguration&gt;
 * &lt;/ECFPConfiguration&gt;
 * </code></pre>
 * 
 * @see MDParameters
 */
public class ECFPParameters extends MDParameters {

    /** Default fingerprint length */
    public static final int DEFAULT_LENGTH = 1024;

    /** Default "level" */
    public static final int DEFAULT_LEVEL = 4;

    /** Default standardization options */
    private static final String DEFAULT_STANDARDIZER_XML_CONFIG = "    <StandardizerConfiguration Version =\"0.1\">\n        <Actions>\n            <Action ID=\"aromatize\" Act=\"aromatize\"/>\n            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n        </Actions>\n    </StandardizerConfiguration>\n";

    /** Default configuration frame */
    private static final String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "\n" +
        "<ECFPConfiguration Version =\"0.1\" schemaLocation=\"\">\n" +
        "    <Parameters Length=\"1024\" Level=\"4\"/>\n" +
        "" + DEFAULT_STANDARDIZER_XML_CONFIG +
        "    <IdentifierConfiguration>\n" +
        "        <Property Name=\"AtomicNumber\" Value=\"1\"></Property>\n" +
        "        <Property Name=\"ConnectionCount\" Value=\"0\"></Property>\n" +
        "        <Property Name=\"HeavyNeighborCount\" Value=\"1\"></Property>\n" +
        "        <Property Name=\"HCount\" Value=\"1\"></Property>\n" +
        "        <Property Name=\"Valence\" Value=\"0\"></Property>\n" +
        "        <Property Name=\"FormalCharge\" Value=\"1\"></Property>\n" +
        "        <Property Name=\"Mass\" Value=\"0\"></Property>\n" +
        "        <Property Name=\"MassNumber\" Value=\"0\"></Property>\n" +
        "        <Property Name=\"HasAromaticBond\" Value=\"0\"></Property>\n" +
        "        <Property Name=\"IsTerminalAtom\" Value=\"0\"></Property>\n" +
        "        <Property Name=\"IsRingAtom\" Value=\"1\"></Property>\n" +
        "        <Property Name=\"IsStereoAtom\" Value=\"0\"></Property>\n" +
        "    </IdentifierConfiguration>\n" +
        "    <ScreeningConfiguration>\n" +
        "       <ParametrizedMetrics>\n" +
        "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
        "                 Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" +
        "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
        "                 Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
        "       </ParametrizedMetrics>\n" +
        "    </ScreeningConfiguration>\n" +
        "</ECFPConfiguration>\n";

    /**
     * List of known atomic properties
     */
    private static final String[] standardPropertyNames = {"AtomicNumber", "ConnectionCount", "HeavyNeighborCount", "HCount", "Valence", "FormalCharge", "Mass", "MassNumber", "HasAromaticBond", "IsTerminalAtom", "IsRingAtom", "IsStereoAtom"};

    /**
     * Assigned directly by readValues from the Level attribute, bypassing setLevel, so reading a
     * file leaves the Parameters node untouched.
     */
    private int level = DEFAULT_LEVEL;
    
    /**
     * Parameters node of the XML configuration
     */
    private Element parameters = null;     

    /**
     * List of IdentifierConfiguration/Property nodes
     */
    private List propertyNodes;
    
    /**
     * List of standard atom properties
     */
    ArrayList<Integer> stdProperties = null;

    /**
     * List of custom atom properties
     */
    ArrayList<ChemJEP> customProperties = null;

    /**
     * Creates a parameter object with default settings: <DL>
     * <DT><TT>Length</TT><DD><TT>DEFAULT_LENGTH(=1024)</TT>;
     * </DL>
     * and the rest of the default configuration frame (level, identifier properties).
     */
    public ECFPParameters() {
        this(DEFAULT_XML_CONFIG);
    }

    /**
     * Creates a parameter object by loading an XML configuration file.
     *
     * @param   configFile  an XML file containing the parameters.
     *
     * @throws  MDParametersException
     */
    public ECFPParameters(File configFile) 
        throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }


    /**
     * Creates a parameter object by parsing an XML text string.
     *
     * @param   XMLconfig   a text string in XML format defining the parameters.
     *
     * @throws  MDParametersException
     */
    public ECFPParameters(String XMLconfig) 
        throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();        
        initGenerator();
    }


    /**
     * {@inheritDoc}
     * 
     * @see MDParameters#fromString(String)
     */
    public void fromString(String parameterString) 
        throws MDParametersException {
        // The superclass reloads the settings, so the generator is rebuilt afterwards to match
        // them.
        super.fromString(parameterString);
        initGenerator();
    }


    /**
     * {@inheritDoc}
     * 
     * @see MDParameters#fromFile(File)
     */
    public void fromFile(File parameterFile) 
        throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }


    /**
     * {@inheritDoc}
     * 
     * @param length  must be a multiple of 32 (the smallest memory unit).
     * 
     * @throws MDParametersException
     * 
     * @see MDParameters#setLength(int)
     */
    public void setLength(int length) 
        throws MDParametersException {
        // One int holds 32 bits, so the length must fill whole ints. Zero and negative multiples
        // of 32 also pass this check.
        if (length % 32 != 0)
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        super.setLength(length);
        // initParameters reads length, so it runs only after super.setLength has taken the new
        // value.
        initParameters();
        initGenerator();
        // parameters is null unless an XML document was processed. When it is set, the Length
        // attribute is kept in step so the document matches the object.
        if (parameters != null)
            parameters.addAttribute("Length", Integer.toString(length));
    }


    /**
     * Sets the level of the fingerprint.
     *
     * @param level
     */
    public void setLevel(int level) {
        this.level = level;
        
        // Same as in setLength: the XML node is updated only when a document has been loaded.
        if (parameters != null)
            parameters.addAttribute("Level", Integer.toString(level));
    }

    /**
     * Get the level
     */
    public int getLevel() {
        return level;
    }


    /**
     * Initializes the generator object.
     * 
     * @throws MDParametersException if initialization is not successful.
     * 
     * @see MDParameters#initGenerator
     */
    protected void initGenerator()
        throws MDParametersException {
        generator = new ECFPGenerator();
    }


    /**
     * Creates the descriptor object.
     * 
     * @see MDParameters#init
     */
    protected void init() {
        md = new ECFP();
    }



    /**
     * Sets internal variables, such as <code>data</code> and <code>internalSize</code>, 
     * according to the descriptor.
     * 
     * @see MDParameters#initParameters
     */ 
    protected void initParameters() {
        super.initParameters();
        // Number of ints in the bit array, e.g. 1024 / 32 = 32. data is cleared so that an array
        // sized for the old length is not reused.
        internalSize = length / 32;
        data = null;
    }



    /**
     * {@inheritDoc}
     * 
     * @see beldetia.descriptors.MDParameters#generate(beldetia.struc.Molecule,MolecularDescriptor)
     */
    protected String[] generate(Molecule m, MolecularDescriptor ecfp)
        throws MDGeneratorException {
        return generator.generate(m, ecfp);
    }



    /**
     *  @see MDParameters#getNumberOfWeights
     */
    protected int getNumberOfWeights(int parametrizedMetricIndex)
        throws IllegalArgumentException {
        // Metric index 0 takes no weights. Index 1 takes one weight per fingerprint bit. Any other
        // index throws.
        int dissimilarityMetricIndex = ((Integer)metricIndexes.get(parametrizedMetricIndex)).intValue();
        switch (dissimilarityMetricIndex) {
            case 0:
                return 0;
            case 1:
                return getLength();
            default:
                throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }


    /**
     * Returns the default document XML document frame used when no custom
     * configuration is available.
     * 
     * @see MDParameters#getDefaultDocumentFrame()
     */
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }


    /**
     * Returns the default ECFP standardization configuration.
     */
    public static String getDefaultStandardizerConfiguration() {
        return DEFAULT_STANDARDIZER_XML_CONFIG;
    }


    /** Check data validity and load the <TT>Parameters</TT> and
     *  <TT>IdentifierConfiguration</TT> nodes; then call the
     *  superclass' <TT>processDocument()</TT> to process the
     *  remaining nodes. 
     */
    protected void processDocument(boolean all) 
        throws MDParametersException {
        // The root element and version are checked before any node is read.
        checkDocumentVersion("ECFPConfiguration", VersionInfo.JCHEM_VERSION);
        
        // Parameters and propertyNodes are loaded only when all is true. readValues(true) uses
        // both, so a missing node is reported here rather than failing later.
        if (all) {
            parameters = (Element)document.selectSingleNode("//ECFPConfiguration/Parameters");
            if (parameters == null)
                throw new MDParametersException("ECFP configuration error: missing <Parameters>");
            
            Element idConfig = (Element)document.selectSingleNode("//ECFPConfiguration/IdentifierConfiguration");
            if (idConfig == null)
                throw new MDParametersException("ECFP configuration error: missing <IdentifierConfiguration>");
                
            // Relative path, so only direct Property children of IdentifierConfiguration are
            // collected.
            propertyNodes = idConfig.selectNodes("Property");
        }
        
        // The superclass handles the remaining nodes after the ECFP-specific ones are captured.
        super.processDocument(all);
    }


    /** Read and initialize configuration settings 
     * 
     *  @param   all      
     */
    protected void readValues(boolean all)
        throws MDParametersException {
        if (all) {
            // A missing Length falls back to 1024. setLength then enforces the multiple-of-32 rule
            // and rebuilds the internal size.
            String p = parameters.attributeValue("Length");
            setLength(p != null ? Integer.parseInt(p) : DEFAULT_LENGTH);
            
            // A missing Level keeps the current value, which defaults to 4.
            p = parameters.attributeValue("Level");
            if (p != null)
                level = Integer.parseInt(p);
            
            stdProperties = new ArrayList<Integer>();
            customProperties = new ArrayList<ChemJEP>();
            ArrayList<String> customPropertyNames = new ArrayList<String>();
            Element prop;
            
            // Get the identifer properties
            try {
                for (int i=0; i!=propertyNodes.size(); i++) {
                    prop = (Element)propertyNodes.get(i);
                    // A property whose Value is 0 is switched off and skipped. Any other number
                    // switches it on.
                    if (Integer.parseInt(prop.attributeValue("Value")) == 0)
                        continue;
                    // A missing Name makes the name comparison below throw NullPointerException,
                    // which is turned into a configuration error.
                    String name = prop.attributeValue("Name");

                    // check if this is a known atomic property
                    boolean std = false;
                    // Names are matched without regard to case, and only the array index is kept.
                    // A standard property listed twice is added twice.
                    for (int j=0; j!=standardPropertyNames.length; j++) {
                        if (name.equalsIgnoreCase(standardPropertyNames[j])) {
                            std = true;
                            // it is a known property so save only its index
                            stdProperties.add(new Integer(j)); // j == property index
                            break;
                        }
                    }
                    // otherwise collect the custom property expression
                    if (!std) {
                        // For a name that is not a known property, the element text holds a
                        // Chemical Terms expression. The name is used only in the error message.
                        String text = prop.getText();
                        if (text == null || text.trim().length() == 0) {
                            throw new MDParametersException("ECFP configuration error: "+
                                "empty Chemical Terms expression for property '" + name + "'");
                        }
                        customPropertyNames.add(text.trim());
                    }
                }
            } catch (NullPointerException ne) {
                throw new MDParametersException("ECFP configuration error: missing attribute");
            }
            
            // sort the standard property indices and the custom expressions
            Collections.sort(stdProperties);
            Collections.sort(customPropertyNames, String.CASE_INSENSITIVE_ORDER);
            // parse the expressions and store the parsed versions
            for (String text : customPropertyNames) {
                try {
                    // Each expression is compiled for an atom context, meaning it is evaluated per
                    // atom. A parse failure is reported as a configuration error that shows the
                    // expression text.
                    Evaluator evaluator = new Evaluator();
                    customProperties.add(evaluator.compile(text, AtomContext.class));
                } catch (ParseException pe) {
                    throw new MDParametersException("ECFP configuration error: " +
                        "invalid Chemical Terms expression: '" + text + "'");
                }
            }
        }
        // Metric parameters are read even when all is false.
        readMetricParameters();
    }

}  // ECFPParameters
